// Replaces JPivot: the XMLA model of one cube: connection, metadata and member cache, parsed query, quaxes, extensions, result.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Identifier;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MdxParser;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;
import com.tonbeller.jpivot.olap.model.Result;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;

/**
 * initialize() loads the cube's metadata (the cube of the FROM of setMdxQuery) and parses the statement;
 * identifiers are resolved to the cached XMLA_Member/Level/Hierarchy/Dimension objects (members are
 * fetched with MDSCHEMA_MEMBERS when not cached). getResult() executes getCurrentMdx().
 */
public class XMLA_Model {
	private static final Logger log = Logger.getLogger(XMLA_Model.class);

	private String uri, user, password, catalog, dataSource, dsId, mdxQuery;
	private String cube;
	private XMLA_SOAP soap;
	private final Map<String, XMLA_Dimension> dims = new LinkedHashMap<String, XMLA_Dimension>();
	private final Map<String, XMLA_Hierarchy> hiers = new LinkedHashMap<String, XMLA_Hierarchy>();
	private final Map<String, XMLA_Level> levels = new LinkedHashMap<String, XMLA_Level>();
	private final Map<String, XMLA_Member> members = new HashMap<String, XMLA_Member>();
	private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
	private ParsedQuery pQuery;
	private final XMLA_QueryAdapter queryAdapter = new XMLA_QueryAdapter(this);
	private final XMLA_MdxExpHelper mdxExpHelper = new XMLA_MdxExpHelper(this);
	private XMLA_Result result;
	private boolean paging;
	private int pageRows, startIndex;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	/** The initial statement, parsed by initialize(). */
	public void setMdxQuery(String mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	public String getCube() {
		return cube;
	}

	XMLA_SOAP soap() throws OlapException {
		if (soap == null) {
			soap = new XMLA_SOAP(uri, user, password, dataSource, true);
			soap.setDsId(dsId);
		}
		return soap;
	}

	/** Loads the cube's metadata (once per cube) and parses the statement set by setMdxQuery. */
	public void initialize() throws OlapException {
		ParsedQuery q = parse(mdxQuery);
		String c = q.getCube() == null ? null : q.getCube().replaceAll("^\\[|\\]$", "");
		if (c == null || !c.equals(cube)) {
			cube = c;
			loadMetadata();
		}
		install(q);
		queryAdapter.setUseQuax(true);
	}

	private void loadMetadata() throws OlapException {
		dims.clear();
		hiers.clear();
		levels.clear();
		members.clear();
		XMLA_SOAP s = soap();
		for (OlapItem i : s.discoverDim(catalog, cube))
			dims.put(i.getUniqueName(), new XMLA_Dimension(i.getUniqueName(), i.getCaption(), toInt(i.getProperty("DIMENSION_TYPE"), 3)));
		for (OlapItem i : s.discoverHier(catalog, cube, null)) {
			XMLA_Hierarchy h = new XMLA_Hierarchy(i.getUniqueName(), i.getCaption(), dims.get(i.getProperty("DIMENSION_UNIQUE_NAME")));
			h.allMember = i.getProperty("ALL_MEMBER");
			hiers.put(h.getUniqueName(), h);
		}
		for (OlapItem i : s.discoverLev(catalog, cube, null, null)) {
			XMLA_Hierarchy h = hiers.get(i.getProperty("HIERARCHY_UNIQUE_NAME"));
			if (h == null)
				continue;
			XMLA_Level l = new XMLA_Level(i.getUniqueName(), i.getCaption(), toInt(i.getProperty("LEVEL_NUMBER"), 0), h);
			levels.put(l.getUniqueName(), l);
			h.levels.add(l);
		}
		for (XMLA_Hierarchy h : hiers.values())
			h.levels.sort((a, b) -> a.getDepth() - b.getDepth());
		try {
			for (OlapItem i : s.discoverProp(catalog, cube, null, null, null)) {
				XMLA_Level l = levels.get(i.getProperty("LEVEL_UNIQUE_NAME"));
				String t = i.getProperty("PROPERTY_TYPE");
				if (l != null && i.getName() != null && (t == null || (toInt(t, 1) & 1) != 0))
					l.getProps().put(i.getName(), new XMLA_MemberProp(i.getName()));
			}
		} catch (OlapException e) {
			log.warn("no member properties for cube " + cube + ": " + e.getMessage());
		}
	}

	private static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static ParsedQuery parse(String mdx) throws OlapException {
		try {
			return MdxParser.parseQuery(mdx);
		} catch (IllegalArgumentException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}

	/** Resolves the parsed query, makes it the current one and builds its quaxes. */
	private void install(ParsedQuery q) throws OlapException {
		pQuery = q;
		for (Formula f : q.getFormulas())
			registerFormula(f);
		for (Formula f : q.getFormulas()) {
			f.setExp(resolve(f.getExp()));
			if (!f.isMember())
				f.setHierarchy(Quax.hierarchyOf(f.getExp()));
		}
		for (QueryAxis a : q.getAxes())
			a.setExp(resolve(a.getExp()));
		q.setSlicer(resolve(q.getSlicer()));
		q.afterParse();
		QueryAxis[] axes = q.getAxes();
		XMLA_Quax[] qs = new XMLA_Quax[axes.length];
		for (int i = 0; i < axes.length; i++) {
			qs[i] = new XMLA_Quax(i, axes[i], this);
			qs[i].addChangeListener(queryAdapter);
			qs[i].setUti(new XMLA_QuaxUti());
		}
		queryAdapter.setQuaxes(qs);
		result = null;
	}

	private void registerFormula(Formula f) {
		XMLA_Hierarchy h = formulaHierarchy(f);
		f.setHierarchy(h);
		if (f.isMember() && !members.containsKey(f.getUniqeName()))
			new XMLA_Member(this, f.getUniqeName(), f.getLastName().replaceAll("^\\[|\\]$", ""), h, null, true);
	}

	/** The hierarchy a member formula's name starts with (longest matching prefix). */
	private XMLA_Hierarchy formulaHierarchy(Formula f) {
		String[] n = f.getUniqeName().split("\\.(?=\\[)");
		for (int k = n.length - 1; k >= 1; k--) {
			String p = String.join(".", java.util.Arrays.copyOf(n, k));
			if (hiers.containsKey(p))
				return hiers.get(p);
			XMLA_Dimension d = dims.get(p);
			if (d != null)
				for (XMLA_Hierarchy h : hiers.values())
					if (h.getDimension() == d)
						return h;
		}
		return null;
	}

	/** Resolves identifiers in place (FunCall arguments) and answers the resolved expression. */
	Exp resolve(Exp e) throws OlapException {
		if (e instanceof Identifier)
			return resolveName((Identifier) e);
		if (e instanceof FunCall) {
			FunCall f = (FunCall) e;
			Exp[] a = f.getArgs();
			for (int i = 0; i < a.length; i++)
				a[i] = resolve(a[i]);
			if (f.getHierarchy() == null && !f.isCallTo("Parameter"))
				f.setHierarchy(Quax.hierarchyOf(f));
		}
		return e;
	}

	private Exp resolveName(Identifier id) throws OlapException {
		String u = id.toMdx();
		Exp x = members.get(u);
		if (x == null)
			x = hiers.get(u);
		if (x == null)
			x = levels.get(u);
		if (x == null)
			x = dims.get(u);
		if (x != null)
			return x;
		if (pQuery != null)
			for (Formula f : pQuery.getFormulas())
				if (!f.isMember() && f.getUniqeName().equals(u)) {
					FunCall s = new FunCall("<NamedSet>", new Exp[] { id }, FunCall.TypeFunction);
					s.setHierarchy(f.getHierarchy());
					return s;
				}
		if (id.getParts().length < 2 || cube == null)
			return id;
		try {
			retrieveMember(u);
			Exp m = members.get(u);
			return m != null ? m : id;
		} catch (OlapException e) {
			if (e.getMessage() != null && e.getMessage().contains("could not find member"))
				return id;
			throw e;
		}
	}

	/** Parses a complete statement and makes it the current query (MDX mode until the quaxes are switched on). */
	public void setUserMdx(String mdx) throws OlapException {
		install(parse(mdx));
		queryAdapter.setUseQuax(false);
		Extension sort = extensions.get("sortRank");
		if (sort instanceof XMLA_SortRank) // the sort tuple belonged to the axes of the previous query
			((XMLA_SortRank) sort).setSorting(false);
	}

	public ParsedQuery getPQuery() {
		return pQuery;
	}

	public XMLA_QueryAdapter getQueryAdapter() {
		return queryAdapter;
	}

	public XMLA_MdxExpHelper getMdxExpHelper() {
		return mdxExpHelper;
	}

	/** The statement getResult() executes. */
	public String getCurrentMdx() {
		if (pQuery == null)
			return mdxQuery;
		Exp[] sets = queryAdapter.isUseQuax() ? queryAdapter.genAxisSets(pQuery.getAxes().length) : null;
		return pQuery.toMdx(sets);
	}

	public Result getResult() throws OlapException {
		if (result == null) {
			String mdx = getCurrentMdx();
			Element root = soap().execute(catalog, mdx);
			result = new XMLA_Result(this, root);
		}
		return result;
	}

	/**
	 * Here only the cached result is dropped, so the next getResult() runs the statement again; no
	 * model change listeners are notified, unlike JPivot, whose model sends a change event to each
	 * registered listener.
	 */
	public void fireModelChanged() {
		result = null;
	}

	public void setResultNull() {
		result = null;
	}

	public void clearResult() {
		result = null;
	}

	public void destroy() {
		result = null;
		members.clear();
		extensions.clear();
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
		result = null;
	}

	public boolean isPaging() {
		return paging;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
		result = null;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
		result = null;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void addExtension(Extension ext) {
		ext.setModel(this);
		extensions.put(ext.getId(), ext);
	}

	public Extension getExtension(String id) {
		return extensions.get(id);
	}

	// metadata and members

	public XMLA_Hierarchy lookupHierByUName(String uniqueName) {
		return hiers.get(uniqueName);
	}

	public Level lookupLevelByUName(String uniqueName) {
		return levels.get(uniqueName);
	}

	/** A cached member, null if not loaded. */
	public Member lookupMemberByUName(String uniqueName) {
		return members.get(uniqueName);
	}

	void addMember(XMLA_Member m) {
		members.put(m.getUniqueName(), m);
	}

	public void removeMember(XMLA_Member m) {
		if (m != null)
			members.remove(m.getUniqueName());
	}

	/** Loads a member into the cache; OlapException "could not find member ..." if the server does not know it. */
	public void retrieveMember(String uniqueName) throws OlapException {
		if (members.containsKey(uniqueName))
			return;
		OlapItem row = null;
		if (cube != null)
			for (OlapItem i : soap().discoverMem(catalog, cube, uniqueName, 8))
				if (row == null || uniqueName.equals(i.getUniqueName()))
					row = i;
		if (row == null)
			throw new OlapException("could not find member " + uniqueName);
		String u = row.getUniqueName();
		XMLA_Member m = members.get(u);
		if (m == null)
			m = memberFromRow(row, u != null ? u : uniqueName);
		members.put(uniqueName, m);
	}

	private XMLA_Member memberFromRow(OlapItem row, String uniqueName) {
		XMLA_Level l = levels.get(row.getProperty("LEVEL_UNIQUE_NAME"));
		XMLA_Hierarchy h = l != null ? (XMLA_Hierarchy) l.getHierarchy() : hiers.get(row.getProperty("HIERARCHY_UNIQUE_NAME"));
		String caption = row.getCaption();
		XMLA_Member m = new XMLA_Member(this, uniqueName, caption != null ? caption : uniqueName, h, l, "4".equals(row.getProperty("MEMBER_TYPE")));
		m.childrenCardinality = toInt(row.getProperty("CHILDREN_CARDINALITY"), -1);
		m.parentUniqueName = row.getProperty("PARENT_UNIQUE_NAME");
		if (m.parentUniqueName == null && l != null && l.getDepth() == 0)
			m.parentUniqueName = "";
		return m;
	}

	/** The cached member for a tuple member of an Execute answer (created when new). */
	XMLA_Member resultMember(Element e, String hierAttr) {
		String u = XMLA_SOAP.text(e, "UName");
		XMLA_Level l = levels.get(XMLA_SOAP.text(e, "LName"));
		XMLA_Member m = members.get(u);
		if (m == null) {
			XMLA_Hierarchy h = l != null ? (XMLA_Hierarchy) l.getHierarchy() : hiers.get(hierAttr);
			if (h == null && hierAttr != null)
				h = hiers.get("[" + hierAttr + "]");
			String c = XMLA_SOAP.text(e, "Caption");
			m = new XMLA_Member(this, u, c != null ? c : u, h, l, false);
		} else if (m.getLevel() == null && l != null)
			m.setLevel(l);
		String di = XMLA_SOAP.text(e, "DisplayInfo");
		if (di != null) {
			try {
				m.displayInfo = Long.parseLong(di.trim());
			} catch (NumberFormatException ex) {
				// not a number: ignored
			}
		}
		return m;
	}

	// formulas

	public boolean isMemberInFormulas(String uniqueName) {
		if (pQuery != null)
			for (Formula f : pQuery.getFormulas())
				if (f.isMember() && f.getUniqeName().equals(uniqueName))
					return true;
		return false;
	}

	/** Whether the member occurs in the expression of a formula. */
	public boolean isMemberInFormulasExp(XMLA_Member m) {
		if (pQuery != null)
			for (Formula f : pQuery.getFormulas())
				if (contains(f.getExp(), m))
					return true;
		return false;
	}

	private static boolean contains(Exp e, XMLA_Member m) {
		if (m.equals(e))
			return true;
		if (e instanceof FunCall)
			for (Exp a : ((FunCall) e).getArgs())
				if (contains(a, m))
					return true;
		return e instanceof Identifier && e.toMdx().equals(m.getUniqueName());
	}

	// bookmarks

	public void beanFromQuax(QuaxBean bean, Quax quax) throws OlapException {
		bean.setOrdinal(quax.getOrdinal());
		com.tonbeller.jpivot.olap.model.Hierarchy[] hs = quax.getHiers();
		String[] hn = new String[hs.length], ex = new String[hs.length];
		for (int i = 0; i < hs.length; i++) {
			hn[i] = hs[i].getUniqueName();
			List<Exp> l = quax.getExpressions(i);
			ex[i] = new FunCall("{}", l.toArray(new Exp[l.size()]), FunCall.TypeBraces).toMdx();
		}
		bean.setHierarchies(hn);
		bean.setExpressions(ex);
		bean.setRawExp(quax.getRawExp() == null ? null : quax.getRawExp().toMdx());
		List<String> pe = new ArrayList<String>();
		for (Member[] p : quax.getPosExpansions()) {
			Exp[] t = new Exp[p.length];
			for (int i = 0; i < t.length; i++)
				t[i] = (Exp) p[i];
			pe.add(new FunCall("()", t, FunCall.TypeParentheses).toMdx());
		}
		bean.setPositionExpansions(pe.toArray(new String[pe.size()]));
		bean.setHierarchizeNeeded(quax.isHierarchizeNeeded());
	}

	/** Restores a quax; OlapException when a hierarchy or expression can no longer be resolved. */
	public void quaxFromBean(Quax quax, QuaxBean bean) throws OlapException {
		List<com.tonbeller.jpivot.olap.model.Hierarchy> hs = new ArrayList<com.tonbeller.jpivot.olap.model.Hierarchy>();
		List<List<Exp>> es = new ArrayList<List<Exp>>();
		String[] hn = bean.getHierarchies();
		for (int i = 0; i < hn.length; i++) {
			XMLA_Hierarchy h = hiers.get(hn[i]);
			if (h == null)
				throw new OlapException("could not find hierarchy " + hn[i]);
			hs.add(h);
			List<Exp> l = new ArrayList<Exp>();
			Exp e = mdxExpHelper.resolve(bean.getExpressions()[i]);
			checkResolved(e);
			if (e instanceof FunCall && ((FunCall) e).isCallTo("{}"))
				l.addAll(java.util.Arrays.asList(((FunCall) e).getArgs()));
			else
				l.add(e);
			es.add(l);
		}
		quax.reset(hs, es);
		if (bean.getRawExp() != null)
			quax.setRawExp(mdxExpHelper.resolve(bean.getRawExp()));
		for (String t : bean.getPositionExpansions()) {
			Exp e = mdxExpHelper.resolve(t);
			checkResolved(e);
			Exp[] a = e instanceof FunCall ? ((FunCall) e).getArgs() : new Exp[] { e };
			XMLA_Member[] p = new XMLA_Member[a.length];
			for (int i = 0; i < a.length; i++)
				p[i] = (XMLA_Member) a[i];
			quax.getPosExpansions().add(p);
		}
		quax.setHierarchizeNeeded(bean.isHierarchizeNeeded());
	}

	private void checkResolved(Exp e) throws OlapException {
		if (e instanceof Identifier && !isMemberInFormulas(e.toMdx()))
			throw new OlapException("could not find member " + e.toMdx());
		if (e instanceof FunCall && !((FunCall) e).isCallTo("<NamedSet>")) // a set formula's name is resolved
			for (Exp a : ((FunCall) e).getArgs())
				checkResolved(a);
	}

	/** The bean of an expression (type 0 member, 1 call, 2 literal, 3 other), with one bean per argument. */
	public ExpBean createBeanFromExp(Exp exp) throws OlapException {
		ExpBean b = new ExpBean();
		b.setMdx(exp.toMdx());
		if (exp instanceof XMLA_Member) {
			XMLA_Member m = (XMLA_Member) exp;
			b.setType(ExpBean.TYPE_MEMBER);
			b.setName(m.getUniqueName());
			b.setHierarchyName(m.getHierarchy() == null ? null : m.getHierarchy().getUniqueName());
		} else if (exp instanceof FunCall) {
			FunCall f = (FunCall) exp;
			b.setType(ExpBean.TYPE_FUNCALL);
			b.setName(f.getFunction());
			b.setHierarchyName(f.getHierarchy() == null ? null : f.getHierarchy().getUniqueName());
			ExpBean[] args = new ExpBean[f.getArgs().length];
			for (int i = 0; i < args.length; i++)
				args[i] = createBeanFromExp(f.getArgs()[i]);
			b.setArgs(args);
		} else if (exp instanceof Literal) {
			b.setType(ExpBean.TYPE_LITERAL);
			b.setName(exp.toMdx());
		} else {
			b.setType(ExpBean.TYPE_OTHER);
			b.setName(exp.toMdx());
		}
		return b;
	}

	public void storeSort(XMLA_SortRank sort, XMLA_Memento memo) {
		memo.setSorting(sort.isSorting());
		memo.setSortMode(sort.getSortMode());
		memo.setQuaxToSort(sort.getQuaxToSort());
		memo.setTopBottomCount(sort.getTopBottomCount());
		Member[] ms = sort.getSortPosMembers();
		if (ms != null) {
			String[] u = new String[ms.length];
			for (int i = 0; i < u.length; i++)
				u[i] = ms[i].getUniqueName();
			memo.setSortPosMembers(u);
		}
	}

	/** Restores the sort state; a null extension is ignored, unknown members switch sorting off. */
	public void restoreSort(XMLA_SortRank sort, XMLA_Memento memo) {
		if (sort == null)
			return;
		sort.setSortMode(memo.getSortMode());
		sort.setQuaxToSort(memo.getQuaxToSort());
		sort.setTopBottomCount(memo.getTopBottomCount());
		Member[] ms = null;
		String[] u = memo.getSortPosMembers();
		if (u != null) {
			ms = new XMLA_Member[u.length];
			for (int i = 0; i < u.length && ms != null; i++) {
				try {
					ms[i] = mdxExpHelper.getMemberByUName(u[i]);
				} catch (OlapException e) {
					ms = null;
				}
			}
		}
		sort.setSortPosMembers(ms);
		sort.setSorting(memo.isSorting() && ms != null);
	}
}
