// Replaces JPivot: resolves MDX text and unique names against an XMLA model (the type of XMLA_Model.getMdxExpHelper()).
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.MdxParser;
import com.tonbeller.jpivot.olap.model.OlapException;

public class XMLA_MdxExpHelper {
	private final XMLA_Model model;

	XMLA_MdxExpHelper(XMLA_Model model) {
		this.model = model;
	}

	/** The member, fetched from the server if not cached; OlapException "could not find member ..." if unknown. */
	public XMLA_Member getMemberByUName(String uniqueName) throws OlapException {
		XMLA_Member m = (XMLA_Member) model.lookupMemberByUName(uniqueName);
		if (m == null) {
			model.retrieveMember(uniqueName);
			m = (XMLA_Member) model.lookupMemberByUName(uniqueName);
		}
		return m;
	}

	public XMLA_Hierarchy getHierarchyByUName(String uniqueName) throws OlapException {
		XMLA_Hierarchy h = model.lookupHierByUName(uniqueName);
		if (h == null)
			throw new OlapException("could not find hierarchy " + uniqueName);
		return h;
	}

	/** Parses an MDX expression and resolves its identifiers (members, levels, hierarchies, formulas of the query). */
	public Exp resolve(String mdx) throws OlapException {
		try {
			return model.resolve(MdxParser.parseExpression(mdx));
		} catch (IllegalArgumentException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}
}
