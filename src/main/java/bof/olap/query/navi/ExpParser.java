package bof.olap.query.navi;

import bof.BOFException;
import bof.olap.OlapErrorCode;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.MdxParser;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_MdxExpHelper;

/**
 * Parses MDX expressions, custom member and named set definitions into the JPivot parse tree
 * (through the replacement's MdxParser); resolve also resolves the names against a model. A text
 * that does not parse or resolve throws BOFException PARSE_MDX_ERROR.
 */
public class ExpParser {
	/** The statement a definition is parsed in; only its formula is used. */
	private static final String FROM = " SELECT FROM [BOF_Cube]";

	/**
	 * Parses an expression without resolving its names (they stay Identifiers, rendered as
	 * written).
	 */
	public Exp parse(String mdx) {
		try {
			return MdxParser.parseExpression(mdx);
		} catch (RuntimeException e) {
			throw error(mdx, e);
		}
	}

	/**
	 * Parses an expression and resolves its names against the model of the helper: members,
	 * levels, hierarchies and dimensions become the model's (cached) XMLA objects, a named set of
	 * the query a "&lt;NamedSet&gt;" call; calls get the hierarchy of their arguments.
	 */
	public Exp resolve(String mdx, XMLA_MdxExpHelper helper) {
		try {
			return helper.resolve(mdx);
		} catch (OlapException e) {
			throw error(mdx, e);
		}
	}

	/**
	 * A member formula: WITH MEMBER memberUniqueName AS mdxDefine, the define quoted or not and
	 * optionally followed by member properties (", SOLVE_ORDER = 2").
	 */
	public Formula parseCustomMember(String memberUniqueName, String mdxDefine) {
		return parseFormula("WITH MEMBER " + memberUniqueName + " AS " + mdxDefine + FROM);
	}

	/** A set formula: WITH SET setName AS mdxSetDefine (setName bracketed, e.g. "[Top10]"). */
	public Formula parseNamedSet(String setName, String mdxSetDefine) {
		return parseFormula("WITH SET " + setName + " AS " + mdxSetDefine + FROM);
	}

	private Formula parseFormula(String mdx) {
		try {
			return MdxParser.parseQuery(mdx).getFormulas()[0];
		} catch (RuntimeException e) {
			throw error(mdx, e);
		}
	}

	private static BOFException error(String mdx, Exception e) {
		if (e instanceof BOFException)
			return (BOFException) e;
		return new BOFException(OlapErrorCode.PARSE_MDX_ERROR, e).setDetail("MDX: " + mdx + " (" + e.getMessage() + ")");
	}
}
