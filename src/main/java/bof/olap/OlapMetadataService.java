/*
 * Manages OLAP metadata. At startup it registers the persistent OLAP types and the catalog-tree
 * handlers. It stores data sources, cubes, dimensions, hierarchies, parameters, warning styles,
 * custom members, named sets, formatters, member aliases and per-hierarchy purview filters, and it
 * queries XMLA servers for catalogs, cubes, levels, properties and members. Server structure
 * reaches storage through the private syncCube, which mirrors discovered dimensions and
 * hierarchies into DAO records and catalog-tree nodes under a cube. Member lookups build MDX,
 * either as text or as an expression tree that a HierarchyPurviewFilterBO wraps, run it on a fresh
 * XMLA_Model and map the first axis into Member objects.
 */
package bof.olap;

import bof.BOFException;
import bof.cache.CacheBuilderFactory;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.IResourcePermission;
import bof.catalogtree.PurviewType;
import bof.decisionpanel.IDecisionPanelModule;
import bof.decisionpanel.moduleref.ModuleType;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.framework.IModule;
import bof.macro.IMacroService;
import bof.metadata.IMetadataModule;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.meta.ConnectionInfo;
import bof.olap.meta.Cube;
import bof.olap.meta.CubeFormatter;
import bof.olap.meta.CubeInfo;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Dimension;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.Filter;
import bof.olap.meta.FilterBO;
import bof.olap.meta.HierarchyPurviewFilter;
import bof.olap.meta.HierarchyPurviewFilterBO;
import bof.olap.meta.LevelInfo;
import bof.olap.meta.Member;
import bof.olap.meta.MemberFormatter;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.MemberSetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapDataSource;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OlapQueryChart;
import bof.olap.meta.PropertyInfo;
import bof.olap.meta.PurviewFilterClientInfo;
import bof.olap.meta.WarningStyle;
import bof.olap.query.OLAPModuleProvider;
import bof.olap.query.OlapParamValueProvider;
import bof.olap.query.OlapQueryBO;
import bof.olap.query.navi.ExpParser;
import bof.olap.util.DimensionType;
import bof.olap.util.HierarchyPuviewFilterType;
import bof.olap.util.OlapDataSourceType;
import bof.param.ParamType;
import bof.repository.IDAOModule;
import bof.repository.IEditableResource;
import bof.repository.IOperationLogModule;
import bof.state.IStateModule;
import bof.user.IRole;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Cell;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.olap.model.Result;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_SOAP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class OlapMetadataService implements IOlapMetadataService, IModule,
		IFrameworkAware {
	/**
	 * Eager singleton returned by getInstance; activate compares this object's class with the
	 * running object's class to decide whether to do the full registration.
	 */
	private static OlapMetadataService instance = new OlapMetadataService();

	/**
	 * Used to log the MDX text when a member query fails in getHierarchyRootMembers or
	 * clearCubeMemberSettingByCubeAndName.
	 */
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	public static OlapMetadataService getInstance() {
		return instance;
	}

	/**
	 * Protected, so subclasses can extend the service; a subclass instance stops early in activate
	 * because its class differs from the singleton's.
	 */
	protected OlapMetadataService() {

	}

	/**
	 * 虚拟资源，在目录树中作为"维度"文件夹显示。
	 */
	public static class Dimensions implements IEditableResource {
		/**
		 * Each instance gets a freshly generated id, and setId ignores its argument, so the id
		 * stays fixed for the object's lifetime.
		 */
		private String id = UUIDGenerator.generate();

		public String getId() {
			return id;
		}

		public void setId(String id) {

		}

		public String getName() {

			return "维度";
		}

		public void setName(String name) {
			// do nothing
		}

		public String getAlias() {

			return "维度";
		}

		public void setAlias(String alias) {
			// do nothing
		}

		public String getDesc() {

			return "维度";
		}

		public void setDesc(String desc) {
			// do nothing
		}

	}

	/**
	 * 虚拟资源，在目录树中作为"度量值"文件夹显示。
	 */
	public static class Measures implements IEditableResource {
		/**
		 * Same pattern as Dimensions: a generated id per instance, constant display texts, and
		 * setters that ignore their input.
		 */
		private String id = UUIDGenerator.generate();

		public String getId() {
			return id;
		}

		public void setId(String id) {

		}

		public String getName() {

			return "度量值";
		}

		public void setName(String name) {
			// do nothing
		}

		public String getAlias() {

			return "度量值";
		}

		public void setAlias(String alias) {
			// do nothing
		}

		public String getDesc() {

			return "度量值";
		}

		public void setDesc(String desc) {
			// do nothing
		}

	}

	/**
	 * Virtual folder resource placed under each cube for its custom members; addCubesToDataSource
	 * creates it with tree type CUBECUSTOMMEMBERS and order 700, and getCubeCustomMembers finds it
	 * by that type.
	 */
	public static class CustomMembers implements IEditableResource {
		private String id = UUIDGenerator.generate();

		public String getId() {
			return id;
		}

		public void setId(String id) {

		}

		public String getName() {

			return "自定义成员";
		}

		public void setName(String name) {
			// do nothing
		}

		public String getAlias() {

			return "自定义成员";
		}

		public void setAlias(String alias) {
			// do nothing
		}

		public String getDesc() {

			return "自定义成员";
		}

		public void setDesc(String desc) {
			// do nothing
		}

	}

	/**
	 * Virtual folder resource for a cube's named sets, created with tree type CUBENAMEDSETS and
	 * order 600; getCubeNamedSets finds it by that type.
	 */
	public static class NameSets implements IEditableResource {
		private String id = UUIDGenerator.generate();

		public String getId() {
			return id;
		}

		public void setId(String id) {

		}

		public String getName() {

			return "自定义命名集";
		}

		public void setName(String name) {
			// do nothing
		}

		public String getAlias() {

			return "自定义命名集";
		}

		public void setAlias(String alias) {
			// do nothing
		}

		public String getDesc() {

			return "自定义命名集";
		}

		public void setDesc(String desc) {
			// do nothing
		}

	}

	/**
	 * Injected collaborator; activate uses it to register OlapQueryReference.
	 */
	private IMetadataModule metadataModule;

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	/**
	 * Used in activate to register the OLAP module provider with the decision panel.
	 */
	private IDecisionPanelModule dpModule;

	public IDecisionPanelModule getDpModule() {
		return dpModule;
	}

	public void setDpModule(IDecisionPanelModule dpModule) {
		this.dpModule = dpModule;
	}

	private IOperationLogModule logModule;

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	/**
	 * Receives the OLAP persistent classes at the start of activate.
	 */
	private IDAOModule daoModule;

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * Catalog tree that holds every node this service creates; most create, update and delete
	 * methods mirror their DAO writes into it and check permissions through it.
	 */
	private ICatalogTreeModule catalogTreeModule;

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	private IStateModule stateModule;

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * Supplies roles for purview filters and the admin check in getHierarchyRootMembers, and is
	 * handed to the exporter registered in activate.
	 */
	private IUserManagerModule userManagerModule;

	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	/**
	 * Its configuration document supplies the olapquery element that activate reads.
	 */
	private IFramework framework;
	private IMacroService macroService;

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}

	public IMacroService getMacroService() {
		return macroService;
	}

	/**
	 * Registers the persistent classes first. Then, only when this object has exactly the
	 * singleton's class, it loads the olapquery settings, applies the SOAP quoting flag, and
	 * registers DAOs by tree type, the importer and exporter, the dependency resolver, leaf and
	 * folder types, the query reference, the parameter provider, the XMLA connection pool and the
	 * decision-panel provider.
	 */
	public void activate() {

		daoModule.addPOJOClass(OlapDataSource.class);
		daoModule.addPOJOClass(Cube.class);
		daoModule.addPOJOClass(Dimension.class);

		daoModule.addPOJOClass(DimensionHierarchy.class);
		daoModule.addPOJOClass(HierarchyPurviewFilter.class);

		daoModule.addPOJOClass(OlapQuery.class);
		daoModule.addPOJOClass(OlapParameter.class);
		daoModule.addPOJOClass(WarningStyle.class);
		daoModule.addPOJOClass(CustomMember.class);
		daoModule.addPOJOClass(NamedSet.class);
		daoModule.addPOJOClass(CubeFormatter.class);
		daoModule.addPOJOClass(OlapQueryChart.class);
		daoModule.addPOJOClass(MemberSetting.class);
		// A subclass instance returns here, so only the persistent-class registrations above apply
		// to it.
		if (instance.getClass() != this.getClass()) {
			return;
		}

		OlapConfiguration config = OlapConfiguration.getInstance();
		Element element = XmlUtility.getChildElementByTagName(framework
				.getFrameworkConfiguraion().getDocument()
				.getDocumentElement(), "olapquery");
		// A missing olapquery element leaves OlapConfiguration with the values it already has.
		if (element != null) {
			XmlUtility.loadObject(element, config);
		}
		// Static flag on XMLA_SOAP, so it affects every SOAP connection created after this point.
		XMLA_SOAP.quoteSoapAction = config.isQuoteSoapAction();
		// register DAO
		catalogTreeModule.registerDAO("OLAP_DATASOURCE", OlapDAOFactory
				.getOlapDataSourceDAO());
		catalogTreeModule.registerDAO("CUBE", OlapDAOFactory.getCubeDAO());
		catalogTreeModule.registerDAO("DIMENSION", OlapDAOFactory
				.getDimensionDAO());

		catalogTreeModule.registerDAO("HIERARCHY", OlapDAOFactory
				.getDimensionHierarchyDAO());

		catalogTreeModule.registerDAO("OLAP_REPORT", OlapDAOFactory
				.getOlapQueryDAO());
		catalogTreeModule.registerDAO("OLAP_PARAM", OlapDAOFactory
				.getOlapParameterDAO());
		catalogTreeModule.registerDAO("OLAP_WARNING_STYLE", OlapDAOFactory
				.getWarningStyleDAO());
		catalogTreeModule.registerDAO("CUSTOMMEMBER", OlapDAOFactory
				.getCustomMemberDAO());
		catalogTreeModule.registerDAO("NAMEDSET", OlapDAOFactory
				.getNamedSetDAO());

		// register import/exporter
		catalogTreeModule.registerExporter(new OlapQueryImporter(
				catalogTreeModule), new OlapQueryExporter(userManagerModule,
				catalogTreeModule));

		catalogTreeModule.registerGetRelyResource("OlapReport",
				new OlapGetRelyResource());

		// These type strings must match the ones passed to createResourceNode in this class, for
		// example HIERARCHY in syncCube and NAMEDSET in createCubeNamedSet.
		catalogTreeModule.registerNonChildElementType("HIERARCHY");
		catalogTreeModule.registerNonChildElementType("OLAP_WARNING_STYLE");
		catalogTreeModule.registerNonChildElementType("CUSTOMMEMBER");
		catalogTreeModule.registerNonChildElementType("NAMEDSET");
		catalogTreeModule.registerNonChildElementType("OLAP_PARAM");
		catalogTreeModule.registerNonChildElementType("OLAP_REPORT");

		// DIMENSIONS and MEASURES are the tree types of the virtual folders created under each
		// cube.
		catalogTreeModule.registerFolderType("DIMENSIONS");
		catalogTreeModule.registerFolderType("MEASURES");
		catalogTreeModule.registerFolderType("OLAP_PARAM");

		metadataModule.registerReference(new OlapQueryReference());
		OlapQueryService.getInstance().getParameterPanelService()
				.registerProvider(ParamType.OLAP, OlapParamValueProvider.class);
		// Installed globally on XMLA_SOAP; updateDataSource later closes the pool entry keyed by
		// the data-source id.
		XMLA_SOAP.setConnectionPool(new DefaultXMLA_ConnectionPool());
		dpModule.registerModuleProvider(ModuleType.OLAP,
				new OLAPModuleProvider());
	}

	/**
	 * True when catalog discovery returns a list. Because getCatalogInfoList wraps OlapException
	 * in BOFException, an unreachable server surfaces as an exception rather than as false.
	 */
	@Override
	public boolean testConnection(ConnectionInfo info) {
		return getCatalogInfoList(info) != null;
	}

	/**
	 * Connects without an XMLA data source name and lists the data sources the endpoint offers;
	 * the connection is tagged TEMP_DATASOURCE because no stored data source exists for it yet.
	 */
	@Override
	public List<String> getDataSourceList(ConnectionInfo connectionInfo) {
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), null, true);
			soap.setDsId("TEMP_DATASOURCE");
			return soap.discoverDSList();
		} catch (OlapException ex) {
			throw new BOFException(
					OlapErrorCode.META_GET_XMLA_DATASOURCE_INFO_ERROR, ex);
		}
	}

	/**
	 * Lists the catalog names for the given connection; an empty server answer gives an empty
	 * list.
	 */
	@Override
	public List<String> getCatalogInfoList(ConnectionInfo connectionInfo) {
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			soap.setDsId("TEMP_DATASOURCE");
			List<OlapItem> items = soap.discoverCat();
			List<String> result = new ArrayList<String>();

			for (OlapItem item : items) {
				result.add(item.getName());
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_CATALOG_INFO_ERROR,
					ex);
		}
	}

	/**
	 * Returns one CubeInfo per cube in the connection's catalog, with the cube name as its name
	 * and the server caption as its alias.
	 */
	@Override
	public List<CubeInfo> getCubeInfoList(ConnectionInfo connectionInfo) {
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			soap.setDsId("TEMP_DATASOURCE");
			List<OlapItem> items = soap.discoverCube(connectionInfo
					.getCatalog());
			List<CubeInfo> result = new ArrayList<CubeInfo>();

			for (OlapItem item : items) {
				CubeInfo cube = new CubeInfo();
				result.add(cube);
				cube.setName(item.getName());
				cube.setAlias(item.getCaption());
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
		}
	}

	/**
	 * Throws META_DATASOURCE_NOT_EXIST when no stored data source has this id; otherwise it
	 * queries the live server with the stored settings.
	 */
	@Override
	public List<CubeInfo> getCubeInfoListByDSId(String datasourceId) {
		OlapDataSource olapDataSource = getDataSource(datasourceId);

		if (olapDataSource == null)
			throw new BOFException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);

		return getCubeInfoList(olapDataSource.toConnectionInfo());
	}

	/**
	 * Returns the data source's stored cube list rather than a live discovery;
	 * addCubesToDataSource shows that this list can be null.
	 */
	@Override
	public List<Cube> getCubes(String datasourceId) {
		OlapDataSource olapDataSource = getDataSource(datasourceId);

		if (olapDataSource == null)
			throw new BOFException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);

		return olapDataSource.getCubes();
	}

	/**
	 * Loads the hierarchy and walks up to its dimension, cube and data source. It discovers
	 * levels, keeps only this hierarchy's, and returns them ordered by LEVEL_NUMBER, with the
	 * level unique name as name and the caption as alias.
	 */
	@Override
	public List<LevelInfo> getLevelInfoList(String hierarchyId) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		ConnectionInfo connectionInfo = cube.getDataSource().toConnectionInfo();
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			// The stored data-source id tags the SOAP connection, unlike the TEMP_DATASOURCE tag
			// used for ad hoc discovery.
			soap.setDsId(cube.getDataSource().getId());
			List<OlapItem> items = soap.discoverLev(connectionInfo
					.getCatalog(), cube.getName(), dim.getName(), hierarchy
					.getName());
			// Walks backwards so that removing an entry does not shift the indices still to be
			// visited; levels whose HIERARCHY_UNIQUE_NAME differs from the stored hierarchy name
			// are dropped.
			for (int i = items.size() - 1; i >= 0; i--) {
				OlapItem item = items.get(i);
				if (!hierarchy.getName().equals(
						item.getProperties().get("HIERARCHY_UNIQUE_NAME"))) {
					items.remove(item);
				}
			}

			// Sorts ascending by LEVEL_NUMBER, so numbers 2, 0, 1 come out as 0, 1, 2. When either
			// number is missing, the pair counts as equal; a non-numeric value throws
			// NumberFormatException.
			Collections.sort(items, new Comparator<OlapItem>() {
				public int compare(OlapItem o1, OlapItem o2) {
					String n1 = o1
							.getProperty("LEVEL_NUMBER");
					String n2 = o2
							.getProperty("LEVEL_NUMBER");
					if (n1 == null || n2 == null)
						return 0;
					return Integer.parseInt(n1) - Integer.parseInt(n2);
				}
			});

			List<LevelInfo> result = new ArrayList<LevelInfo>();

			for (OlapItem item : items) {
				LevelInfo level = new LevelInfo();
				result.add(level);
				level.setName(item.getUniqueName());
				level.setAlias(item.getCaption());
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
		}
	}

	/**
	 * Essbase and Essbase 9 sources get an empty list without contacting the server; every other
	 * type falls through to the full XMLA discovery in getAllLevelProperties.
	 */
	@Override
	public List<PropertyInfo> getLevelProperties(String hierarchyId,
			String levelName) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		cube.getDataSource().toConnectionInfo();
		if (cube.getDataSource().getType() == OlapDataSourceType.ESSBASE9||cube.getDataSource().getType() == OlapDataSourceType.ESSBASE) {
			 return new ArrayList<PropertyInfo>();
		}else {
			return getAllLevelProperties(hierarchyId, levelName);
		}
	}

	/**
	 * Discovers the member properties of one level of the hierarchy and returns their names and
	 * captions.
	 */
	@Override
	public List<PropertyInfo> getAllLevelProperties(String hierarchyId,
			String levelName) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		ConnectionInfo connectionInfo = cube.getDataSource().toConnectionInfo();

		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			soap.setDsId(cube.getDataSource().getId());
			List<OlapItem> items = soap.discoverProp(connectionInfo
					.getCatalog(), cube.getName(), dim.getName(), hierarchy
					.getName(), levelName);
			List<PropertyInfo> result = new ArrayList<PropertyInfo>();

			for (OlapItem item : items) {
				PropertyInfo property = new PropertyInfo();
				result.add(property);
				property.setName(item.getName());
				property.setAlias(item.getCaption());
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
		}
	}

	/**
	 * Pages through all members of levelName. Aliases stored as MemberSettings for the cube
	 * replace the server caption. Without a purview filter the MDX is built as text; with one, an
	 * AllMembers call is wrapped by the filter before SubSet is applied.
	 */
	@Override
	public List<Member> getLevelMembers(String hierarchyId, String levelName,
			int from, int to) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		// Maps each member unique name to its stored alias; a later setting with the same unique
		// name overwrites an earlier one.
		Map<String, String> memberCaptionMap = new HashMap<String, String>();
		for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
				.getId())) {
			String uniqueName = memberSetting.getName();
			String caption = memberSetting.getAlias();
			memberCaptionMap.put(uniqueName, caption);
		}

		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			String mdx = null;
			if (filter == null) {
				// MDX SubSet takes a zero-based start and a count, so from=0 and to=50 return at
				// most the first 50 members.
				mdx = "select Subset(" + levelName + ".allmembers, " + from
						+ "," + to + ") on columns from [" + cube.getName()
						+ "]";
			} else {
				// The expression-tree path needs the model's level object, so the model must know
				// the level unique name.
				XMLA_Level level = (XMLA_Level) m.lookupLevelByUName(levelName);
				XMLA_QuaxUti util = new XMLA_QuaxUti();
				Exp exp = (Exp) (util.createFunCall("AllMembers",
						new Object[] { level }, QuaxUti.FUNTYPE_PROPERTY));
				// The purview filter narrows the set before paging, so page boundaries count only
				// the members the filter lets through.
				exp = filter.filterExpr(m, exp);
				Literal fromLt = Literal.create(Integer.valueOf(from));
				Literal toLt = Literal.create(Integer.valueOf(to));
				Exp subset = (Exp) (util.createFunCall("SubSet", new Object[] {
						exp, fromLt, toLt }, QuaxUti.FUNTYPE_FUNCTION));
				mdx = "select " + subset.toMdx() + " on columns from ["
						+ cube.getName() + "]";

			}

			// setUserMdx replaces the placeholder query from getXMLA_Model before the result is
			// fetched.
			m.setUserMdx(mdx);
			Result modelResult = m.getResult();
			// Each check below turns an unexpected result shape into
			// META_GET_CHILDREN_MEMBER_ERROR with a detail string; a SubSet on one hierarchy must
			// yield one member per position.
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				// A null or empty stored alias falls back to the server caption.
				String alias = memberCaptionMap.get(modelMember.getUniqueName());
				if (StringUtil.isNullOrEmpty(alias)) {
					member.setAlias(modelMember.getCaption());
				} else {
					member.setAlias(alias);
				}

				// Keeps the low 16 bits of the XMLA display info, which hold the child count; for
				// example 0x00020007 gives 7.
				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	/**
	 * Uses the same paging and caption rules as getLevelMembers, but over the children of
	 * memberName.
	 */
	@Override
	public List<Member> getChildren(String hierarchyId, String memberName,
			int from, int to) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		Map<String, String> memberCaptionMap = new HashMap<String, String>();
		for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
				.getId())) {
			String uniqueName = memberSetting.getName();
			String caption = memberSetting.getAlias();
			memberCaptionMap.put(uniqueName, caption);
		}

		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			String mdx = null;
			if (filter == null) {
				mdx = "select SubSet(" + memberName + ".children," + from + ","
						+ to + ") on columns from [" + cube.getName() + "]";
			} else {
				com.tonbeller.jpivot.olap.model.Member mem = m
						.lookupMemberByUName(memberName);
				// A freshly initialised model may not hold the member yet; retrieveMember fetches
				// it so that the second lookup can find it.
				if (mem == null) {
					m.retrieveMember(memberName);
					mem = m.lookupMemberByUName(memberName);
				}
				XMLA_QuaxUti util = new XMLA_QuaxUti();
				Exp exp = (Exp) (util.createFunCall("Children",
						new Object[] { util.objForMember(mem) },
						QuaxUti.FUNTYPE_PROPERTY));
				exp = filter.filterExpr(m, exp);
				Literal fromLt = Literal.create(Integer.valueOf(from));
				Literal toLt = Literal.create(Integer.valueOf(to));
				Exp subset = (Exp) (util.createFunCall("SubSet", new Object[] {
						exp, fromLt, toLt }, QuaxUti.FUNTYPE_FUNCTION));
				mdx = "select " + subset.toMdx() + " on columns from ["
						+ cube.getName() + "]";

			}

			m.setUserMdx(mdx);
			Result modelResult = m.getResult();
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				String alias = memberCaptionMap.get(modelMember.getUniqueName());
				if (StringUtil.isNullOrEmpty(alias)) {
					member.setAlias(modelMember.getCaption());
				} else {
					member.setAlias(alias);
				}

				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(
					OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR, ex);
		}
	}

	/**
	 * The id is derived from the name, so name Sales gives APDS.Sales and two data sources with
	 * the same name map to the same id. After saving, the node is placed under DATASOURCES, its
	 * assigned permissions are read and written back with the flag false, and the creation is
	 * logged with the tree path.
	 */
	@Override
	public String createDataSource(OlapDataSource ds) {
		ds.setId("APDS." + ds.getName());
		String id = (String) OlapDAOFactory.getOlapDataSourceDAO().save(ds);
		catalogTreeModule.createResourceNode("DATASOURCES", ds,
				"OLAP_DATASOURCE");

		IResourcePermission perm = catalogTreeModule.getAssignedPermissions(ds
				.getId());
		catalogTreeModule.setAssignedPermissions(ds.getId(), false, perm
				.getPermissionItems());

		String logDetail = "多维数据源名称:" + ds.getName() + ";多维数据源ID:"
				+ ds.getId() + ";路径:"
				+ getCatalogTreeModule().getCatalogElementFullPath(ds.getId());
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_DATASOURCE_CREATE, logDetail);
		return id;
	}

	/**
	 * Deletes only the catalog node and then logs; it always returns true.
	 */
	@Override
	public boolean deleteDataSource(String id) {
		catalogTreeModule.deleteCatalogElement(id);
		String logDetail = "多维数据源ID:" + id;
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_DATASOURCE_DELETE, logDetail);
		return true;
	}

	@Override
	public OlapDataSource getDataSource(String id) {
		return OlapDAOFactory.getOlapDataSourceDAO().load(id);
	}

	/**
	 * Copies the editable fields onto the stored record. The name is not copied, so ids derived
	 * from it stay valid.
	 */
	@Override
	public boolean updateDataSource(OlapDataSource ds) {
		OlapDataSource dbDs = OlapDAOFactory
				.getOlapDataSourceDAO().load(ds.getId());
		dbDs.setAlias(ds.getAlias());
		dbDs.setDesc(ds.getDesc());
		dbDs.setUrl(ds.getUrl());
		dbDs.setXmlDataSource(ds.getXmlDataSource());
		dbDs.setCatalog(ds.getCatalog());
		dbDs.setUserName(ds.getUserName());
		// A null password keeps the stored one, so a client can save the other fields without
		// resending it.
		if (ds.getPassword() != null)
			dbDs.setPassword(ds.getPassword());
		dbDs.setMaxConnection(ds.getMaxConnection());

		OlapDAOFactory.getOlapDataSourceDAO().update(dbDs);
		catalogTreeModule.updateCatalogElement(ds.getId(), ds.getAlias(), ds
				.getDesc());

		String logDetail = "多维数据源名称:" + ds.getName() + ";多维数据源ID:"
				+ ds.getId() + ";路径:"
				+ getCatalogTreeModule().getCatalogElementFullPath(ds.getId());
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_DATASOURCE_UPDATE, logDetail);
		// Closes the pooled connections kept for this data-source id after the new settings are
		// stored.
		XMLA_SOAP.getConnectionPool().closeConnectionPool(ds.getId());
		return true;
	}

	/**
	 * For each CubeInfo, saves a cube with id APCUBE.<data source name>.<cube name>, for example
	 * APCUBE.Sales.Orders. It creates the cube's tree node under the data source plus four virtual
	 * folders, logs, and mirrors the cube's dimensions with syncCube over one shared SOAP
	 * connection.
	 */
	@Override
	public boolean addCubesToDataSource(String dsId, List<CubeInfo> cubeInfos) {

		OlapDataSource ds = OlapDAOFactory
				.getOlapDataSourceDAO().load(dsId);

		ConnectionInfo connectionInfo = ds.toConnectionInfo();

		List<Cube> addedCubes = new ArrayList<Cube>();
		try {

			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			soap.setDsId(ds.getId());
			for (CubeInfo info : cubeInfos) {
				Cube cube = new Cube();
				cube.setId("APCUBE." + ds.getName() + "." + info.getName());
				cube.setName(info.getName());
				cube.setAlias(info.getAlias());
				cube.setDataSource(ds);
				OlapDAOFactory.getCubeDAO().save(cube);

				addedCubes.add(cube);

				catalogTreeModule.createResourceNode(dsId, cube, "CUBE");

				// The four folders get the fixed orders 900, 800, 700 and 600: dimensions,
				// measures, custom members, named sets.
				catalogTreeModule.createResourceNode(cube.getId(),
						new Dimensions(), "DIMENSIONS",
						900);

				catalogTreeModule.createResourceNode(cube.getId(),
						new Measures(), "MEASURES", 800);

				catalogTreeModule.createResourceNode(cube.getId(),
						new CustomMembers(), "CUBECUSTOMMEMBERS",
						700);

				catalogTreeModule.createResourceNode(cube.getId(),
						new NameSets(), "CUBENAMEDSETS", 600);

				String logDetail = "多维数据集名称:" + cube.getName() + ";多维数据集ID:"
						+ cube.getId();
				OperationLog.getInstance().addOperationLog(
						OperationType.OLAP_CUBE_ADD, logDetail);
				// An OlapException here leaves the loop at once; cubes saved in earlier iterations
				// stay saved, and none of them is added to the data source's cube list below.
				syncCube(ds, soap, cube);
			}

			// Creates or extends the data source's in-memory cube list with the cubes added in
			// this call.
			if (ds.getCubes() == null) {
				ds.setCubes(addedCubes);
			} else {
				ds.getCubes().addAll(addedCubes);
			}

			return true;
		} catch (OlapException e) {
			throw new BOFException(OlapErrorCode.META_ADD_CUBE_TO_DATASOURCE, e);
		}
	}

	@Override
	public Cube getCube(String cubeId) {
		return OlapDAOFactory.getCubeDAO().load(cubeId);
	}

	/**
	 * Requires WRITE on the data source, and a null list is a no-op. Each cube's tree node is
	 * deleted before the cubes are removed from the data source's list.
	 */
	@Override
	public void removeCubes(String dsId, List<Cube> cubes) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		if (cubes == null) {
			return;
		}

		OlapDataSource ds = getDataSource(dsId);
		if (ds == null) {
			throw new BOFException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		// 删除资源节点
		for (Cube cube : cubes) {
			catalogTreeModule.deleteCatalogElement(cube.getId());
		}

		// 维护数据源对象的属性
		ds.getCubes().removeAll(cubes);
	}

	/**
	 * Reconciles the stored cubes with the selection by name. Stored cubes with no match are
	 * removed, selections with no match are added, and matches are left as they are. For example,
	 * stored {A, B} and selected {B, C} removes A and adds C; a null selection removes every
	 * stored cube.
	 */
	@Override
	public boolean updateSelectCube(String dsId, List<CubeInfo> cubeInfos) {

		// Works on a copy, so matched cubes can be taken out while the data source's own list
		// stays intact.
		List<Cube> deleteCubeList = new ArrayList<Cube>(getCubes(dsId));
		List<CubeInfo> addCubeList = new ArrayList<CubeInfo>();
		if (cubeInfos != null) {
			for (CubeInfo cubeInfo : cubeInfos) {
				boolean isFound = false;
				for (Iterator<Cube> it = deleteCubeList.iterator(); it
						.hasNext();) {
					Cube selectCube = it.next();

					if (StringUtil.equals(selectCube.getName(), cubeInfo
							.getName())) {
						it.remove();
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					addCubeList.add(cubeInfo);
				}
			}
		}

		removeCubes(dsId, deleteCubeList);
		addCubesToDataSource(dsId, addCubeList);

		return true;
	}

	/**
	 * Re-reads one stored cube's structure from the server. An unknown id throws
	 * META_CUBE_NOT_EXIST, and server errors are wrapped as META_SYNC_CUBE_TO_DATASOURCE.
	 */
	@Override
	public boolean syncCube(String cubeId) {
		Cube cube = getCube(cubeId);
		if (cube == null) {
			throw new BOFException(OlapErrorCode.META_CUBE_NOT_EXIST);
		}

		OlapDataSource ds = cube.getDataSource();
		ConnectionInfo connectionInfo = ds.toConnectionInfo();

		try {

			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(),
					connectionInfo.getPassword(), connectionInfo
							.getXmlDataSource(), true);
			soap.setDsId(cube.getDataSource().getId());

			syncCube(ds, soap, cube);
			return true;
		} catch (OlapException e) {
			throw new BOFException(OlapErrorCode.META_SYNC_CUBE_TO_DATASOURCE,
					e);
		}

	}

	/**
	 * Returns the stored default hierarchy, otherwise the first hierarchy; a dimension with no
	 * hierarchies throws META_HIERARCHY_NOT_EXIST.
	 */
	@Override
	public DimensionHierarchy getDimensionDefaultHierarchyByDimId(String dimId) {
		Dimension dimension = OlapDAOFactory.getDimensionDAO()
				.load(dimId);
		if (dimension == null) {
			throw new BOFException(OlapErrorCode.META_DIMENSION_NOT_EXIST);
		}
		DimensionHierarchy hier = dimension.getDefaultHierarchy();
		if (hier == null) {
			if (dimension.getHierarchies().size() == 0) {
				throw new BOFException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
			} else {
				hier = dimension.getHierarchies().get(0);
			}
		}
		return hier;
	}

	@Override
	public Dimension getDimensionByHierId(String hierId) {
		DimensionHierarchy hier = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		if (hier == null) {
			throw new BOFException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
		}
		return hier.getDimension();
	}

	/**
	 * Mirrors a cube's server dimensions and hierarchies into storage and the tree. Stored items
	 * are matched by unique name: matches are updated, new items get deterministic ids and nodes,
	 * and stored items missing on the server are deleted from the tree and removed from their
	 * parent lists. Requires WRITE on the cube node.
	 */
	private boolean syncCube(OlapDataSource ds, XMLA_SOAP soap, Cube cube)
			throws OlapException {
		// cube节点
		ICatalogElement cubeNode = catalogTreeModule.getCatalogElementById(cube
				.getId());
		catalogTreeModule.assertAccessible(cubeNode.getId(), PurviewType.WRITE);

		List<Dimension> dims = cube.getDims();
		if (dims == null) {
			dims = new ArrayList<Dimension>();
			cube.setDims(dims);
		}

		// Starts as every stored dimension; each dimension found on the server is taken out, so
		// whatever remains at the end gets deleted.
		List<Dimension> deletedDims = new ArrayList<Dimension>(dims);

		// Clears the SOAP discovery caches so that the discovery calls below read the server's
		// current structure.
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP");
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(
				"OLAP_SOAP_DIM");
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(
				"OLAP_SOAP_HIER");
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(
				"OLAP_SOAP_LEVEL");
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(
				"OLAP_SOAP_PROP");

		// One discovery call fetches all hierarchies of the cube, grouped by
		// DIMENSION_UNIQUE_NAME. Hierarchy items without that property are skipped here, and a
		// dimension with no group triggers its own discovery later.
		List<OlapItem> allHierItems = soap.discoverHier(ds.getCatalog(), cube
				.getName(), null);
		Map<String, List<OlapItem>> hierMap = new HashMap<String, List<OlapItem>>();

		for (OlapItem item : allHierItems) {
			String dimName = null;
			if (!item.getProperties().containsKey("DIMENSION_UNIQUE_NAME")) {
				continue;
			} else {
				dimName = item.getProperties().get(
						"DIMENSION_UNIQUE_NAME");
			}

			List<OlapItem> hierItemList = null;
			if (hierMap.containsKey(dimName)) {
				hierItemList = hierMap.get(dimName);
			} else {
				hierItemList = new ArrayList<OlapItem>();
				hierMap.put(dimName, hierItemList);
			}
			hierItemList.add(item);
		}

		List<OlapItem> items = soap.discoverDim(ds.getCatalog(), cube.getName());

		// Dimensions are processed in DIMENSION_ORDINAL order; missing ordinals compare as equal.
		Collections.sort(items, new Comparator<OlapItem>() {
			public int compare(OlapItem o1, OlapItem o2) {
				String n1 = o1.getProperty("DIMENSION_ORDINAL");
				String n2 = o2.getProperty("DIMENSION_ORDINAL");
				if (n1 == null || n2 == null)
					return 0;
				return Integer.parseInt(n1) - Integer.parseInt(n2);
			}
		});

		// "维度"文件夹
		ICatalogElement dimsElement = catalogTreeModule
				.getChildElementByType(cube.getId(), "DIMENSIONS");

		// Recreates a folder whose node is missing, so syncCube also works for cubes that lack
		// their folder nodes.
		if (dimsElement == null) {
			dimsElement = catalogTreeModule.createResourceNode(cube.getId(),
					new Dimensions(), "DIMENSIONS", 900);
		}

		// "度量值"文件夹
		ICatalogElement measuresElement = catalogTreeModule
				.getChildElementByType(cube.getId(), "MEASURES");

		if (measuresElement == null) {
			measuresElement = catalogTreeModule.createResourceNode(
					cube.getId(), new Measures(),
					"MEASURES", 800);
		}

		for (int i = 0; i < items.size(); i++) {
			OlapItem item = items.get(i);
			// 1、保存dimension
			Dimension dim = null;
			boolean isDimExist = false;

			for (Iterator<Dimension> it = deletedDims.iterator(); it.hasNext();) {
				Dimension deleteDim = it.next();
				// Matches by unique name; the matched dimension is removed from deletedDims so
				// that it survives the sync.
				if (deleteDim.getName().equals(item.getUniqueName())) {
					isDimExist = true;
					dim = deleteDim;
					it.remove();
					break;
				}
			}

			String dimType = item.getProperty("DIMENSION_TYPE");
			String defaultHier = item.getProperty("DEFAULT_HIERARCHY");

			// Only a new dimension gets an id, alias, type and node; a matched dimension keeps its
			// stored alias and type. The id follows APDIM.<data source>.<cube>.<dimension unique
			// name>.
			if (!isDimExist) {
				dim = new Dimension();
				dim.setId("APDIM." + ds.getName() + "." + cube.getName() + "."
						+ item.getUniqueName());
				dim.setName(item.getUniqueName());
				dim.setCube(cube);
				dim.setAlias(item.getCaption());

				String parentId = dimsElement.getId();

				// DIMENSION_TYPE 1 becomes TIME, 2 becomes MEASURES and moves the node under the
				// measures folder, and any other value becomes STANDARD. When the property is
				// absent, no type is set and the node goes under the dimensions folder.
				if (dimType != null) {
					int type = Integer.parseInt(dimType);
					switch (type) {
					case 1:
						dim.setDimType(DimensionType.TIME);
						break;
					case 2:
						dim.setDimType(DimensionType.MEASURES);
						parentId = measuresElement.getId();
						break;
					default:
						dim.setDimType(DimensionType.STANDARD);
						break;
					}
				}

				// The order is items.size() - i, so with 3 dimensions the orders are 3, 2, 1,
				// following the sorted server order.
				catalogTreeModule.createResourceNode(parentId, dim, "DIMENSION",
						(items.size() - i));
				dims.add(dim);
			}

			if (!isDimExist) {
				OlapDAOFactory.getDimensionDAO().save(dim);
			} else {
				OlapDAOFactory.getDimensionDAO().update(dim);
			}

			// 2、保存层级、建立上下级关系

			List<DimensionHierarchy> hierarchies = dim.getHierarchies();
			if (hierarchies == null) {
				hierarchies = new ArrayList<DimensionHierarchy>();
				dim.setHierarchies(hierarchies);
			}

			List<DimensionHierarchy> deletedHierarchies = new ArrayList<DimensionHierarchy>(
					hierarchies);

			// Uses the grouped discovery when it has an entry for this dimension; otherwise it
			// asks the server for this dimension's hierarchies.
			List<OlapItem> hierItems = null;

			if (hierMap.containsKey(dim.getName())) {
				hierItems = hierMap.get(dim.getName());
			} else {
				hierItems = soap.discoverHier(ds.getCatalog(), cube.getName(),
						dim.getName());
			}

			// 显示文件夹路径与目录节点ID的对照，无文件夹时对应dim节点
			Map<String, String> parentFolderIds = new HashMap<String, String>();
			// Keys are display-folder paths joined with backslashes. Null and empty paths map to
			// the dimension node, so a hierarchy without a display folder sits directly under its
			// dimension.
			parentFolderIds.put(null, dim.getId());
			parentFolderIds.put("", dim.getId());

			for (int j = 0; j < hierItems.size(); j++) {
				boolean isHierarchExist = false;
				OlapItem hierItem = hierItems.get(j);

				DimensionHierarchy hierarchy = null;

				for (Iterator<DimensionHierarchy> it = deletedHierarchies
						.iterator(); it.hasNext();) {
					DimensionHierarchy deletedHierarchy = it.next();
					if (deletedHierarchy.getName().equals(
							hierItem.getUniqueName())) {
						hierarchy = deletedHierarchy;
						isHierarchExist = true;
						it.remove();
						break;
					}
				}

				if (!isHierarchExist) {
					hierarchy = new DimensionHierarchy();
					hierarchy.setId("APHIER." + ds.getName() + "."
							+ cube.getName() + "." + hierItem.getUniqueName());
					hierarchy.setName(hierItem.getUniqueName());
					hierarchy.setDimension(dim);

					hierarchies.add(hierarchy);
				}

				// Alias, origin and order are refreshed for both new and matched hierarchies.
				hierarchy.setAlias(hierItem.getCaption());
				// HIERARCHY_ORIGIN defaults to 1 when absent; a non-numeric value throws
				// NumberFormatException.
				String originStr = hierItem.getProperty("HIERARCHY_ORIGIN");
				if (originStr != null) {
					int origin = Integer.parseInt(originStr);
					hierarchy.setOrigin(origin);
				} else {
					hierarchy.setOrigin(1);
				}

				String orderStr = hierItem.getProperty("HIERARCHY_ORDINAL");

				// Falls back to the position in the discovery list when HIERARCHY_ORDINAL is
				// absent.
				int order = j;
				if (orderStr != null) {
					order = Integer.parseInt(orderStr);
				}

				hierarchy.setOrder(order);

				// When this hierarchy's name equals DEFAULT_HIERARCHY, it becomes the dimension's
				// default at once and the dimension is saved.
				if (defaultHier != null && defaultHier.equals(hierarchy
						.getName())) {
					dim.setDefaultHierarchy(hierarchy);
					OlapDAOFactory.getDimensionDAO().update(dim);
				}

				// 同步显示文件夹，按"\"逐级建立嵌套文件夹
				hierarchy.setFolder(hierItem.getProperty("HIERARCHY_DISPLAY_FOLDER"));
				// A path already in the map skips folder handling; otherwise the path is built one
				// segment at a time.
				String parentFolder = parentFolderIds.get(hierarchy.getFolder());
				if (parentFolder == null) {
					// For folder A\B\C, the segments A, B and C are resolved in turn under the
					// previous folder, using the cumulative keys A, A\B and A\B\C. Empty segments
					// from leading or doubled backslashes are skipped.
					List<String> folders = StringUtil.split(hierarchy.getFolder(), "\\");
					StringBuilder buff = new StringBuilder();
					parentFolder = dim.getId();
					for (String folder : folders) {
						if(folder.length()==0)
							continue;
						buff.append(folder);
						String folderId = parentFolderIds.get(buff.toString());
						if (folderId == null) {
							// An existing node with the same name under the current parent is
							// reused. Only newly created folders are cached in parentFolderIds, so
							// a reused folder is looked up again for the next hierarchy.
							ICatalogElement catalogElement = catalogTreeModule.getChildElementByName(parentFolder, folder);
							if(catalogElement==null){
								// Folders get tree type HIERARCHIES, which searchDimensionMembers
								// descends into.
								catalogElement = catalogTreeModule.createFolder(parentFolder, folder, folder, null, "HIERARCHIES", false);
								parentFolderIds.put(buff.toString(), catalogElement.getId());
							}
							folderId = catalogElement.getId();
						}
						parentFolder = folderId;
						buff.append('\\');
					}
				}

				// A new hierarchy is saved and placed under the innermost folder with order
				// hierItems.size() - order + 1, so 4 hierarchies and ordinal 0 give 5. A matched
				// hierarchy is only updated and keeps its existing node.
				if (!isHierarchExist) {
					OlapDAOFactory.getDimensionHierarchyDAO().save(hierarchy);
					catalogTreeModule.createResourceNode(parentFolder,
							hierarchy, "HIERARCHY", (hierItems.size() - hierarchy.getOrder()+1)
							);
				} else {
					OlapDAOFactory.getDimensionHierarchyDAO().update(hierarchy);
				}

			}

			// Hierarchies no longer on the server lose their nodes and are removed from the
			// dimension before it is saved.
			for (DimensionHierarchy hierarchy : deletedHierarchies) {
				catalogTreeModule.deleteCatalogElement(hierarchy.getId());
			}

			dim.getHierarchies().removeAll(deletedHierarchies);
			OlapDAOFactory.getDimensionDAO().update(dim);

		}

		// Dimensions no longer on the server are deleted from the tree and removed from the cube;
		// the cube is then saved and the sync logged.
		for (Dimension dim : deletedDims) {
			catalogTreeModule.deleteCatalogElement(dim.getId());
		}

		cube.getDims().removeAll(deletedDims);
		OlapDAOFactory.getCubeDAO().update(cube);

		String logDetail = "多维数据集名称:" + cube.getName() + ";多维数据集ID:"
				+ cube.getId();
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_CUBE_SYNCHRONIZATION, logDetail);
		return true;
	}

	@Override
	public List<HierarchyPurviewFilter> getHierarchyPurviewFilters(
			String hierarchyId) {

		return OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(
				hierarchyId);
	}

	/**
	 * Only notifies HierarchyPurviewFilterBO that this hierarchy's filters changed.
	 */
	@Override
	public void setHierarchyPuviewFilterSubTree(String hierarchyId, String apply,
			String except, List list) {

		HierarchyPurviewFilterBO.filterChange(hierarchyId);
	}

	public OlapParameter createOlapParameter(String parentNodeId,
			String cubeId, OlapParameter param) {
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		if (cube == null)
			throw new BOFException(OlapErrorCode.META_CUBE_NOT_EXIST);
		param.setId("APPARAM." + cube.getDataSource().getName() + "."
				+ cube.getName() + "." + param.getName());
		if (OlapDAOFactory.getOlapParameterDAO().load(param.getId()) != null) {
			throw new BOFException(OlapErrorCode.SYSRES_DUPLICATE_NAME);
		}

		param.setCube(cube);

		OlapDAOFactory.getOlapParameterDAO().save(param);
		catalogTreeModule.createResourceNode(parentNodeId, param, "OLAP_PARAM");

		String logDetail = "多维参数名称:" + param.getName() + ";多维参数ID:"
				+ param.getId() + ";路径:"
				+ getCatalogTreeModule().getCatalogElementFullPath(param.getId());
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_PARAM_CREATE, logDetail);

		return param;
	}

	/**
	 * Assigns a generated id and the number returned by the DAO's getStyleNo, saves the style,
	 * creates its tree node under parentId and logs it with its path. getAllWarningStyle sorts by
	 * this number.
	 */
	public WarningStyle createWarningStyle(String parentId,
			WarningStyle clientWarningStyle) {
		String id = UUIDGenerator.generate();
		clientWarningStyle.setId(id);
		clientWarningStyle.setNumber(OlapDAOFactory.getWarningStyleDAO()
				.getStyleNo());
		OlapDAOFactory.getWarningStyleDAO().save(clientWarningStyle);
		catalogTreeModule.createResourceNode(parentId, clientWarningStyle,
				"OLAP_WARNING_STYLE");

		String path = catalogTreeModule.getCatalogElementFullPath(id);

		String logDetail = "告警格式ID:" + id + ";告警格式名称:"
				+ clientWarningStyle.getName() + ";告警格式路径:" + path;
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_WARNING_STYLE_CREATE, logDetail);

		return clientWarningStyle;
	}

	/**
	 * Copies type, colours, image and description onto the stored style. Name, alias and number
	 * are kept, and the tree node receives the stored alias.
	 */
	public WarningStyle updateWarningStyle(WarningStyle clientWarningStyle) {
		WarningStyle style = OlapDAOFactory
				.getWarningStyleDAO().load(clientWarningStyle.getId());
		style.setType(clientWarningStyle.getType());
		style.setFontColor(clientWarningStyle.getFontColor());
		style.setBackgroundColor(clientWarningStyle.getBackgroundColor());
		style.setImageURL(clientWarningStyle.getImageURL());
		style.setDesc(clientWarningStyle.getDesc());
		OlapDAOFactory.getWarningStyleDAO().update(style);
		catalogTreeModule.updateCatalogElement(style.getId(),
				style.getAlias(), style.getDesc());
		return style;
	}

	public WarningStyle getWarningStyle(String id) {
		return OlapDAOFactory.getWarningStyleDAO().load(id);
	}

	/**
	 * Collects every style under the AP_WARNING_STYLE_SETTTING root, including nested folders,
	 * sorted ascending by number.
	 */
	public List<WarningStyle> getAllWarningStyle() {
		List<WarningStyle> styles = getWarningStyleByFolderId("AP_WARNING_STYLE_SETTTING");
		Collections.sort(styles, new Comparator<WarningStyle>() {
			public int compare(WarningStyle o1, WarningStyle o2) {
				int i1 = o1.getNumber();
				int i2 = o2.getNumber();
				// Returns a negative value when o1's number is smaller, so style 3 sorts before
				// style 7.
				return i1 - i2;
			}
		});
		return styles;
	}

	/**
	 * Works depth-first: subfolders of type AP_WARNING_STYLE_SETTTING are descended into, style
	 * nodes are loaded, and other node types are ignored.
	 */
	private List<WarningStyle> getWarningStyleByFolderId(String folderId) {
		List<WarningStyle> children = new ArrayList<WarningStyle>();
		for (ICatalogElement child : catalogTreeModule
				.getChildElements(folderId)) {
			if (StringUtil.equals(child.getType(), "AP_WARNING_STYLE_SETTTING")) {
				children.addAll(getWarningStyleByFolderId(child.getId()));
			} else if (StringUtil.equals(child.getType(), "OLAP_WARNING_STYLE")) {
				children.add(getWarningStyle(child.getId()));
			}
		}
		return children;
	}

	public OlapParameter openOlapParameter(String paramId) {
		return OlapDAOFactory.getOlapParameterDAO()
				.load(paramId);
	}

	/**
	 * Copies the client's editable fields onto the stored parameter; id, name and cube stay as
	 * stored, so the derived id remains valid.
	 */
	public OlapParameter updateOlapParameter(OlapParameter param) {
		OlapParameter oParam = OlapDAOFactory
				.getOlapParameterDAO().load(param.getId());
		oParam.setAlias(param.getAlias());
		oParam.setComponentDefine(param.getComponentDefine());
		oParam.setDesc(param.getDesc());
		oParam.setDisplayType(param.getDisplayType());
		oParam.setDisplayWidth(param.getDisplayWidth());
		oParam.setComponentType(param.getComponentType());
		oParam.setDisplay(param.isDisplay());
		oParam.setNoTitle(param.isNoTitle());
		oParam.setDefaultType(param.getDefaultType());
		oParam.setStandbyType(param.getStandbyType());

		oParam.setDefaultValue(param.getDefaultValue());
		oParam.setStandbyValue(param.getStandbyValue());
		oParam.setType(param.getType());

		OlapDAOFactory.getOlapParameterDAO().update(oParam);
		catalogTreeModule.updateCatalogElement(param.getId(), param.getAlias(),
				param.getDesc());

		String logDetail = "多维参数名称:" + param.getName() + ";多维参数ID:"
				+ param.getId() + ";路径:"
				+ getCatalogTreeModule().getCatalogElementFullPath(param.getId());
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_PARAM_UPDATE, logDetail);

		return oParam;
	}

	public DimensionHierarchy getHierarchyById(String hierId) {
		DimensionHierarchy hier = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		if (hier == null) {
			throw new BOFException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
		}
		return hier;
	}

	/**
	 * Throws META_HIERARCHY_NOT_EXIST instead of returning null.
	 */
	public DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId,
			String hierName) {
		DimensionHierarchy hier = OlapDAOFactory.getDimensionHierarchyDAO()
				.getHierarchyByCubeIdAndName(cubeId, hierName);

		if (hier == null) {
			throw new BOFException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
		}
		return hier;
	}

	/**
	 * Builds the unique name from the parent member or, without one, from the hierarchy: hierarchy
	 * [Region] and name Other give [Region].[Other]. The member is rejected with DUPLICATE_FOLDER
	 * if a global or report custom member of the cube already uses its name or alias, or if the
	 * server already has a member with that unique name.
	 */
	public void createCubeCustomMember(String parentId,
			CustomMember clientCustomMember) {

		clientCustomMember.setId(UUIDGenerator.generate());

		String uniqueName = null;
		if (StringUtil.isNullOrEmpty(clientCustomMember.getParentName()))
			uniqueName = clientCustomMember.getHierarchyName() + ".[" + clientCustomMember.getName() + "]";
		else
			uniqueName = clientCustomMember.getParentName() + ".["
					+ clientCustomMember.getName() + "]";

		clientCustomMember.setUniqueName(uniqueName);
		String cubeId = clientCustomMember.getCubeId();

		// 验证重名
		List sameNameCustomerMember = OlapDAOFactory.getCustomMemberDAO()
				.getGlobalByCubeIdAndName(cubeId,
						clientCustomMember.getName());

		// The two DAO results are merged so one size check covers both scopes; this relies on the
		// returned list being modifiable.
		sameNameCustomerMember.addAll(OlapDAOFactory.getCustomMemberDAO()
				.getReportByCubeIdAndName(cubeId,
						clientCustomMember.getName()));

		if (sameNameCustomerMember.size() > 0) {
			throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(clientCustomMember.getName());
		}

		List sameAliasCustomerMember = OlapDAOFactory.getCustomMemberDAO()
				.getGlobalByCubeIdAndAlias(cubeId,
						clientCustomMember.getAlias());

		sameAliasCustomerMember.addAll(OlapDAOFactory.getCustomMemberDAO()
				.getReportByCubeIdAndAlias(cubeId,
						clientCustomMember.getAlias()));

		if (sameAliasCustomerMember.size() > 0) {
			throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(clientCustomMember.getAlias());
		}

		// 验证是否有同名成员
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		try {
			XMLA_Model m = getXMLA_Model(cube);
			// Asks the live cube whether the unique name already resolves to a real member.
			m.retrieveMember(uniqueName);

			Object member = m.lookupMemberByUName(uniqueName);
			if (member != null) {

				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER)
						.setDetail(uniqueName);
			}
		} catch (OlapException ex) {
			// 找不到成员说明没有重名，其他错误才提示
			if (ex.getMessage().indexOf("could not find member") < 0)
				throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}

		// The member is saved and its node created under parentId only after every check has
		// passed.
		OlapDAOFactory.getCustomMemberDAO().save(clientCustomMember);
		catalogTreeModule.createResourceNode(parentId, clientCustomMember,
				"CUSTOMMEMBER");

		String path = catalogTreeModule
				.getCatalogElementFullPath(clientCustomMember.getId());

		String logDetail = "全局自定义成员ID:" + clientCustomMember.getId()
				+ ";全自定义成员名称:" + clientCustomMember.getName() + ";全自定义成员路径:"
				+ path;
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_CUSTOM_MEMBER_CREATE, logDetail);

	}

	/**
	 * Takes the alias, description, MDX and component definitions from the client. The unique name
	 * is rebuilt from the stored name, parent and hierarchy, and the new alias is not checked for
	 * duplicates.
	 */
	public void updateCubeCustomMember(CustomMember clientCustomMember) {
		CustomMember dbCustomMember = OlapDAOFactory
				.getCustomMemberDAO().load(clientCustomMember.getId());
		dbCustomMember.setAlias(clientCustomMember.getAlias());
		String uniqueName = null;
		if (StringUtil.isNullOrEmpty(dbCustomMember.getParentName()))
			uniqueName = dbCustomMember.getHierarchyName() + ".["
					+ dbCustomMember.getName() + "]";
		else
			uniqueName = dbCustomMember.getParentName() + ".["
					+ dbCustomMember.getName() + "]";

		dbCustomMember.setUniqueName(uniqueName);
		dbCustomMember.setDesc(clientCustomMember.getDesc());
		dbCustomMember.setMdxDefine(clientCustomMember.getMdxDefine());
		dbCustomMember.setComponentDefine(clientCustomMember
				.getComponentDefine());

		OlapDAOFactory.getCustomMemberDAO().update(dbCustomMember);

		catalogTreeModule.updateCatalogElement(dbCustomMember.getId(),
				dbCustomMember.getAlias(), dbCustomMember.getDesc());

		String path = catalogTreeModule.getCatalogElementFullPath(clientCustomMember.getId());
		String logDetail = "全局自定义成员ID:" + clientCustomMember.getId()
				+ ";全局自定义成员名称:" + clientCustomMember.getName()
				+ ";全局自定义成员路径:" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUSTOM_MEMBER_UPDATE, logDetail);
	}

	public CustomMember getCubeCustomMemberById(String id) {
		return OlapDAOFactory.getCustomMemberDAO().load(id);
	}

	/**
	 * Finds the cube's CUBECUSTOMMEMBERS folder and flattens all custom members beneath it; a cube
	 * without that folder yields an empty list.
	 */
	public List<CustomMember> getCubeCustomMembers(String cubeId) {
		ICatalogElement foldEle = catalogTreeModule.getChildElementByType(
				cubeId, "CUBECUSTOMMEMBERS");
		if (foldEle == null) {
			return new ArrayList<CustomMember>();
		}
		return getAllCustomMembersByFolderId(foldEle
				.getId());
	}

	private List<CustomMember> getAllCustomMembersByFolderId(String folderId) {
		List<CustomMember> children = new ArrayList<CustomMember>();
		for (ICatalogElement child : catalogTreeModule
				.getChildElements(folderId)) {
			if (StringUtil.equals(child.getType(), "CUBECUSTOMMEMBERS")) {
				children
						.addAll(getAllCustomMembersByFolderId(child.getId()));
			} else if (StringUtil.equals(child.getType(), "CUSTOMMEMBER")) {
				children.add(getCubeCustomMemberById(child.getId()));
			}
		}
		return children;
	}

	/**
	 * Returns one level only, mixing catalog nodes for subfolders with loaded CustomMember
	 * objects, so callers must check each entry's class.
	 */
	public List getCustomMembersAndFolderByFolderId(String folderId) {
		List children = new ArrayList();
		for (ICatalogElement child : catalogTreeModule
				.getChildElements(folderId)) {
			if (StringUtil.equals(child.getType(), "CUBECUSTOMMEMBERS")) {
				children.add(child);// CatalogElementNode
			} else if (StringUtil.equals(child.getType(), "CUSTOMMEMBER")) {
				children.add(getCubeCustomMemberById(child.getId()));// CustomMember
			}
		}
		return children;
	}

	/**
	 * Returns one level only, mixing catalog nodes for CUBENAMEDSETS subfolders with loaded
	 * NamedSet objects.
	 */
	public List getNamedsetsAndFolderByFolderId(String folderId) {
		List children = new ArrayList();
		for (ICatalogElement child : catalogTreeModule
				.getChildElements(folderId)) {
			if (StringUtil.equals(child.getType(), "CUBENAMEDSETS")) {
				children.add(child);// CatalogElementNode
			} else if (StringUtil.equals(child.getType(), "NAMEDSET")) {
				children.add(getCubeNamedSetById(child.getId()));// NamedSet
			}
		}
		return children;
	}

	/**
	 * Runs the same duplicate-name and duplicate-alias checks as custom members, against the
	 * cube's global and report named sets, but makes no server lookup; a clash throws
	 * DUPLICATE_FOLDER.
	 */
	public void createCubeNamedSet(String parentId, NamedSet clientNamedSet) {
		clientNamedSet.setId(UUIDGenerator.generate());

		String cubeId = clientNamedSet.getCubeId();

		// 验证重名
		List<NamedSet> sameNameNamedSets = OlapDAOFactory
				.getNamedSetDAO().getGlobalByCubeIdAndName(cubeId,
						clientNamedSet.getName());

		sameNameNamedSets.addAll(OlapDAOFactory.getNamedSetDAO()
				.getReportByCubeIdAndName(cubeId, clientNamedSet.getName()));

		if (sameNameNamedSets.size() > 0) {
			throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(clientNamedSet.getName());
		}

		List<NamedSet> sameAliasNamedSets = OlapDAOFactory
				.getNamedSetDAO().getGlobalByCubeIdAndAlias(cubeId,
						clientNamedSet.getAlias());

		sameAliasNamedSets.addAll(OlapDAOFactory.getNamedSetDAO().getReportByCubeIdAndAlias(cubeId, clientNamedSet.getAlias()));

		if (sameAliasNamedSets.size() > 0) {
			throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(clientNamedSet.getAlias());
		}

		OlapDAOFactory.getNamedSetDAO().save(clientNamedSet);
		catalogTreeModule.createResourceNode(parentId, clientNamedSet, "NAMEDSET");

		String path = catalogTreeModule.getCatalogElementFullPath(clientNamedSet.getId());
		String logDetail = "全局命名集ID:" + clientNamedSet.getId() + "全局命名集名称:" + clientNamedSet.getName() + "全局命名集路径:" + path;

		OperationLog.getInstance().addOperationLog(OperationType.OLAP_NAMED_SET_CREATE, logDetail);

	}

	/**
	 * Updates alias, description and MDX definition; the new alias is not checked for duplicates.
	 */
	public void updateCubeNamedSet(NamedSet clientNamedSet) {
		NamedSet dbNamedSet = OlapDAOFactory.getNamedSetDAO()
				.load(clientNamedSet.getId());
		dbNamedSet.setAlias(clientNamedSet.getAlias());
		dbNamedSet.setDesc(clientNamedSet.getDesc());
		dbNamedSet.setMdxDefine(clientNamedSet.getMdxDefine());

		OlapDAOFactory.getNamedSetDAO().update(dbNamedSet);

		catalogTreeModule.updateCatalogElement(dbNamedSet.getId(), dbNamedSet
				.getAlias(), dbNamedSet.getDesc());

		String path = catalogTreeModule
				.getCatalogElementFullPath(clientNamedSet.getId());
		String logDetail = "全局命名集ID:" + clientNamedSet.getId() + "全局命名集名称:"
				+ clientNamedSet.getName() + "全局命名集路径:" + path;

		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_NAMED_SET_UPDATE, logDetail);

	}

	public NamedSet getCubeNamedSetById(String id) {
		return OlapDAOFactory.getNamedSetDAO().load(id);
	}

	/**
	 * Mirrors getCubeCustomMembers for the CUBENAMEDSETS folder and NAMEDSET nodes.
	 */
	public List<NamedSet> getCubeNamedSets(String cubeId) {
		ICatalogElement foldEle = catalogTreeModule.getChildElementByType(
				cubeId, "CUBENAMEDSETS");
		if (foldEle == null) {
			return new ArrayList<NamedSet>();
		}
		return getAllNamedSetsByFolderId(foldEle.getId());
	}

	private List<NamedSet> getAllNamedSetsByFolderId(String folderId) {
		List<NamedSet> children = new ArrayList<NamedSet>();
		for (ICatalogElement child : catalogTreeModule
				.getChildElements(folderId)) {
			if (StringUtil.equals(child.getType(), "CUBENAMEDSETS")) {
				children.addAll(getAllNamedSetsByFolderId(child.getId()));
			} else if (StringUtil.equals(child.getType(), "NAMEDSET")) {
				children.add(getCubeNamedSetById(child.getId()));
			}
		}
		return children;
	}

	/**
	 * Searches every hierarchy under the dimension node, recursing into HIERARCHIES display
	 * folders, and concatenates the unpaged results (from 0, size Integer.MAX_VALUE).
	 */
	@Override
	public List<Member> searchDimensionMembers(String dimensionId, Filter filter) {
		List<? extends ICatalogElement> hierarchies = catalogTreeModule
				.getAllChildren(dimensionId);

		List<Member> result = new ArrayList<Member>();

		for (ICatalogElement element : hierarchies) {
			if (element.getType().equals("HIERARCHY")) {
				result.addAll(searchHierarchyMembers(element.getId(), filter,
						0, Integer.MAX_VALUE));
			} else if (element.getType().equals("HIERARCHIES")) {
				result.addAll(searchDimensionMembers(element.getId(), filter));
			}
			
		}
		

		return result;
	}

	/**
	 * Applies the filter to all members of the hierarchy; getMembers then adds the purview filter
	 * and paging. The caller's filter object is changed, because its hierarchy is set to
	 * hierarchyId.
	 */
	@Override
	public List<Member> searchHierarchyMembers(String hierarchyId,
			Filter filter, int from, int size) {

		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		filter.setHierarchy(hierarchyId);

		try {
			XMLA_Model m = getXMLA_Model(cube);

			XMLA_Hierarchy hier = m.lookupHierByUName(hierarchy.getName());
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = (Exp) (util.createFunCall("AllMembers",
					new Object[] { hier }, QuaxUti.FUNTYPE_PROPERTY));

			FilterBO filterBO = new FilterBO(filter);

			Exp filterExp = filterBO.filterExpr(m, exp);
			return getMembers(m, hierarchy, filterExp, from,
					size);

		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	/**
	 * Works like searchHierarchyMembers, but the starting set is all members of one level.
	 */
	@Override
	public List<Member> searchLevelMembers(String hierarchyId,
			String levelName, Filter filter, int from, int size) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		filter.setHierarchy(hierarchyId);

		try {
			XMLA_Model m = getXMLA_Model(cube);

			XMLA_Level level = (XMLA_Level) m.lookupLevelByUName(levelName);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = (Exp) (util.createFunCall("AllMembers",
					new Object[] { level }, QuaxUti.FUNTYPE_PROPERTY));

			FilterBO filterBO = new FilterBO(filter);

			Exp filterExp = filterBO.filterExpr(m, exp);
			return getMembers(m, hierarchy, filterExp, from,
					size);

		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	/**
	 * Starts from a Descendants call on the member, which is fetched first with retrieveMember
	 * because the new model has not loaded it.
	 */
	@Override
	public List<Member> searchMemberChildren(String hierarchyId,
			String uniqueName, Filter filter, int from, int size) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		filter.setHierarchy(hierarchyId);

		try {
			XMLA_Model m = getXMLA_Model(cube);
			m.retrieveMember(uniqueName);

			XMLA_Member member = (XMLA_Member) m.lookupMemberByUName(uniqueName);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = (Exp) (util.createFunCall("Descendants",
					new Object[] { member }, QuaxUti.FUNTYPE_FUNCTION));

			FilterBO filterBO = new FilterBO(filter);

			Exp filterExp = filterBO.filterExpr(m, exp);
			return getMembers(m, hierarchy, filterExp, from, size);

		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	/**
	 * Each call builds and initialises a new model from the cube's stored connection settings. The
	 * initial query only selects from the cube so that initialize has valid MDX; callers then
	 * replace it with setUserMdx or setMdxQuery.
	 */
	private XMLA_Model getXMLA_Model(Cube cube) throws OlapException {
		ConnectionInfo connectionInfo = cube.getDataSource().toConnectionInfo();
		XMLA_Model m = new XMLA_Model();
		m.setDsId(cube.getDataSource().getId());
		m.setCatalog(connectionInfo.getCatalog());
		m.setDataSource(connectionInfo.getXmlDataSource());
		m.setUri(connectionInfo.getUrl());
		m.setUser(connectionInfo.getUserName());
		m.setPassword(connectionInfo.getPassword());
		m.setMdxQuery("select from [" + cube.getName() + "]");
		m.initialize();
		return m;
	}

	/**
	 * Wraps exp with the hierarchy's purview filter when one exists, pages it with SubSet(from,
	 * size) and maps the first axis into Members. Unlike getLevelMembers, captions always come
	 * from the server and stored member aliases are not applied.
	 */
	private List<Member> getMembers(XMLA_Model m, DimensionHierarchy hierarchy,
			Exp exp, int from, int size) {
		String cubeName = hierarchy.getDimension().getCube().getName();
		String mdx = null;
		try {
			HierarchyPurviewFilterBO purviewFilter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchy.getId());

			if (purviewFilter == null) {
				mdx = "select SubSet(" + exp.toMdx() + "," + from + "," + size
						+ ") on columns from [" + cubeName + "]";
			} else {
				Exp purviewFilterExp = purviewFilter.filterExpr(m, exp);

				mdx = "select SubSet(" + purviewFilterExp.toMdx() + "," + from
						+ "," + size + ")on columns from [" + cubeName + "]";

			}

			m.setUserMdx(mdx);

			Result modelResult = m.getResult();
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
					.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
					.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				// 取实时的别名
				member.setAlias(modelMember.getCaption());

				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}
	}

	/**
	 * Resolves the hierarchy by cube and name, throwing META_HIERARCHY_NOT_EXIST when none is
	 * found, then reuses getLevelInfoList.
	 */
	public List<LevelInfo> getLevelInfoListByCubeAndHierarchyName(String cubeId,
			String hierarchyName) {
		DimensionHierarchy hier = OlapDAOFactory.getDimensionHierarchyDAO()
				.getHierarchyByCubeIdAndName(cubeId, hierarchyName);
		if (hier == null) {
			throw new BOFException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
		}
		return getLevelInfoList(hier.getId());

	}

	@Override
	public LevelInfo getLevelInfoListByHierarchyIdAndMemberName(String hierId,
			String uniqueName) {
		DimensionHierarchy hier = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		return getLevelInfoListByCubeAndMemberName(hier.getDimension().getCube().getId(), uniqueName);
	}
	
	
	/**
	 * Asks the server for the member and returns its level's unique name and caption; each call
	 * opens a new model.
	 */
	public LevelInfo getLevelInfoListByCubeAndMemberName(String cubeId, String uniqueName){
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		try {
			XMLA_Model m = getXMLA_Model(cube);
			m.retrieveMember(uniqueName);

			XMLA_Member member = (XMLA_Member) m
					.lookupMemberByUName(uniqueName);
			LevelInfo level = new LevelInfo();
			XMLA_Level xmlaLevel = (XMLA_Level) member.getLevel();
			level.setName(xmlaLevel.getUniqueName());
			level.setAlias(xmlaLevel.getCaption());
			return level;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	/**
	 * Replaces a hierarchy's purview filters, and the first entry's type sets the mode for the
	 * whole list. COMMON keeps one SUBTREE filter per role and reuses the stored filter for that
	 * role; ADVANCED and MAPPING always create new filters. Every stored filter not reused is
	 * deleted at the end, so an empty list clears them all, and filterChange is signalled
	 * afterwards.
	 */
	public boolean createPurviewFilter(String hierId,
			List<PurviewFilterClientInfo> filterInfos) {

		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		Cube cube = hierarchy.getDimension().getCube();

		List<HierarchyPurviewFilter> oldFilters = OlapDAOFactory
				.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);

		List<HierarchyPurviewFilter> deletedFilters = new ArrayList<HierarchyPurviewFilter>(
				oldFilters);

		if (filterInfos.size() > 0) {
			if (StringUtil.equals(filterInfos.get(0).getType(), "COMMON")) {
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					boolean isExist = false;
					HierarchyPurviewFilter filter = null;

					for (Iterator<HierarchyPurviewFilter> it = deletedFilters
							.iterator(); it.hasNext();) {
						HierarchyPurviewFilter deletedFilter = it.next();
						if (StringUtil.equals(deletedFilter.getRoleId(),
								filterInfo.getRole().getId())) {
							filter = deletedFilter;
							isExist = true;
							it.remove();
							break;
						}
					}

					// Stored as a JSON array such as
					// [{"level":"[Region].[Country]","member":"[Region].[East]","alias":"East"}];
					// each member's level is fetched from the server, one model per member.
					JSONArray array = new JSONArray();

					for (Member member : filterInfo.getMembers()) {
						JSONObject obj = new JSONObject();
						String memberName = member.getName();
						
						LevelInfo levelInfo = getLevelInfoListByCubeAndMemberName(cube.getId(), memberName);
						obj.put("level", levelInfo.getName());
						obj.put("member", memberName);
						obj.put("alias", member.getAlias());
						array.put(obj);
					}

					if (!isExist) {
						filter = new HierarchyPurviewFilter();
						filter.setId(UUIDGenerator.generate());
						filter.setRoleId(filterInfo.getRole().getId());
						filter.setHierarchy(hierarchy);
						filter
								.setType(HierarchyPuviewFilterType.SUBTREE);
					}

					// The expression is rewritten for both new and reused filters; a reused filter
					// keeps its stored role and type.
					filter.setExpr(array.toString());

					if (isExist) {
						OlapDAOFactory.getHierarchyPurviewFilterDAO().update(
								filter);
					} else {
						OlapDAOFactory.getHierarchyPurviewFilterDAO().save(
								filter);
					}
				}
			} else if (StringUtil.equals(filterInfos.get(0).getType(),
					"ADVANCED")) {
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
					filter.setId(UUIDGenerator.generate());
					filter.setHierarchy(hierarchy);
					filter
							.setType(HierarchyPuviewFilterType.EXPR);

					// ADVANCED filters are stored as JSON with excludeRoles (role ids), rootMDX
					// and filterMDX, and no role id is set on them.
					JSONObject obj = new JSONObject();
					JSONArray array = new JSONArray();

					if (filterInfo.getRoles() != null) {
						for (IRole role : filterInfo.getRoles()) {
							array.put(role.getId());
						}
					}
					obj.put("excludeRoles", array);
					obj.put("rootMDX", filterInfo.getRootMdx());
					obj.put("filterMDX", filterInfo.getFilterMdx());

					filter.setExpr(obj.toString());
					OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);
				}
			} else if (StringUtil.equals(filterInfos.get(0).getType(), "MAPPING")) {
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
					filter.setId(UUIDGenerator.generate());
					filter.setHierarchy(hierarchy);
					filter.setType(HierarchyPuviewFilterType.MAPPING);

					// MAPPING filters store the member, group, user and member property names, and
					// the excluded role ids.
					JSONObject obj = new JSONObject();
					obj.put("member", filterInfo.getMember());
					obj.put("group", filterInfo.getGroup());
					obj.put("userPropName", filterInfo.getUserPropName());
					obj.put("memberPropName", filterInfo.getMemberPropName());

					JSONArray array = new JSONArray();
					if (filterInfo.getRoles() != null) {
						for (IRole role : filterInfo.getRoles()) {
							array.put(role.getId());
						}
					}
					obj.put("excludeRoles", array);

					filter.setExpr(obj.toString());
					OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);
				}

			}
		}

		// The leftovers include every old filter when the mode is ADVANCED or MAPPING, since only
		// COMMON reuses stored filters.
		for (HierarchyPurviewFilter deletedFilter : deletedFilters) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().delete(deletedFilter);
		}

		HierarchyPurviewFilterBO.filterChange(hierId);

		return true;
	}

	/**
	 * Inverse of createPurviewFilter: SUBTREE becomes COMMON with its members, EXPR becomes
	 * ADVANCED and MAPPING stays MAPPING; filters of other types are left out. Roles are resolved
	 * through userManagerModule.
	 */
	public List<PurviewFilterClientInfo> getFilterInfo(String hierId) {
		List<PurviewFilterClientInfo> filterInfos = new ArrayList<PurviewFilterClientInfo>();
		List<HierarchyPurviewFilter> filters = OlapDAOFactory
				.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		for (HierarchyPurviewFilter filter : filters) {
			if (filter.getType() == HierarchyPuviewFilterType.SUBTREE) {
				JSONArray jarray = JSONArray.fromString(filter.getExpr());
				List<Member> members = new ArrayList<Member>();
				int len = jarray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jobj = jarray.getJSONObject(i);
					Member member = new Member();
					String memberName = jobj.getString("member");
					member.setName(memberName);
					member.setAlias(jobj.getString("alias"));
					members.add(member);
				}

				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();

				if (!StringUtil.isNullOrEmpty(filter.getRoleId()))
					filterInfo.setRole(userManagerModule.getRoleById(filter
							.getRoleId()));
				filterInfo.setType("COMMON");
				filterInfo.setMembers(members);
				filterInfos.add(filterInfo);

			} else if (filter.getType() == HierarchyPuviewFilterType.EXPR) {
				JSONObject jobj = JSONObject.fromString(filter.getExpr());
				JSONArray jarray = jobj.getJSONArray("excludeRoles");
				List<IRole> roles = new ArrayList<IRole>();
				int len = jarray.length();
				for (int i = 0; i < len; i++) {
					roles.add(userManagerModule.getRoleById(jarray.getString(i)));
				}
				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();
				if (!StringUtil.isNullOrEmpty(filter.getRoleId()))
					filterInfo.setRole(userManagerModule.getRoleById(filter
							.getRoleId()));
				filterInfo.setType("ADVANCED");
				filterInfo.setRoles(roles);
				filterInfo.setRootMdx(jobj.getString("rootMDX"));
				filterInfo.setFilterMdx(jobj.getString("filterMDX"));
				filterInfos.add(filterInfo);
			} else if (filter.getType() == HierarchyPuviewFilterType.MAPPING) {
				JSONObject jobj = JSONObject.fromString(filter.getExpr());
				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();
				filterInfo.setType("MAPPING");
				filterInfo.setMember(jobj.getString("member"));
				filterInfo.setGroup(jobj.getString("group"));

				// These keys are optional when reading, so MAPPING rows stored without them still
				// load.
				if (jobj.has("memberPropName")) {
					filterInfo.setMemberPropName(jobj
							.getString("memberPropName"));
				}
				if (jobj.has("userPropName")) {
					filterInfo.setUserPropName(jobj.getString("userPropName"));
				}
				if (jobj.has("excludeRoles")) {
					JSONArray jarray = jobj.getJSONArray("excludeRoles");
					List<IRole> roles = new ArrayList<IRole>();
					int len = jarray.length();
					for (int i = 0; i < len; i++) {
						roles.add(userManagerModule.getRoleById(jarray
								.getString(i)));
					}
					filterInfo.setRoles(roles);
				}

				filterInfos.add(filterInfo);
			}

		}
		return filterInfos;
	}

	/**
	 * Walks the tree under dimId, searching every non-HIERARCHY child, such as a display folder,
	 * recursively; a hierarchy is listed when it has at least one stored filter.
	 */
	public List<String> getHasFilterHierarchyIds(String dimId) {
		List<? extends ICatalogElement> children = catalogTreeModule
				.getChildElements(dimId);

		List<String> hierIds = new ArrayList<String>();

		for (ICatalogElement child : children) {
			if (StringUtil.equals(child.getType(), "HIERARCHY")) {
				List filters = getHierarchyPurviewFilters(child.getId());
				if (filters == null || filters.size() == 0) {
					continue;
				} else {
					hierIds.add(child.getId());
				}
			} else {
				hierIds.addAll(getHasFilterHierarchyIds(child.getId()));
			}
		}

		return hierIds;
	}

	/**
	 * Deletes every stored filter of the hierarchy, then signals filterChange.
	 */
	public boolean clearFiltersByHierarchyId(String hierId) {
		List<HierarchyPurviewFilter> filters = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		for (HierarchyPurviewFilter filter : filters) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().delete(filter);
		}
		HierarchyPurviewFilterBO.filterChange(hierId);
		return true;
	}

	/**
	 * Returns the top members a user may browse. Without a purview filter, for admins, or when no
	 * filter item matches, the result is plain getLevelMembers. Otherwise SUBTREE items contribute
	 * their member names, and the first EXPR or MAPPING item reached replaces them with its own
	 * MDX; if that item is excluded, the result again falls back to getLevelMembers.
	 */
	public List<Member> getHierarchyRootMembers(String hierarchyId,
			String levelName, int from, int count) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		String mdx = null;
		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			if (filter == null) {
				return getLevelMembers(hierarchyId, levelName, from, count);
			} else {
				Map<String, HierarchyPurviewFilterBO.FilterItem> items = filter
						.getMatchedFilterItemsMap();

				if (userManagerModule.isCurrentUserAdmin() || items == null) {
					return getLevelMembers(hierarchyId, levelName, from, count);
				}
				Map<String, String> memberCaptionMap = new HashMap<String, String>();
				for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
						.getId())) {
					String uniqueName = memberSetting.getName();
					String caption = memberSetting.getAlias();
					memberCaptionMap.put(uniqueName, caption);
				}

				// A set, so a member granted by several items appears once; its iteration order
				// decides the column order.
				Set<String> members = new HashSet<String>();

				// The iteration order of the matched-items map decides which EXPR or MAPPING item
				// wins; once mdx is set, the collected SUBTREE members are not used.
				for (HierarchyPurviewFilterBO.FilterItem item : items.values()) {
					if (item.getType() == HierarchyPuviewFilterType.SUBTREE) {
						members.addAll(item.getMembers());
					} else if (item.getType() == HierarchyPuviewFilterType.EXPR) {
						if (filter.isExcludeItem(item)) {
							return getLevelMembers(hierarchyId, levelName,
									from, count);
						} else {
							// The root MDX is expanded through OlapQueryBO.parseMDXDefine before
							// being wrapped in braces below.
							mdx = new OlapQueryBO().parseMDXDefine(item
									.getRootMDX());
						}
						break;
					} else if (item.getType() == HierarchyPuviewFilterType.MAPPING) {
						if (filter.isExcludeItem(item)) {
							return getLevelMembers(hierarchyId, levelName,
									from, count);
						}

						// For MAPPING, the paging values go to getMappingExpr, because the braces
						// wrapper below adds no SubSet.
						mdx = filter.getMappingExpr(item, m, from, count);
						break;
					} else {
						// Any other filter type is rejected with OLAP_QUERY_PURVIEW_ERROR naming
						// the type.
						throw new BOFException(
								OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR)
								.setDetail("Unsupport type:"
										+ item.getType().name());
					}
				}
				if (mdx == null) {
					// SUBTREE items that listed no members give an empty result without a query.
					if (members.size() == 0)
						return new ArrayList<Member>();

					// Members [Region].[East] and [Region].[West], from 0, count 20 and cube Sales
					// give select Subset({[Region].[East],[Region].[West]},0,20) on columns from
					// [Sales]; setLength cuts the trailing comma.
					StringBuilder buff = new StringBuilder();
					buff.append("select Subset({");
					for (String name : members) {
						buff.append(name).append(',');
					}
					buff.setLength(buff.length() - 1);
					buff.append("},").append(from).append(',')
							.append(count).append(") on columns from [");

					buff.append(cube.getName()).append(']');
					mdx = buff.toString();
				} else {
					// EXPR and MAPPING results are wrapped as select {...} on columns with no
					// paging added here.
					mdx = "select {" + mdx + "} on columns from [" + cube.getName() + "]";
				}

				// This path sets the main query and re-initialises the model instead of using
				// setUserMdx.
				m.setMdxQuery(mdx);
				m.initialize();
				Result modelResult = m.getResult();
				if (modelResult.getAxes().length == 0) {
					throw new BOFException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Axes length is zero.");
				}

				Axis axis = modelResult.getAxes()[0];
				if (axis.getPositions() == null) {
					throw new BOFException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position is null.");
				}

				List<Member> result = new ArrayList<Member>();

				for (Position item : axis.getPositions()) {
					com.tonbeller.jpivot.olap.model.Member[] modelMembers = item.getMembers();
					if (modelMembers.length != 1) {
						throw new BOFException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
								.setDetail("Position members length is "
										+ modelMembers.length);
					}

					XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
					Member member = new Member();
					result.add(member);
					member.setName(modelMember.getUniqueName());

					String alias = memberCaptionMap.get(modelMember
							.getUniqueName());
					if (StringUtil.isNullOrEmpty(alias)) {
						member.setAlias(modelMember.getCaption());
					} else {
						member.setAlias(alias);
					}

					member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
				}
				return result;
			}

		} catch (OlapException ex) {
			// The failing MDX is logged before the error is wrapped.
			if (mdx != null) {
				log.error(mdx);
			}
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}
	}

	public CubeFormatter getCubeFormatter(String cubeId) {
		return OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(
				cubeId);
	}

	public void clearCubeFormatter(String cubeId) {

		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO()
				.getCubeFormatterByCubeId(cubeId);

		if (targetFormater != null) {
			OlapDAOFactory.getCubeFormatterDAO().delete(targetFormater);
		}
	}

	/**
	 * formatter.getCube() holds the cube id. A stored formatter for that cube is reused with its
	 * member list cleared; otherwise a new one with a generated id is created. Entries missing a
	 * data type or format type are dropped, and the rest are copied before createXmlAndSave
	 * persists the formatter.
	 */
	public void setCubeFormatter(CubeFormatter formatter) {

		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO()
				.getCubeFormatterByCubeId(formatter.getCube());

		if (targetFormater != null) {
			targetFormater.getMemberFormatters().clear();
		} else {
			targetFormater = new CubeFormatter();
			targetFormater.setId(UUIDGenerator.generate());
			targetFormater.setCube(formatter.getCube());
		}
		targetFormater.setHierarchy(formatter.getHierarchy());

		for (MemberFormatter mFormatter : formatter.getMemberFormatters()) {
			if (mFormatter.getDataType() == null
					|| "".equals(mFormatter.getDataType())
					|| mFormatter.getFormatType() == null
					|| "".equals(mFormatter.getFormatType())) {
				continue;
			}
			MemberFormatter nFormatter = new MemberFormatter();
			nFormatter.setMemberName(mFormatter.getMemberName());
			nFormatter.setDataType(mFormatter.getDataType());
			nFormatter.setFormatType(mFormatter.getFormatType());
			targetFormater.getMemberFormatters().add(nFormatter);
		}

		OlapDAOFactory.getCubeFormatterDAO().createXmlAndSave(targetFormater);
	}

	/**
	 * Returns the id of the cube that owns a node. A CUBE node is its own answer, custom-member
	 * and named-set nodes or folders walk up their parents to the nearest CUBE, and any other type
	 * or an unknown id gives null.
	 */
	public String getCubeIdByTreeId(String nodeId) {
		ICatalogElement node = catalogTreeModule.getCatalogElementById(nodeId);
		if (node == null)
			return null;
		if (StringUtil.equals(node.getType(), "CUBE"))
			return node.getId();

		if (StringUtil.equals(node.getType(), "CUBECUSTOMMEMBERS")
				|| StringUtil.equals(node.getType(), "CUSTOMMEMBER")
				|| StringUtil.equals(node.getType(), "CUBENAMEDSETS")
				|| StringUtil.equals(node.getType(), "NAMEDSET")) {
			while (node != null && !StringUtil.equals(node.getType(), "CUBE")) {
				node = catalogTreeModule.getParentCatalogElement(node.getId());
			}
			return node == null ? null : node.getId();
		}

		return null;
	}

	/**
	 * Reads member property values for the member expressions in expList. Each
	 * MemberPropertySetting becomes a calculated column member, the members form the rows, and the
	 * cells are folded into a map from member unique name to property name to value. Every setting
	 * is read against the hierarchy of the first one.
	 */
	public Map<String, Map<String, String>> getMemberProp(List<String> expList,
			List<MemberPropertySetting> settings, List<Formula> boFormulas) {
		Map<String, Map<String, String>> memPropsMap = new HashMap<String, Map<String, String>>();

		if (settings == null || settings.size() == 0)
			return memPropsMap;

		String hierarchyId = settings.get(0).getHierId();

		DimensionHierarchy hier = this.getHierarchyById(hierarchyId);
		// Chooses the hierarchy that hosts the calculated members: the measures dimension's
		// default hierarchy, otherwise its first hierarchy, falling back to [Measures].
		String defaultUsedHierName = "[Measures]";
		for (Dimension tempDim : hier.getDimension().getCube().getDims()) {
			if (tempDim.getDimType() == DimensionType.MEASURES) {
				if (tempDim.getDefaultHierarchy() != null) {
					defaultUsedHierName = tempDim.getDefaultHierarchy()
							.getName();
					continue;
				}
				if (tempDim.getHierarchies().size() > 0) {
					defaultUsedHierName = tempDim.getHierarchies().get(0)
							.getName();
				}
			}
		}
		// MDX does not allow one hierarchy on both axes. So when the rows come from the measures
		// dimension, the calculated members move to the first hierarchy, across all dimensions,
		// whose name is not [Measures], ignoring case.
		if (hier.getDimension().getDimType() == DimensionType.MEASURES) {
			List<Dimension> dims = hier.getDimension().getCube().getDims();
			for (Dimension tempDim : dims) {
				for (DimensionHierarchy tempHier : tempDim.getHierarchies()) {
					if (!StringUtil
							.equals("[Measures]".toUpperCase(), tempHier
									.getName().toUpperCase())) {
						defaultUsedHierName = tempHier.getName();
						break;
					}
				}
				if (!StringUtil.equals("[Measures]".toUpperCase(),
						defaultUsedHierName.toUpperCase())) {
					break;
				}
			}

		}

		Cube cube = hier.getDimension().getCube();
		try {
			XMLA_Model m = getXMLA_Model(cube);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Object[] rowExps = new Object[expList.size()];
			for (int i = 0; i < expList.size(); i++) {
				rowExps[i] = Literal.createString(expList.get(i));
			}

			// The rows are the brace set of the given expressions, narrowed by the hierarchy's
			// purview filter when it has one.
			Exp rowExp = (Exp) (util.createFunCall("{}", rowExps,
					QuaxUti.FUNTYPE_BRACES));

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			if (filter != null) {
				rowExp = filter.filterExpr(m, rowExp);
			}

			Object[] colExps = new Object[settings.size()];
			List<Formula> formulas = new ArrayList<Formula>();
			// The caller's formulas come first in the WITH clause, so the row expressions may
			// refer to them.
			formulas.addAll(boFormulas);

			for (int i = 0; i < settings.size(); i++) {
				MemberPropertySetting setting = settings.get(i);
				// For setting index 0 on hierarchy [Product] with property Color, the member is
				// <host>.[Bof_Member_Prop_0]. Its formula is
				// IIF(IsError([Product].CurrentMember.Properties("Color")), "", that same
				// property), so a member without the property yields an empty string.
				String memberName = defaultUsedHierName + ".[Bof_Member_Prop_"
						+ i + "]";
				String memberProp = hier.getName()
						+ ".CurrentMember.Properties(\"" + setting.getPropName()
						+ "\")";
				String define = "'IIF( IsError(" + memberProp + ")"
						+ ", \"\", " + memberProp + ")" + "'";// 取属性出错时返回字符空串

				// For Mondrian sources the property's DATA_TYPE is checked, and when it is not the
				// string 130 the IIF wrapper is dropped in favour of the bare property expression.
				// Any failure during this check is ignored and the IIF form is kept.
				if (cube.getDataSource().getType() == OlapDataSourceType.MONDRIAN) {
					try {
						ConnectionInfo connectionInfo = cube.getDataSource()
								.toConnectionInfo();
						XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
								connectionInfo.getUserName(), connectionInfo
										.getPassword(), connectionInfo
										.getXmlDataSource(), true);
						soap.setDsId(cube.getDataSource().getId());
						List<OlapItem> items = soap.discoverProp(connectionInfo
								.getCatalog(), cube.getName(), hier
								.getDimension().getName(), hier.getName(),
								setting.getLevelName());

						for (OlapItem item : items) {
							if (StringUtil.equals(item.getName(), setting
									.getPropName())) {
								if (!StringUtil.equals(
										item.getProperties().get(
												"DATA_TYPE"), "130")) {
									define = "'" + memberProp + "'";
								}
								break;
							}
						}
					} catch (Exception e) {
					}
				}

				ExpParser expParser = new ExpParser();
				Formula formula = expParser.parseCustomMember(memberName,
						define);
				formulas.add(formula);
				colExps[i] = Literal.createString(memberName);

			}

			Exp colExp = (Exp) (util.createFunCall("{}", colExps,
					QuaxUti.FUNTYPE_BRACES));

			StringBuffer sb = new StringBuffer();
			sb.append("with ");
			for (Formula formula : formulas) {
				sb.append(formula.toMdx() + " ");
			}

			sb.append("select ");
			sb.append(colExp.toMdx()).append(" on columns, ");
			sb.append(rowExp.toMdx()).append(" on rows from [");
			sb.append(cube.getName()).append("]");

			m.setUserMdx(sb.toString());
			Result modelResult = m.getResult();
			// Axis 1 holds the row members. Cells are read row by row, so with 2 settings the cell
			// for row 1, setting 0 is index 2. A null cell value leaves that property out of the
			// member's map.
			Axis axis = modelResult.getAxes()[1];
			int index = 0;
			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Map<String, String> propMap = new HashMap<String, String>();
				memPropsMap.put(modelMember.getUniqueName(), propMap);

				for (MemberPropertySetting setting : settings) {
					Cell jpivotCell = (Cell) modelResult.getCells().get(index++);
					if (jpivotCell.getValue() != null)
						propMap.put(setting.getPropName(), jpivotCell
								.getValue().toString());
				}

			}
			return memPropsMap;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR,
					ex);
		}

	}

	public MemberSetting getMemberSettingByCubeIdAndName(String cubeId,
			String name) {
		return OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName(cubeId,
				name);
	}

	public List<MemberSetting> getMemberSettingByCubeId(String cubeId) {
		return OlapDAOFactory.getMemberSettingDAO().getByCubeId(cubeId);
	}

	/**
	 * Inserts or updates the alias stored for one member of a cube, matched by cube id and member
	 * name, then clears the OLAP_MODEL_RESULT cache so results built with the old alias are
	 * dropped.
	 */
	public void updateMemberSetting(MemberSetting setting) {
		MemberSetting dbSetting = getMemberSettingByCubeIdAndName(setting
				.getCubeId(), setting.getName());
		if (dbSetting == null) {
			setting.setId(UUIDGenerator.generate());
			OlapDAOFactory.getMemberSettingDAO().save(setting);
		} else {
			dbSetting.setAlias(setting.getAlias());
			OlapDAOFactory.getMemberSettingDAO().update(dbSetting);
		}

		CacheBuilderFactory.createCacheBuilder().clearCacheByName(
				"OLAP_MODEL_RESULT");
	}

	/**
	 * Deletes every member setting of the cube and clears the OLAP_MODEL_RESULT cache.
	 */
	public void clearCubeMemberSetting(String cubeId) {
		
		OlapDAOFactory.getMemberSettingDAO().deleteByCubeID(cubeId);
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
	}
	
	
	/**
	 * Deletes one member's stored alias and returns the server's own caption for it. When the
	 * query yields no positions the member name itself is returned; when it yields several, the
	 * last caption wins.
	 */
	public String clearCubeMemberSettingByCubeAndName(String cubeId, String name){
		OlapDAOFactory.getMemberSettingDAO().deleteByCubeID(cubeId, name);
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
		
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		String mdx = null;
		String memberDefaultAlias = name;
		try {
			XMLA_Model m = getXMLA_Model(cube);
			mdx = "select {" + name + "} on columns from [" + cube.getName()
					+ "]";
			m.setMdxQuery(mdx);
			m.initialize();
			Result modelResult = m.getResult();
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				memberDefaultAlias = modelMember.getCaption();
			}
			return memberDefaultAlias;
		} catch (OlapException ex) {
			if (mdx != null) {
				log.error(mdx);
			}

			throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}
	}
	
	/**
	 * When an existing data source is edited the client may omit the password; it is then taken
	 * from the stored record before the data sources are listed.
	 */
	@Override
	public List<String> getDataSourceListByDatasource(OlapDataSource olapDataSource){
		ConnectionInfo connectionInfo = olapDataSource.toConnectionInfo();
		if (connectionInfo.getPassword() == null
				&& !StringUtil.isNullOrEmpty(olapDataSource.getId())) {
			OlapDataSource dbDs = OlapDAOFactory
					.getOlapDataSourceDAO().load(olapDataSource.getId());
			connectionInfo.setPassword(dbDs.getPassword());
		}
		return getDataSourceList(connectionInfo);
	}
	
	
	/**
	 * Works like getChildren without purview filtering: the MDX is always the plain SubSet over
	 * memberName.children, and stored aliases still replace captions.
	 */
	public List<Member> getChildrenWithoutPurview(String hierarchyId, String memberName,
			int from, int to) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		Map<String, String> memberCaptionMap = new HashMap<String, String>();
		for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
				.getId())) {
			String uniqueName = memberSetting.getName();
			String caption = memberSetting.getAlias();
			memberCaptionMap.put(uniqueName, caption);
		}

		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO.getHierarchyPurviewFilterBO(hierarchyId);
			String mdx = null;
			
				mdx = "select SubSet(" + memberName + ".children," + from + ","
						+ to + ") on columns from [" + cube.getName() + "]";
			

			m.setUserMdx(mdx);
			Result modelResult = m.getResult();
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				String alias = memberCaptionMap.get(modelMember.getUniqueName());
				if (StringUtil.isNullOrEmpty(alias)) {
					member.setAlias(modelMember.getCaption());
				} else {
					member.setAlias(alias);
				}

				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(
					OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR, ex);
		}

	}
	
	/**
	 * Works like getLevelMembers without purview filtering: the MDX is always the plain SubSet
	 * over levelName.allmembers, and stored aliases still replace captions.
	 */
	public List<Member> getLevelMembersWithoutPurview(String hierarchyId,
			String levelName, int from, int to) {
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);

		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();

		Map<String, String> memberCaptionMap = new HashMap<String, String>();
		for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
				.getId())) {
			String uniqueName = memberSetting.getName();
			String caption = memberSetting.getAlias();
			memberCaptionMap.put(uniqueName, caption);
		}

		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO.getHierarchyPurviewFilterBO(hierarchyId);
			String mdx = null;

			mdx = "select Subset(" + levelName + ".allmembers, " + from + ","
					+ to + ") on columns from [" + cube.getName() + "]";

			m.setUserMdx(mdx);
			Result modelResult = m.getResult();
			if (modelResult.getAxes().length == 0) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}

			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new BOFException(
						OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();

			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new BOFException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				String alias = memberCaptionMap.get(modelMember.getUniqueName());
				if (StringUtil.isNullOrEmpty(alias)) {
					member.setAlias(modelMember.getCaption());
				} else {
					member.setAlias(alias);
				}

				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFFL));
			}
			return result;
		} catch (OlapException ex) {
			throw new BOFException(
					OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}

	}
}
