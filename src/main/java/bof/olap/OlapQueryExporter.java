/*
 * Writes OLAP catalog elements (data sources, parameters, reports and warning styles) as SAX
 * events into a TransformerHandler, producing nested XML. export dispatches on the element's type
 * string to one method per type. Each of these loads the backing object through OlapDAOFactory and
 * throws IllegalArgumentException before emitting anything if it is missing; it then writes the
 * inherited buildAttributes output plus type-specific attributes, nests any child records and
 * calls exportPermission before closing the element. A data source descends through cubes,
 * cube-level custom members and named sets, formatters, dimensions, hierarchy groups, hierarchies
 * and purview filters. Catalog nodes for which isAccessible(READ) is false are dropped along with
 * their whole subtree.
 */
package bof.olap;

import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.chart.repository.Chart;
import bof.macro.IMacroGuide;
import bof.macro.IMacroModule;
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
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OlapQueryExporter extends Exporter
{
    /**
     * Used only to warn when export is handed a type it has no branch for.
     */
    private static final Logger log = Logger.getLogger(OlapQueryExporter.class);

    /**
     * Catalog type strings that accept answers true for. Keep this set in step with the branches
     * in export, because an accepted type without a branch is only logged and produces no XML.
     */
    private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(new String[]{
            "OLAP_DATASOURCE",
            "OLAP_PARAM",
            "OLAP_REPORT",
            "OLAP_WARNING_STYLE"}
    ));


    /**
     * Hands both modules to Exporter; the catalogTreeModule field used by the access checks below
     * comes from that superclass.
     */
    protected OlapQueryExporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
        super(userManagerModule, catalogTreeModule);
    }
    /**
     * Exact, case-sensitive match on the element's type; a null type is simply not contained in
     * the HashSet, so it yields false.
     */
    public boolean accept(ICatalogElement element) {
        return acceptableTypes.contains(element.getType());
    }

    /**
     * Chooses one writer per type; an unmatched type only logs a warning, throws nothing and
     * leaves the handler's output untouched.
     */
    public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
        String type = element.getType();
        if (StringUtil.equals("OLAP_PARAM", type)) {
            exportOlapParam(element, handler);
        } else if (StringUtil.equals("OLAP_DATASOURCE", type)) {
            exportOlapDataSource(element, handler);
        } else if (StringUtil.equals("OLAP_REPORT", type)) {
            exportOlapReport(element, handler);
        } else if (StringUtil.equals("OLAP_WARNING_STYLE", type)) {
            exportWarningStyle(element, handler);
        } else {
            log.warn("Unknown type:" + type);
        }
    }

    /**
     * Loads the style before any SAX event, so a missing id fails without leaving an unclosed
     * element behind. The element name comes from element.getType(), which is "OLAP_WARNING_STYLE"
     * on this path, and its only child is the permission block.
     */
    private void exportWarningStyle(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        WarningStyle style = OlapDAOFactory.getWarningStyleDAO().load(element.getId());
        if (style == null) {
            throw new IllegalArgumentException("WarningStyle '" + element.getId() + "' not exist.");
        }
        // number is converted with String.valueOf, so a numeric value of 3 is written as "3".
        XmlUtility.addAttribute(attrs, "number", String.valueOf(style.getNumber()));
        XmlUtility.addAttribute(attrs, "type", style.getType());
        XmlUtility.addAttribute(attrs, "fontColor", style.getFontColor());
        XmlUtility.addAttribute(attrs, "backgroundColor", style.getBackgroundColor());
        XmlUtility.addAttribute(attrs, "imageURL", style.getImageURL());
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * Children are written in a fixed order: permission, content, define, report-scoped custom
     * members, named sets, charts and finally the macro block. Any reader of this output sees them
     * in that sequence.
     */
    private void exportOlapReport(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        OlapQuery olapQuery = OlapDAOFactory.getOlapQueryDAO().load(element.getId());
        if (olapQuery == null) {
            throw new IllegalArgumentException("OlapQuery '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "cubeId", olapQuery.getCubeId());
        handler.startElement("", "", element.getType(), attrs);

        exportPermission(element, handler);

        // The same attrs object built for the report element is passed again here and for define,
        // so both inner elements repeat the report's attributes, cubeId included.
        handler.startElement("", "", "content", attrs);
        // startCDATA/endCDATA mark the enclosed characters as a CDATA section for the serializer,
        // so query text is kept as written rather than entity-escaped; every CDATA block below
        // follows this pattern.
        handler.startCDATA();
        // Unlike the optional MDXDefine or Expr sections elsewhere, content and define are written
        // with no null check, so a loaded report has to carry both strings.
        char[] content = olapQuery.getContent().toCharArray();
        handler.characters(content, 0, content.length);
        handler.endCDATA();
        handler.endElement("", "", "content");

        handler.startElement("", "", "define", attrs);
        handler.startCDATA();
        char[] define = olapQuery.getDefine().toCharArray();
        handler.characters(define, 0, define.length);
        handler.endCDATA();
        handler.endElement("", "", "define");

        // export user defined member
        List<CustomMember> customMembers = OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQuery.getId());
        for (CustomMember customMember : customMembers) {
            exportReportCustomMember(customMember, handler);
        }

        // export user defined NamedSet
        List<NamedSet> namedSets = OlapDAOFactory.getNamedSetDAO().getByReportId(olapQuery.getId());
        for (NamedSet namedSet : namedSets) {
            exportReportNamedSet(namedSet, handler);
        }
        // export OlapQueryChart
        List<OlapQueryChart> olapQueryCharts = OlapDAOFactory.getOlapQueryChartDAO().getByOlapQueryId(olapQuery.getId());
        for (OlapQueryChart olapQueryChart : olapQueryCharts) {
            exportOlapQueryChart(olapQueryChart, handler);
        }

        // export macro
        handler.startElement("", "", "macro", new AttributesImpl());
        exportMacroModule(element,handler);
        exportMacroGuide(element,handler);
        handler.endElement("", "", "macro");
        handler.endElement("", "", element.getType());
    }

    /**
     * Modules are looked up by the catalog element's id rather than the loaded OlapQuery's id.
     * Serialization of each module is delegated to the macro service, which writes into the same
     * open handler, so it must stay between the modules start and end events.
     */
    private void exportMacroModule(ICatalogElement element, TransformerHandler handler) throws SAXException {
        IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        List<? extends IMacroModule> macroModules = macroService.getMacroModulesByResId(element.getId());
        handler.startElement("", "", "modules", new AttributesImpl());
        for (IMacroModule module : macroModules) {
            macroService.createMacroModuleElement(module, handler);
        }
        handler.endElement("", "", "modules");
    }

    /**
     * Mirrors exportMacroModule for guides, again keyed by the catalog element id and delegated to
     * the macro service inside the guides element.
     */
    private void exportMacroGuide(ICatalogElement element, TransformerHandler handler) throws SAXException {
        IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        List<? extends IMacroGuide> macroGuides = macroService.getMacroGuidesByResId(element.getId());
        handler.startElement("", "", "guides", new AttributesImpl());
        for (IMacroGuide guide : macroGuides) {
            macroService.createMacroGuideElement(guide, handler);
        }
        handler.endElement("", "", "guides");
    }

    /**
     * Writes a report-owned named set as a NAMEDSET element. Its id, name, alias and desc come
     * from the record itself because there is no catalog node to build attributes from. The
     * MDXDefine child appears only when a definition exists.
     */
    private void exportReportNamedSet(NamedSet namedSet, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", namedSet.getId());
        XmlUtility.addAttribute(attrs, "name", namedSet.getName());
        XmlUtility.addAttribute(attrs, "alias", namedSet.getAlias());
        XmlUtility.addAttribute(attrs, "desc", namedSet.getDesc());
        XmlUtility.addAttribute(attrs, "type", namedSet.getType());
        XmlUtility.addAttribute(attrs, "cubeId", namedSet.getCubeId());
        XmlUtility.addAttribute(attrs, "reportId", namedSet.getReportId());
        XmlUtility.addAttribute(attrs, "hierarchyName", namedSet.getHierarchyName());
        XmlUtility.addAttribute(attrs, "hierarchyCaption", namedSet.getHierarchyCaption());
        handler.startElement("", "", "NAMEDSET", attrs);
        if (namedSet.getMdxDefine() != null) {
            handler.startElement("", "", "MDXDefine", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = namedSet.getMdxDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "MDXDefine");
        }
        handler.endElement("", "", "NAMEDSET");
    }

    /**
     * Report-owned counterpart of exportCustomMember. It writes a CUSTOMMEMBER element with
     * identity, hierarchy and parent attributes taken straight from the record, plus an optional
     * MDXDefine CDATA child.
     */
    private void exportReportCustomMember(CustomMember customMember, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", customMember.getId());
        XmlUtility.addAttribute(attrs, "name", customMember.getName());
        XmlUtility.addAttribute(attrs, "alias", customMember.getAlias());
        XmlUtility.addAttribute(attrs, "desc", customMember.getDesc());
        XmlUtility.addAttribute(attrs, "uniqueName", customMember.getUniqueName());
        XmlUtility.addAttribute(attrs, "type", customMember.getType());
        XmlUtility.addAttribute(attrs, "cubeId", customMember.getCubeId());
        XmlUtility.addAttribute(attrs, "reportId", customMember.getReportId());
        XmlUtility.addAttribute(attrs, "hierarchyName", customMember.getHierarchyName());
        XmlUtility.addAttribute(attrs, "hierarchyCaption", customMember.getHierarchyCaption());
        XmlUtility.addAttribute(attrs, "parentName", customMember.getParentName());
        XmlUtility.addAttribute(attrs, "parentCaption", customMember.getParentCaption());
        handler.startElement("", "", "CUSTOMMEMBER", attrs);
        if (customMember.getMdxDefine() != null) {
            handler.startElement("", "", "MDXDefine", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = customMember.getMdxDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "MDXDefine");
        }
        handler.endElement("", "", "CUSTOMMEMBER");
    }

    /**
     * The chart is fetched by the id stored on the link and used without a null check. Its content
     * and externaContent are both written unconditionally as CDATA under a Chart element carrying
     * only id and type.
     */
    private void exportOlapQueryChart(OlapQueryChart olapQueryChart, TransformerHandler handler) throws SAXException {
        Chart chart = OlapQueryService.getInstance().getChartService().getChart(olapQueryChart.getChartId());
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", chart.getId());
        XmlUtility.addAttribute(attrs, "type", chart.getType());
        handler.startElement("", "", "Chart", attrs);

        handler.startElement("", "", "content", new AttributesImpl());
        handler.startCDATA();
        char[] content = chart.getContent().toCharArray();
        handler.characters(content, 0, content.length);
        handler.endCDATA();
        handler.endElement("", "", "content");

        // The element name matches the Chart getter it is filled from; code that reads this export
        // back must use the same spelling.
        handler.startElement("", "", "externaContent", new AttributesImpl());
        handler.startCDATA();
        char[] externaContent = chart.getExternaContent().toCharArray();
        handler.characters(externaContent, 0, externaContent.length);
        handler.endCDATA();
        handler.endElement("", "", "externaContent");

        handler.endElement("", "", "Chart");
    }

    /**
     * The data source's connection fields, including userName and password, become attributes of
     * the root element. Here the cube children come before the permission block, the reverse of
     * the report's order.
     */
    private void exportOlapDataSource(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        OlapDataSource dataSource = OlapDAOFactory.getOlapDataSourceDAO().load(element.getId());
        if (dataSource == null) {
            throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "url", dataSource.getUrl());
        XmlUtility.addAttribute(attrs, "catalog", dataSource.getCatalog());
        XmlUtility.addAttribute(attrs, "xmlDataSource", dataSource.getXmlDataSource());
        XmlUtility.addAttribute(attrs, "userName", dataSource.getUserName());
        XmlUtility.addAttribute(attrs, "password", dataSource.getPassword());
        XmlUtility.addAttribute(attrs, "type", dataSource.getType());

        // Every cube from dataSource.getCubes() is offered to exportCube, which may drop it on its
        // own access check.
        handler.startElement("", "", element.getType(), attrs);
        for (Cube cube : dataSource.getCubes()) {
            exportCube(cube, element, handler);
        }
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * The catalog node is fetched before the READ check, and an unreadable cube returns without
     * emitting anything, so its members, sets and dimensions vanish with it. Child order: custom
     * members, named sets, at most one formatter, dimensions, member settings, permission.
     */
    private void exportCube(Cube cube, ICatalogElement element, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(cube.getId());
        if (!catalogTreeModule.isAccessible(cube.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        handler.startElement("", "", node.getType(), attrs);
        for (CustomMember customMember : OlapDAOFactory.getCustomMemberDAO().getByCubeId(cube.getId())) {
            exportCustomMember(customMember, handler);
        }
        for (NamedSet namedSet : OlapDAOFactory.getNamedSetDAO().getByCubeId(cube.getId())) {
            exportNamedSet(namedSet, handler);
        }
        // A cube has at most one formatter here; when the lookup returns null, no CubeFormatter
        // element is written.
        CubeFormatter cubeFormatter =
                OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
        if (cubeFormatter != null) {
            exportCubeFormatter(cubeFormatter, handler);
        }
        for (Dimension dim : cube.getDims()) {
            exportDimension(dim, handler);
        }
        for (MemberSetting memberSetting : OlapDAOFactory.getMemberSettingDAO().getByCubeId(cube.getId())) {
            exportMemberSetting(memberSetting, handler);
        }

        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * hierarchyId and cubeId are filled from getHierarchy() and getCube() exactly as those getters
     * return them. The Formatters CDATA child is written only when the formatter text is non-null.
     */
    private void exportCubeFormatter(CubeFormatter cubeFormatter, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", cubeFormatter.getId());
        XmlUtility.addAttribute(attrs, "hierarchyId", cubeFormatter.getHierarchy());
        XmlUtility.addAttribute(attrs, "cubeId", cubeFormatter.getCube());
        handler.startElement("", "", "CubeFormatter", attrs);
        if (cubeFormatter.getFormatters() != null) {
            handler.startElement("", "", "Formatters", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = cubeFormatter.getFormatters().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "Formatters");
        }
        handler.endElement("", "", "CubeFormatter");

    }

    /**
     * Cube-level named set, treated as a catalog node. It is skipped when unreadable; otherwise it
     * takes its base attributes from buildAttributes(node) and closes with its own permission
     * block, unlike the report-level exportReportNamedSet.
     */
    private void exportNamedSet(NamedSet namedSet, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(namedSet.getId());
        if (!catalogTreeModule.isAccessible(namedSet.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "type", namedSet.getType());
        XmlUtility.addAttribute(attrs, "cubeId", namedSet.getCubeId());
        XmlUtility.addAttribute(attrs, "reportId", namedSet.getReportId());
        XmlUtility.addAttribute(attrs, "hierarchyName", namedSet.getHierarchyName());
        XmlUtility.addAttribute(attrs, "hierarchyCaption", namedSet.getHierarchyCaption());
        handler.startElement("", "", node.getType(), attrs);
        if (namedSet.getMdxDefine() != null) {
            handler.startElement("", "", "MDXDefine", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = namedSet.getMdxDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "MDXDefine");
        }
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Cube-level custom member, handled like exportNamedSet. It is checked for READ access, built
     * from its catalog node, given an optional MDXDefine child and closed after exportPermission.
     */
    private void exportCustomMember(CustomMember customMember, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(customMember.getId());
        if (!catalogTreeModule.isAccessible(customMember.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "uniqueName", customMember.getUniqueName());
        XmlUtility.addAttribute(attrs, "type", customMember.getType());
        XmlUtility.addAttribute(attrs, "cubeId", customMember.getCubeId());
        XmlUtility.addAttribute(attrs, "reportId", customMember.getReportId());
        XmlUtility.addAttribute(attrs, "hierarchyName", customMember.getHierarchyName());
        XmlUtility.addAttribute(attrs, "hierarchyCaption", customMember.getHierarchyCaption());
        XmlUtility.addAttribute(attrs, "parentName", customMember.getParentName());
        XmlUtility.addAttribute(attrs, "parentCaption", customMember.getParentCaption());
        handler.startElement("", "", node.getType(), attrs);
        if (customMember.getMdxDefine() != null) {
            handler.startElement("", "", "MDXDefine", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = customMember.getMdxDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "MDXDefine");
        }
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Hierarchies are not taken from the Dimension object; exportHierarchies walks the catalog
     * tree children of the dimension's id. defaultHierarchyId is added only when a default
     * hierarchy is set.
     */
    private void exportDimension(Dimension dim, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(dim.getId());
        if (!catalogTreeModule.isAccessible(dim.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "dimType", dim.getDimType());
        if (dim.getDefaultHierarchy() != null) {
            XmlUtility.addAttribute(attrs, "defaultHierarchyId", dim.getDefaultHierarchy().getId());
        }

        handler.startElement("", "", node.getType(), attrs);
        exportHierarchies(dim.getId(), handler);
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Recursive walk of catalog children. A HIERARCHIES node becomes a wrapping element whose
     * children are walked the same way; a HIERARCHY node goes to exportHierarchy; any other type
     * is ignored. Example: dimension D with readable group G holding H1 and H2 yields G containing
     * H1, H2 and then G's permission block.
     */
    private void exportHierarchies(String id, TransformerHandler handler) throws SAXException {
        for (ICatalogElement child : catalogTreeModule.getChildElements(id)) {
            if (child.getType().equals("HIERARCHIES")) {
                // An unreadable group is skipped together with every hierarchy beneath it, since
                // the recursion into it never happens.
                if (!catalogTreeModule.isAccessible(child.getId(), PurviewType.READ)) {
                    continue;
                }
                AttributesImpl attrs = buildAttributes(child);
                handler.startElement("", "", child.getType(), attrs);
                exportHierarchies(child.getId(), handler);
                exportPermission(child, handler);
                handler.endElement("", "", child.getType());
            } else if (child.getType().equals("HIERARCHY")) {
                exportHierarchy(child, handler);
            }
        }
    }

    /**
     * Access is checked before loading, so an unreadable hierarchy returns quietly even if its
     * record is missing. A readable one with no record throws IllegalArgumentException before any
     * event is emitted for it.
     */
    private void exportHierarchy(ICatalogElement element, TransformerHandler handler) throws SAXException {
        if (!catalogTreeModule.isAccessible(element.getId(), PurviewType.READ)) {
            return;
        }
        DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(element.getId());
        if (hierarchy == null) {
            throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
        }
        AttributesImpl attrs = buildAttributes(element);
        // origin and order are ints rendered in decimal, e.g. order 2 becomes "2".
        XmlUtility.addAttribute(attrs, "origin", Integer.toString(hierarchy.getOrigin()));
        XmlUtility.addAttribute(attrs, "order", Integer.toString(hierarchy.getOrder()));
        XmlUtility.addAttribute(
                attrs, "folder", hierarchy.getFolder());
        handler.startElement("", "", element.getType(), attrs);

        // Purview filters for this hierarchy are nested inside its element ahead of the permission
        // block.
        List<HierarchyPurviewFilter> filters =
                OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(element.getId());
        for (HierarchyPurviewFilter purviewFilter : filters) {
            exportHierarchyPurviewFilter(purviewFilter, handler);
        }

        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * hierarchyId is read through the filter's hierarchy object, so that object must be set. The
     * Expr CDATA child appears only for a non-null expression.
     */
    private void exportHierarchyPurviewFilter(HierarchyPurviewFilter purviewFilter, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", purviewFilter.getId());
        XmlUtility.addAttribute(attrs, "hierarchyId", purviewFilter.getHierarchy().getId());
        XmlUtility.addAttribute(attrs, "roleId", purviewFilter.getRoleId());
        XmlUtility.addAttribute(attrs, "type", purviewFilter.getType());
        handler.startElement("", "", "PurviewFilter", attrs);
        if (purviewFilter.getExpr() != null) {
            handler.startElement("", "", "Expr", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = purviewFilter.getExpr().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "Expr");
        }

        handler.endElement("", "", "PurviewFilter");
    }

    /**
     * cubeId is taken from param.getCube().getId(), so the parameter's cube must be set. Booleans
     * and displayWidth go through String.valueOf, giving "true"/"false" and decimal text.
     */
    private void exportOlapParam(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(element.getId());
        if (param == null) {
            throw new IllegalArgumentException("Param '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "cubeId", param.getCube().getId());
        XmlUtility.addAttribute(attrs, "paramType", param.getType());
        XmlUtility.addAttribute(attrs, "displayType", param.getDisplayType());
        XmlUtility.addAttribute(attrs, "displayWidth", String.valueOf(param.getDisplayWidth()));
        XmlUtility.addAttribute(attrs, "isDisplay", String.valueOf(param.isDisplay()));
        XmlUtility.addAttribute(attrs, "defaultType", param.getDefaultType());
        XmlUtility.addAttribute(attrs, "standbyType", param.getStandbyType());
        XmlUtility.addAttribute(attrs, "componentType", param.getComponentType());
        XmlUtility.addAttribute(attrs, "noTitle", String.valueOf(param.isNoTitle()));
        handler.startElement("", "", element.getType(), attrs);
        // Up to three optional CDATA children follow in a fixed order (default, standBy,
        // componentDefine), each written only when its value is non-null.
        if (param.getDefaultValue() != null) {
            handler.startElement("", "", "default", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = param.getDefaultValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "default");
        }
        if (param.getStandbyValue() != null) {
            handler.startElement("", "", "standBy", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = param.getStandbyValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "standBy");
        }
        if (param.getComponentDefine() != null) {
            handler.startElement("", "", "componentDefine", new AttributesImpl());
            handler.startCDATA();
            final char[] buff = param.getComponentDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "componentDefine");
        }

        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * Writes an empty MemberSetting element with no access check and no permission block. The
     * setting's getName() value is stored under the attribute uniqueName.
     */
    private void exportMemberSetting(MemberSetting memberSetting, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();

        XmlUtility.addAttribute(attrs, "uniqueName", memberSetting.getName());
        XmlUtility.addAttribute(attrs, "alias", memberSetting.getAlias());
        XmlUtility.addAttribute(attrs, "id", memberSetting.getId());
        handler.startElement("", "", "MemberSetting", attrs);
        handler.endElement("", "", "MemberSetting");
    }
}
