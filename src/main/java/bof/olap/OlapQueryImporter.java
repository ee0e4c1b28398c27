/*
 * Imports exported OLAP resources (data sources with their cubes and cube metadata, parameters,
 * reports and warning styles) from XML elements into DAO storage and the catalog tree.
 * importResource dispatches on the item type. Each import method loads the entity by id, creates
 * it if absent, copies XML attributes and child text into it, then either updates the record and
 * its catalog node or saves it and creates a node under a parent. Nested XML is walked top-down:
 * data source to cubes, cube to dimensions, formatters, member settings, custom members and named
 * sets, dimension to hierarchy folders and hierarchies, hierarchy to purview filters, and report
 * to custom members, named sets, macros and charts. Every top-level import ends by setting the
 * audit status when resource auditing is switched on.
 */
package bof.olap;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.Importer;
import bof.catalogtree.ResourceStatus;
import bof.chart.IChartService;
import bof.chart.repository.Chart;
import bof.macro.IMacroService;
import bof.olap.meta.Cube;
import bof.olap.meta.CubeFormatter;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Dimension;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.HierarchyPurviewFilter;
import bof.olap.meta.MemberSetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapDataSource;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OlapQueryChart;
import bof.olap.meta.WarningStyle;
import bof.olap.util.CustomMemberType;
import bof.olap.util.DimensionType;
import bof.olap.util.HierarchyPuviewFilterType;
import bof.olap.util.NamedSetType;
import bof.olap.util.OlapDataSourceType;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.config.ConfigService;
import com.galtanor.config.ResAuditBO;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;
import com.galtanor.util.SysParams;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OlapQueryImporter extends Importer {
	private static final Logger log = Logger.getLogger(OlapQueryImporter.class);
	/**
	 * The four type strings accepted for import; importResource branches on the same strings, so a
	 * new type has to be added both here and there.
	 */
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList("OLAP_DATASOURCE",
			"OLAP_PARAM", "OLAP_REPORT",
			"OLAP_WARNING_STYLE"));

	protected OlapQueryImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	/**
	 * Matches the item type exactly against acceptableTypes; any other string, including a
	 * different letter case, is rejected.
	 */
	public boolean accept(ImportResourceItem item) {
		return acceptableTypes.contains(item.getType());
	}

	public void importByType(String type, Object[] params) {
	}

	/**
	 * A type that passed accept always reaches one of the four branches; any other type is only
	 * logged as a warning, with no exception and nothing stored.
	 */
	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		String type = item.getType();
		if (StringUtil.equals("OLAP_PARAM", type)) {
			importParam(item, parent);
		} else if (StringUtil.equals("OLAP_DATASOURCE", type)) {
			importDataSource(item, parent);
		} else if (StringUtil.equals("OLAP_REPORT", type)) {
			importOlapReport(item, parent);
		} else if (StringUtil.equals("OLAP_WARNING_STYLE", type)) {
			importWarningStyle(item, parent);
		} else {
			log.warn("Unknown type:" + type);
		}
	}

	/**
	 * Upserts a warning style keyed on the item id and keeps its catalog node in step with the
	 * stored record.
	 */
	private void importWarningStyle(ImportResourceItem importResourceItem, ICatalogElement parent) {
		WarningStyle warningStyle = OlapDAOFactory.getWarningStyleDAO().load(importResourceItem.getId());
		// The flag is captured before the null case is replaced by a new object, so the branch
		// below still knows whether to update or to save.
		boolean existed = warningStyle != null;
		if (warningStyle == null) {
			warningStyle = new WarningStyle();
			warningStyle.setId(importResourceItem.getId());
		}

		Element e = importResourceItem.getElement();
		warningStyle.setName(importResourceItem.getName());
		warningStyle.setAlias(importResourceItem.getAlias());
		warningStyle.setDesc(e.getAttribute("desc"));
		warningStyle.setType(e.getAttribute("type"));
		// The number attribute must hold an integer, or parseInt throws NumberFormatException
		// before anything is written.
		warningStyle.setNumber(Integer.parseInt(e.getAttribute("number")));
		warningStyle.setFontColor(e.getAttribute("fontColor"));
		warningStyle.setBackgroundColor(e.getAttribute("backgroundColor"));
		warningStyle.setImageURL(e.getAttribute("imageURL"));
		if (existed) {
			OlapDAOFactory.getWarningStyleDAO().update(warningStyle);
			// Only alias and description are pushed to an existing catalog node; the order
			// attribute is read only when a node is created, so re-importing never moves a node.
			catalogTreeModule.updateCatalogElement(warningStyle.getId(), warningStyle.getAlias(),
					warningStyle.getDesc());
		} else {
			OlapDAOFactory.getWarningStyleDAO().save(warningStyle);
			// A new node goes under the given parent, and the order attribute must parse as an
			// integer.
			catalogTreeModule.createResourceNode(parent.getId(), warningStyle, "OLAP_WARNING_STYLE",
					Integer.parseInt(e.getAttribute("order")));
		}
		// The custom image is applied in both branches, after the node is sure to exist.
		catalogTreeModule.updateCatalogElementImage(importResourceItem.getId(), importResourceItem.getCustomImage());

		updateResourceAuditStatus(warningStyle.getId());

	}

	/**
	 * 转入多维报表
	 * 
	 * @param item
	 * @param parent
	 */
	private void importOlapReport(ImportResourceItem item, ICatalogElement parent) {
		// Same upsert pattern as the other top-level imports, keyed on the item id.
		OlapQuery olapQuery = OlapDAOFactory.getOlapQueryDAO().load(item.getId());
		boolean toupdate = olapQuery != null;
		if (olapQuery == null) {
			olapQuery = new OlapQuery();
			olapQuery.setId(item.getId());
		}
		Element e = item.getElement();
		olapQuery.setName(item.getName());
		olapQuery.setAlias(item.getAlias());
		olapQuery.setDesc(e.getAttribute("desc"));
		olapQuery.setCubeId(e.getAttribute("cubeId"));

		// The content and define children are optional; a missing child stores null instead of
		// failing.
		Element c = XmlUtility.getChildElementByTagName(e, "content");
		olapQuery.setContent(c == null ? null : XmlUtility.getTextContent(c));
		c = XmlUtility.getChildElementByTagName(e, "define");
		olapQuery.setDefine(c == null ? null : XmlUtility.getTextContent(c));
		if (toupdate) {
			OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
			catalogTreeModule.updateCatalogElement(olapQuery.getId(), olapQuery.getAlias(), olapQuery.getDesc());
		} else {
			OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
			catalogTreeModule.createResourceNode(parent.getId(), olapQuery, "OLAP_REPORT",
					Integer.parseInt(e.getAttribute("order")));
		}

		// Children are handled only after the report is saved. Custom members and named sets get a
		// null cube, so they are stored without catalog nodes, while charts are linked to this
		// report's id.
		NodeList nodeList = e.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elem = (Element) nodeList.item(i);
			if (elem.getTagName().equals("CUSTOMMEMBER")) {
				importCustomMember(elem, null);
			} else if (elem.getTagName().equals("NAMEDSET")) {
				importNamedSet(elem, null);
			} else if (elem.getTagName().equals("macro")) {
				importMacro(elem, olapQuery);
			} else if (elem.getTagName().equals("Chart")) {
				importChart(elem, olapQuery);
			}
		}
		catalogTreeModule.updateCatalogElementImage(item.getId(), item.getCustomImage());

		updateResourceAuditStatus(olapQuery.getId());

	}

	/**
	 * Charts are kept by the chart service, looked up by the element's id attribute.
	 */
	private void importChart(Element elem, OlapQuery olapQuery) {
		String chartId = elem.getAttribute("id");
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		Chart chart = chartService.getChart(chartId);
		boolean chartExist = chart != null;
		if (chart == null) {
			chart = new Chart();
			chart.setId(chartId);
		}
		chart.setType(elem.getAttribute("type"));
		Element c = XmlUtility.getChildElementByTagName(elem, "content");
		chart.setContent(c == null ? null : XmlUtility.getTextContent(c));
		c = XmlUtility.getChildElementByTagName(elem, "externaContent");
		chart.setExternaContent(c == null ? null : XmlUtility.getTextContent(c));
		// An existing chart is only updated. The link row to the report is created just for new
		// charts, so importing the same report twice does not add a second link.
		if (chartExist) {
			chartService.updateChart(chart);
		} else {
			// For a new chart, the link row is saved before the chart itself.
			OlapQueryChart olapQueryChart = new OlapQueryChart();
			olapQueryChart.setChartId(chartId);
			olapQueryChart.setOlapQueryId(olapQuery.getId());
			OlapDAOFactory.getOlapQueryChartDAO().save(olapQueryChart);
			chartService.saveChart(chart);
		}
	}

	/**
	 * A null element returns at once. The modules and guides children are each optional, and their
	 * child elements go to the macro service in document order.
	 */
	private void importMacro(Element elem, OlapQuery olapQuery) {
		if (elem == null)
			return;
		Element modules = XmlUtility.getChildElementByTagName(elem, "modules");
		Element guides = XmlUtility.getChildElementByTagName(elem, "guides");
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();
		if (modules != null) {
			NodeList nodeList = modules.getChildNodes();
			for (int k = 0; k < nodeList.getLength(); k++) {
				Element module = (Element) nodeList.item(k);
				macroService.importMacroModule(module);
			}
		}
		if (guides != null) {
			NodeList nodeList = guides.getChildNodes();
			for (int k = 0; k < nodeList.getLength(); k++) {
				Element guide = (Element) nodeList.item(k);
				macroService.importMacroGuide(guide);
			}
		}
	}

	/**
	 * Upserts a data source keyed on the item id, then imports the cubes nested inside it.
	 */
	private void importDataSource(ImportResourceItem item, ICatalogElement parent) {
		OlapDataSource dataSource = OlapDAOFactory.getOlapDataSourceDAO().load(item.getId());
		boolean toupdate = dataSource != null;
		if (dataSource == null) {
			dataSource = new OlapDataSource();
			dataSource.setId(item.getId());
		}
		Element e = item.getElement();
		dataSource.setName(item.getName());
		dataSource.setAlias(item.getAlias());
		dataSource.setDesc(e.getAttribute("desc"));
		// The hasAttribute checks store null for absent optional attributes, so an update can
		// clear a value that the exported element leaves out.
		dataSource.setUrl(e.hasAttribute("url") ? e.getAttribute("url") : null);
		dataSource.setCatalog(e.hasAttribute("catalog") ? e.getAttribute("catalog") : null);
		dataSource.setXmlDataSource(e.hasAttribute("xmlDataSource") ? e.getAttribute("xmlDataSource") : null);
		dataSource.setUserName(e.hasAttribute("userName") ? e.getAttribute("userName") : null);
		dataSource.setPassword(e.hasAttribute("password") ? e.getAttribute("password") : null);
		// When present, type must name an OlapDataSourceType constant, or valueOf throws
		// IllegalArgumentException.
		dataSource.setType(e.hasAttribute("type") ? OlapDataSourceType.valueOf(e.getAttribute("type")) : null);
		if (toupdate) {
			OlapDAOFactory.getOlapDataSourceDAO().update(dataSource);
			catalogTreeModule.updateCatalogElement(dataSource.getId(), dataSource.getAlias(), dataSource.getDesc());
		} else {
			OlapDAOFactory.getOlapDataSourceDAO().save(dataSource);
			catalogTreeModule.createResourceNode(parent.getId(), dataSource, "OLAP_DATASOURCE",
					Integer.parseInt(e.getAttribute("order")));
		}

		// Cubes are imported after the data source is saved because a new cube's node is created
		// under the data source id.
		NodeList nodeList = e.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element sub = (Element) nodeList.item(i);
			if (sub.getTagName().equals("CUBE")) {
				importCube(sub, dataSource);
			}
		}
		updateResourceAuditStatus(dataSource.getId());
	}

	/**
	 * Upserts a cube keyed on the element's id attribute and ties it to the enclosing data source,
	 * replacing any earlier link.
	 */
	private void importCube(Element elem, OlapDataSource dataSource) {
		String id = elem.getAttribute("id");
		Cube cube = OlapDAOFactory.getCubeDAO().load(id);
		boolean toupdate = cube != null;
		if (cube == null) {
			cube = new Cube();
			cube.setId(id);
		}
		cube.setName(elem.getAttribute("name"));
		cube.setAlias(elem.getAttribute("alias"));
		cube.setDesc(elem.getAttribute("desc"));
		cube.setDataSource(dataSource);

		if (toupdate) {
			OlapDAOFactory.getCubeDAO().update(cube);
			catalogTreeModule.updateCatalogElement(cube.getId(), cube.getAlias(), cube.getDesc());
		} else {
			OlapDAOFactory.getCubeDAO().save(cube);
			// A new cube gets its own node plus four container nodes with fixed orders 900, 800,
			// 700 and 600. For an existing cube these containers are not rebuilt here;
			// importDimension recreates DIMENSIONS or MEASURES if it is missing.
			catalogTreeModule.createResourceNode(dataSource.getId(), cube, "CUBE",
					Integer.parseInt(elem.getAttribute("order")));
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Dimensions(),
					"DIMENSIONS", 900);
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Measures(),
					"MEASURES", 800);
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.CustomMembers(),
					"CUBECUSTOMMEMBERS", 700);
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.NameSets(),
					"CUBENAMEDSETS", 600);
		}

		// CustomMember
		// NameSet
		// cubeFormater
		// Dimension
		// MemberSetting
		NodeList nodeList = elem.getChildNodes();
		// Child tags other than the five listed are ignored. Custom members and named sets receive
		// the cube here, so new ones also get catalog nodes.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element sub = (Element) nodeList.item(i);
			if (sub.getTagName().equals("CUSTOMMEMBER")) {
				importCustomMember(sub, cube);
			} else if (sub.getTagName().equals("NAMEDSET")) {
				importNamedSet(sub, cube);
			} else if (sub.getTagName().equals("CubeFormatter")) {
				importCubeFormatter(sub, cube);
			} else if (sub.getTagName().equals("DIMENSION")) {
				importDimension(sub, cube);
			} else if (sub.getTagName().equals("MemberSetting")) {
				importMemberSetting(sub, cube);
			}
		}
	}

	/**
	 * Upserts a dimension keyed on its id attribute, then imports its hierarchies and hierarchy
	 * folders.
	 */
	private void importDimension(Element e, Cube cube) {
		String id = e.getAttribute("id");
		Dimension dim = OlapDAOFactory.getDimensionDAO().load(id);
		boolean toupdate = dim != null;
		if (dim == null) {
			dim = new Dimension();
			dim.setId(id);
		}
		dim.setName(e.getAttribute("name"));
		dim.setAlias(e.getAttribute("alias"));
		dim.setDesc(e.getAttribute("desc"));
		// dimType is optional; when present it must name a DimensionType constant.
		dim.setDimType(e.hasAttribute("dimType") ? DimensionType.valueOf(e.getAttribute("dimType")):null);
		dim.setCube(cube);
		if (toupdate) {
			OlapDAOFactory.getDimensionDAO().update(dim);
			catalogTreeModule.updateCatalogElement(dim.getId(), dim.getAlias(), dim.getDesc());
		} else {
			// A new dimension is filed under the cube's MEASURES container when its dimType is
			// MEASURES, and under DIMENSIONS otherwise, including when dimType is absent. A
			// missing container is created with the same order used in importCube.
			String parentId = null;
			if(dim.getDimType() == DimensionType.MEASURES){		
				ICatalogElement ce = catalogTreeModule.getChildElementByType(cube.getId(),
						"MEASURES");
				if (ce == null) {
					ce = catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Measures(),
							"MEASURES", 800);
				}
				parentId = ce.getId();
			}else{
				ICatalogElement ce = catalogTreeModule.getChildElementByType(cube.getId(),
						"DIMENSIONS");
				if (ce == null) {
					ce = catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Dimensions(),
							"DIMENSIONS", 900);
				}
				parentId = ce.getId();
			}
			
			// The record is saved before its node is created, and order must parse as an integer.
			OlapDAOFactory.getDimensionDAO().save(dim);
			catalogTreeModule.createResourceNode(parentId, dim, "DIMENSION",
					Integer.parseInt(e.getAttribute("order")));
		}

		// Hierarchy folders and direct hierarchies both use the dimension's id as their catalog
		// parent.
		NodeList nodeList = e.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element sub = (Element) nodeList.item(i);
			if (sub.getTagName().equals("HIERARCHIES")) {
				importHierarchies(sub, dim, dim.getId());
			} else if (sub.getTagName().equals("HIERARCHY")) {
				importHierarchy(sub, dim, dim.getId());
			}
		}
	}

	/**
	 * parentId is the catalog node that a new hierarchy goes under: the dimension id, or a
	 * HIERARCHIES folder id when the hierarchy is nested in folders.
	 */
	private void importHierarchy(Element e, Dimension dim, String parentId) {
		String id = e.getAttribute("id");
		DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(id);
		boolean toupdate = hierarchy != null;
		if (hierarchy == null) {
			hierarchy = new DimensionHierarchy();
			hierarchy.setId(id);
		}
		hierarchy.setName(e.getAttribute("name"));
		hierarchy.setAlias(e.getAttribute("alias"));
		hierarchy.setDesc(e.getAttribute("desc"));
		// origin and order default to 0 when absent.
		hierarchy.setOrigin(e.hasAttribute("origin") ? Integer.parseInt(e.getAttribute("origin")) : 0);
		hierarchy.setOrder(e.hasAttribute("order") ? Integer.parseInt(e.getAttribute("order")) : 0);
		hierarchy.setFolder(e.getAttribute("folder"));
		hierarchy.setDimension(dim);
		if (toupdate) {
			OlapDAOFactory.getDimensionHierarchyDAO().update(hierarchy);
			catalogTreeModule.updateCatalogElement(hierarchy.getId(), hierarchy.getAlias(), hierarchy.getDesc());
		} else {
			OlapDAOFactory.getDimensionHierarchyDAO().save(hierarchy);
			// Unlike setOrder above, node creation parses order without a default, so a new
			// hierarchy needs the attribute.
			catalogTreeModule.createResourceNode(parentId, hierarchy,"HIERARCHY", Integer.parseInt(e.getAttribute("order")));
		}

		// Purview filters are imported after the hierarchy is saved, and each one references it.
		NodeList nodeList = e.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element sub = (Element) nodeList.item(i);
			if (sub.getTagName().equals("PurviewFilter")) {
				importHierarchyPurviewFilter(sub, hierarchy);
			}
		}
	}

	/**
	 * Upserts a purview filter keyed on its id attribute; filters are stored through the DAO only
	 * and get no catalog node.
	 */
	private void importHierarchyPurviewFilter(Element e, DimensionHierarchy hierarchy) {
		String id = e.getAttribute("id");
		HierarchyPurviewFilter purviewFilter = OlapDAOFactory.getHierarchyPurviewFilterDAO().load(id);
		boolean toupdate = purviewFilter != null;
		if (purviewFilter == null) {
			purviewFilter = new HierarchyPurviewFilter();
			purviewFilter.setId(id);
		}
		purviewFilter.setHierarchy(hierarchy);
		// type is optional; when present it must name a HierarchyPuviewFilterType constant.
		purviewFilter.setType(e.hasAttribute("type") ? HierarchyPuviewFilterType.valueOf(e.getAttribute("type"))
				: null);
		purviewFilter.setRoleId(e.getAttribute("roleId"));
		Element c = XmlUtility.getChildElementByTagName(e, "Expr");
		purviewFilter.setExpr(c == null ? null : XmlUtility.getTextContent(c));
		if (toupdate) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().update(purviewFilter);
		} else {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().save(purviewFilter);
		}
	}

	/**
	 * Hierarchy folders carry no id. An existing folder is found by name among parentId's children
	 * and gets its alias and description updated; otherwise a folder is created.
	 */
	private void importHierarchies(Element e, Dimension dim, String parentId) {
		String name = e.getAttribute("name");
		String alias = e.getAttribute("alias");
		String desc = e.getAttribute("desc");
		ICatalogElement ce = catalogTreeModule.getChildElementByName(parentId, name);
		boolean toupdate = ce != null;
		if (toupdate) {
			catalogTreeModule.updateCatalogElement(ce.getId(), alias, desc);
		} else {
			ce = catalogTreeModule.createFolder(parentId, name, alias, desc, "HIERARCHIES",
					false);
		}

		// Recursion nests folders. For DIMENSION d > HIERARCHIES "A" > HIERARCHIES "B" > HIERARCHY
		// h, folder A is placed under d, B under A, and h's node under B, while dim passes through
		// unchanged, so h still belongs to d.
		NodeList nodeList = e.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element sub = (Element) nodeList.item(i);
			if (sub.getTagName().equals("HIERARCHIES")) {
				importHierarchies(sub, dim, ce.getId());
			} else if (sub.getTagName().equals("HIERARCHY")) {
				importHierarchy(sub, dim, ce.getId());
			}
		}
	}

	/**
	 * Upserts a cube formatter keyed on its id attribute, with no catalog node. The cube id comes
	 * from the element's own cubeId attribute, not from the enclosing cube.
	 */
	private void importCubeFormatter(Element e, Cube cube) {
		String id = e.getAttribute("id");
		CubeFormatter cubeFormatter = OlapDAOFactory.getCubeFormatterDAO().load(id);
		boolean toupdate = cubeFormatter != null;
		if (cubeFormatter == null) {
			cubeFormatter = new CubeFormatter();
			cubeFormatter.setId(id);
		}
		cubeFormatter.setHierarchy(e.getAttribute("hierarchyId"));
		cubeFormatter.setCube(e.getAttribute("cubeId"));
		Element c = XmlUtility.getChildElementByTagName(e, "Formatters");
		cubeFormatter.setFormatters(c == null ? null : XmlUtility.getTextContent(c));
		if (toupdate) {
			OlapDAOFactory.getCubeFormatterDAO().update(cubeFormatter);
		} else {
			OlapDAOFactory.getCubeFormatterDAO().save(cubeFormatter);
		}
	}

	/**
	 * Upserts a named set keyed on its id attribute. With a null cube (report-level sets) only the
	 * record is written; with a cube, a new set also gets a catalog node.
	 */
	private void importNamedSet(Element e, Cube cube) {
		String id = e.getAttribute("id");
		NamedSet namedSet = OlapDAOFactory.getNamedSetDAO().load(id);
		boolean toupdate = namedSet != null;
		if (namedSet == null) {
			namedSet = new NamedSet();
			namedSet.setId(id);
		}
		namedSet.setName(e.getAttribute("name"));
		namedSet.setAlias(e.getAttribute("alias"));
		namedSet.setDesc(e.getAttribute("desc"));
		// type is optional; when present it must name a NamedSetType constant.
		namedSet.setType(e.hasAttribute("type") ? NamedSetType.valueOf(e.getAttribute("type")) : null);
		namedSet.setReportId(e.getAttribute("reportId"));
		namedSet.setCubeId(e.getAttribute("cubeId"));
		namedSet.setHierarchyName(e.getAttribute("hierarchyName"));
		namedSet.setHierarchyCaption(e.getAttribute("hierarchyCaption"));
		Element c = XmlUtility.getChildElementByTagName(e, "MDXDefine");
		namedSet.setMdxDefine(c == null ? null : XmlUtility.getTextContent(c));
		if (toupdate) {
			OlapDAOFactory.getNamedSetDAO().update(namedSet);
			if (cube != null) {
				catalogTreeModule.updateCatalogElement(namedSet.getId(), namedSet.getAlias(), namedSet.getDesc());
			}
		} else {
			OlapDAOFactory.getNamedSetDAO().save(namedSet);
			if (cube != null) {
				// The folder chain comes from the path and path2 attributes and is resolved from
				// the catalog roots by mkdirs, not from the cube's node.
				ICatalogElement parent = mkdirs(e.getAttribute("path"), e.getAttribute("path2"));
				catalogTreeModule.createResourceNode(parent.getId(), namedSet, "NAMEDSET",
						Integer.parseInt(e.getAttribute("order")));
			}
		}
	}

	/**
	 * Same pattern as importNamedSet. A null cube stores only the record; otherwise a new member
	 * gets a node under the folder chain built by mkdirs.
	 */
	private void importCustomMember(Element e, Cube cube) {
		String id = e.getAttribute("id");
		CustomMember customMember = OlapDAOFactory.getCustomMemberDAO().load(id);
		boolean toupdate = customMember != null;
		if (customMember == null) {
			customMember = new CustomMember();
			customMember.setId(id);
		}
		customMember.setName(e.getAttribute("name"));
		customMember.setAlias(e.getAttribute("alias"));
		customMember.setDesc(e.getAttribute("desc"));
		customMember.setUniqueName(e.getAttribute("uniqueName"));
		// type is optional; when present it must name a CustomMemberType constant.
		customMember.setType(e.hasAttribute("type") ? CustomMemberType.valueOf(e.getAttribute("type")) : null);
		customMember.setCubeId(e.getAttribute("cubeId"));
		customMember.setReportId(e.getAttribute("reportId"));
		customMember.setHierarchyName(e.getAttribute("hierarchyName"));
		customMember.setHierarchyCaption(e.getAttribute("hierarchyCaption"));
		customMember.setParentName(e.getAttribute("parentName"));
		customMember.setParentCaption(e.getAttribute("parentCaption"));
		Element c = XmlUtility.getChildElementByTagName(e, "MDXDefine");
		customMember.setMdxDefine(c == null ? null : XmlUtility.getTextContent(c));
		if (toupdate) {
			OlapDAOFactory.getCustomMemberDAO().update(customMember);
			if (cube != null) {
				catalogTreeModule.updateCatalogElement(customMember.getId(), customMember.getAlias(),
						customMember.getDesc());
			}
		} else {
			OlapDAOFactory.getCustomMemberDAO().save(customMember);
			if (cube != null) {
				ICatalogElement parent = mkdirs(e.getAttribute("path"), e.getAttribute("path2"));
				catalogTreeModule.createResourceNode(parent.getId(), customMember, "CUSTOMMEMBER",
						Integer.parseInt(e.getAttribute("order")));
			}
		}
	}

	/**
	 * Upserts a parameter keyed on the item id, and it must reference an existing cube.
	 */
	private void importParam(ImportResourceItem item, ICatalogElement parent) {
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(item.getId());
		boolean toupdate = param != null;
		if (param == null) {
			param = new OlapParameter();
			param.setId(item.getId());
		}
		Element e = item.getElement();
		// The cube check runs before any write, so a parameter that names an unknown cube throws
		// BOFException and leaves nothing saved or created.
		Cube cube = OlapDAOFactory.getCubeDAO().load(e.getAttribute("cubeId"));
		if(cube == null){
			throw new BOFException(OlapErrorCode.META_CUBE_NOT_EXIST);
		}
		param.setCube(cube);
		param.setName(item.getName());
		param.setAlias(item.getAlias());
		param.setDesc(e.getAttribute("desc"));
		param.setType(e.getAttribute("paramType"));
		param.setDisplayType(e.getAttribute("displayType"));
		// displayWidth must parse as an integer, or NumberFormatException is thrown.
		param.setDisplayWidth(Integer.parseInt(e.getAttribute("displayWidth")));
		// parseBoolean returns true only for "true", ignoring case; any other value, or a missing
		// attribute, yields false.
		param.setDisplay(Boolean.parseBoolean(e.getAttribute("isDisplay")));
		// defaultType and standbyType are optional; when present each must name a ParamExprType
		// constant.
		param.setDefaultType(e.hasAttribute("defaultType") ? ParamExprType.valueOf(e.getAttribute("defaultType"))
				: null);
		Element c = XmlUtility.getChildElementByTagName(e, "default");
		param.setDefaultValue(c == null ? null : XmlUtility.getTextContent(c));
		param.setStandbyType(e.hasAttribute("standbyType") ? ParamExprType.valueOf(e.getAttribute("standbyType"))
				: null);
		c = XmlUtility.getChildElementByTagName(e, "standBy");
		param.setStandbyValue(c == null ? null : XmlUtility.getTextContent(c));
		c = XmlUtility.getChildElementByTagName(e, "componentDefine");
		param.setComponentDefine(c == null ? null : XmlUtility.getTextContent(c));
		// componentType is optional; when present it must name a ComponentType constant.
		param.setComponentType(e.hasAttribute("componentType") ? ComponentType.valueOf(e.getAttribute("componentType"))
				: null);
		param.setNoTitle(Boolean.parseBoolean(e.getAttribute("noTitle")));
		if (toupdate) {
			OlapDAOFactory.getOlapParameterDAO().update(param);
			catalogTreeModule.updateCatalogElement(param.getId(), param.getAlias(), param.getDesc());
		} else {
			OlapDAOFactory.getOlapParameterDAO().save(param);
			catalogTreeModule.createResourceNode(parent.getId(), param, "OLAP_PARAM",
					Integer.parseInt(e.getAttribute("order")));
		}
		catalogTreeModule.updateCatalogElementImage(item.getId(), item.getCustomImage());
		updateResourceAuditStatus(param.getId());
	}
	
	/**
	 * 更新待审核资源
	 * @param id 待审核资源ID
	 */
	private void updateResourceAuditStatus(String id){
		// Auditing is on only when the config value equals "true" exactly, case-sensitive. When
		// on, the node is marked IMPORTWAITING and an audit record is inserted; otherwise nothing
		// changes. Callers run this last, once the record and node exist.
		String auditOption = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if ("true".equals(auditOption)) {
			catalogTreeModule.updateResourceTreeNodeStatus(id, ResourceStatus.IMPORTWAITING);	
			ResAuditBO.getInstance().insertAudit(id);
		}			
	}

	/**
	 * Resolves a slash-separated folder path from the catalog roots, creating any missing segment,
	 * and returns the element for the last segment. paths2 supplies aliases for created folders by
	 * index.
	 */
	protected ICatalogElement mkdirs(String pathsStr, String paths2Str) {
		String paths[] = pathsStr.split("/");
		String paths2[] = paths2Str.split("/");
		// With a different segment count, the path names themselves become the aliases. For
		// example, path "x/y" with path2 "X" gives 2 against 1 segments, so the folders are
		// created with aliases "x" and "y".
		if (paths2.length != paths.length)
			paths2 = paths;
		List<? extends ICatalogElement> elements = OlapQueryService.getInstance().getCatalogTreeModule().getRootElements();
		ICatalogElement current = null;
		ICatalogElement parent = null;
		for (int i = 0; i < paths.length; i++) {
			boolean found = false;
			String path = paths[i];
			// Each segment is matched by exact name among the current level. On a match, the list
			// is switched to that element's children before the break, so the loop over the old
			// list ends at once.
			for (ICatalogElement e : elements) {
				if (e.getName().equals(path)) {
					found = true;
					current = e;
					elements = OlapQueryService.getInstance().getCatalogTreeModule().getAllChildren(current.getId());
					parent = current;
					break;
				}
			}
			// A missing segment becomes a folder under the previous segment, or at the root for
			// the first one. For path "a/b" with path2 "A/B", where root "a" exists but has no
			// "b", the code descends into "a", then creates folder "b" with alias "B" under it and
			// returns it.
			if (!found) {
				current = OlapQueryService.getInstance().getCatalogTreeModule().createFolder(parent == null ? null : parent.getId(), path,
						paths2[i], "", null, false);
				elements = OlapQueryService.getInstance().getCatalogTreeModule().getAllChildren(
						current.getId());
				parent = current;
			}
		}
		return current;
	}

	/**
	 * Member settings are matched by cube id and uniqueName, not by the XML id. For example, an
	 * existing setting with id 5 for the same cube and name has its alias updated even if the
	 * element says id 9, which is used only when a setting is created.
	 */
	private void importMemberSetting(Element e, Cube cube) {
		String id = e.getAttribute("id");
		String name = e.getAttribute("uniqueName");
		String alias = e.getAttribute("alias");
		MemberSetting memberSetting = OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName(cube.getId(), name);
		boolean toupdate = memberSetting != null;
		if (memberSetting == null) {
			memberSetting = new MemberSetting();
			memberSetting.setId(id);
			memberSetting.setName(name);
			memberSetting.setCubeId(cube.getId());
		}
		// Only the alias changes for an existing setting; its id, name and cube stay as stored.
		memberSetting.setAlias(alias);
		if (toupdate) {
			OlapDAOFactory.getMemberSettingDAO().update(memberSetting);
		} else {
			OlapDAOFactory.getMemberSettingDAO().save(memberSetting);
		}
	}
}
