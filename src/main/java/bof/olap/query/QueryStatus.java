/*
 * Holds the saved display and query state of an OLAP report view and converts it to and from an
 * XML document rooted at OlapReportStatus. The three-argument constructor parses the document's
 * attributes and sections into fields and lists. It keeps the document so resetParamsValue can
 * later restore parameter values from it, while toXmlNode builds a fresh document from the current
 * fields. Output parameters are counted by id, and addOutputParameter and removeOutputParameter
 * keep the list and parameterUsedTimeMap in step. Most other members are accessors that return the
 * live lists, so callers edit the state in place.
 */
package bof.olap.query;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.GridFilter;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OlapQueryChart;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.meta.TableDefine;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.extend.FunctionFactory;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.param.IParameter;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.report.ReportParameterBO;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class QueryStatus {

    /**
     * The constructor uses these names to read and toXmlNode uses the same names to write, so
     * renaming one changes both sides, and documents saved under the old name then fall back to
     * defaults.
     */
    public static final String ATTR_AUTO_REFRESH = "auto-refresh";

    public static final String ELEMENT_OLAPREPORTSTATUS = "OlapReportStatus";

    public static final String ELEMENT_USEDCUSTOMMEMBERS = "UsedCustomMembers";

    public static final String ELEMENT_USEDNAMEDSETS = "UsedNamedSets";

    public static final String ELEMENT_SubtotalInfos = "SubTotalInfos";

    public static final String ELEMENT_SubtotalInfo = "SubTotalInfo";

    public static final String ELEMENT_PAGEROWS = "pagerows";

    public static final String ELEMENT_PAGING = "paging";

    public static final String ELEMENT_PARAMETERS = "parameters";

    public static final String ELEMENT_PARAMETER = "parameter";
    
    public static final String ELEMENT_PARAMETERS_LAYOUT = "parametersLayout";

    public static final String ELEMENT_FILTERS = "Filters";

    public static final String ELEMENT_SHOWPARENT = "ShowParent";

    public static final String ELEMENT_HEAD = "Head";

    public static final String ELEMENT_TAIL = "Tail";

    public static final String ELEMENT_COMPRESSROW = "CompressRow";

    public static final String ELEMENT_COMPRESSCOLUMN = "CompressColumn";
    
    public static final String ELEMENT_VIEWSETTING = "ViewSetting";
    
    public static final String ELEMENT_HIERARCHIES_ON_DICES = "HierarchiesOnDices";

    public static final String ELEMENT_HIERARCHIES_ON_DICE = "HierarchiesOnDice";

    public static final String ELEMENT_CHARTS = "Charts";

    public static final String ELEMENT_CHART = "Chart";

    public static final String ATTR_SHOWCOLUMNBUTTON = "ShowColumnButton";

    public static final String ELEMENT_GRIDFILTERS = "GridFilters";

    public static final String ATTR_ISAXIS0USEDHIERARCHIZE = "isAxis0UsedHierarchize";

    public static final String ATTR_ISAXIS1USEDHIERARCHIZE = "isAxis1UsedHierarchize";
    
    public static final String ELEMENT_MEMBERPROPERTYSETTTINGS = "memPropSettings";
    
    public static final String ELEMENT_GLOBAL_CUSTOMERMEMBERS = "globalCustomMembers";
    
    public static final String ELEMENT_GLOBAL_CUSTOMERMEMBER = "globalCustomMember";
    
    public static final String ATTR_GLOBAL_CUSTOMMEMBER_ID = "globalCustomMemberId";
    
    public static final String ATTR_GLOBAL_CUSTOMMEMBER_ALIAS = "globalCustomMemberAlias";
    
    public static final String ATTR_CHARTALIGN = "chartAlign";
    
    public static final String ATTR_ALIGN_CENTER = "aligncenter";
    
    public static final String ATTR_VIEW_AUTO_REFRESH = "viewautorefresh";
    
    public static final String ATTR_DISCOVER_AUTO_REFRESH = "discoverautorefresh";
    
    public static final String ATTR_WARNING_ALIGN = "warningalign";
    
    public static final String ATTR_FROZEN_ROW_HEADER = "frozenrowheader";
    
    public static final String ATTR_FROZEN_COLUMN_HEADER = "frozencolumnheader";
    
    public static final String ELEMENT_CLIENTCONFIG = "ClientConfig";

    public static final String ELEMENT_QUERY_DEFINE = "QueryDefine";
    
    /**
     * Keyed by the CustomMember object the custom-member DAO loads for an id, so matching keys
     * depends on CustomMember's own equality; a second put for an equal key replaces the alias.
     */
    private Map<CustomMember,String> modifiedGlobalCustomMemberAliasMap = new HashMap<CustomMember,String>();
    
    /**
     * The constructor fills this list and toXmlNode writes it back; the getter hands out this same
     * list, so changes made through it are saved.
     */
    private List<CustomMember> usedCustomMembers = new ArrayList<CustomMember>();
    
    private List<NamedSet> usedNamedSets = new ArrayList<NamedSet>();
    
    /**
     * Each id is stored once while it is added through addOutputParameter, and
     * parameterUsedTimeMap counts how many users share it.
     */
    private List<IParameter> outputParameters = new ArrayList<IParameter>();
    
    /**
     * Maps a parameter id to the number of outstanding addOutputParameter calls; an id is present
     * exactly while its parameter is in outputParameters, as long as both change only through the
     * add and remove methods.
     */
    private Map<String,Integer> parameterUsedTimeMap = new HashMap<String,Integer>();
    
    private List<SubtotalInfo> subTotalInfos = new ArrayList<SubtotalInfo>();
    
    private List<Filter> filters = new ArrayList<Filter>();
    
    private String viewSetting;
    
    private Map<String, String> hierarchiesOnDice = new HashMap<String, String>();

    private TableDefine tableDefine = new TableDefine();
    
    private String oltpViewId;
    
    /**
     * Null after the one-argument constructor, and getOlapQueryChartList dereferences it.
     */
    OlapQuery olapQuery = null;

    private boolean paging = false;

    /**
     * Stays 0 after the one-argument constructor, but becomes 100 when the XML constructor finds
     * no pagerows element.
     */
    private int pageRows = 0;

    /**
     * Neither written by toXmlNode nor read by the constructor, so it lasts only for this object's
     * lifetime.
     */
    private int startIndex = 0;
    
    boolean showParent = false;

    private String head = "";
    
    private String tail = "";
    
    private boolean isCompressRow = false;
    
    private boolean isCompressColumn = false;
    
    String paramLayout;

    private boolean autoRefresh = false;
    
    private boolean showGridButton = false;
    
    private boolean viewAutoRefresh = true;
    
    private boolean discoverAutoRefresh = false;

    private OlapQueryBO queryBO;
    
    private List<GridFilter> gridFilters = new ArrayList<GridFilter>();
    
    private List<String> chartClientIdList = new ArrayList<String>();
    
    /**
     * Holds ids recorded by setUpdatedOlapParam; as a set it keeps each id once, and no method
     * here removes ids.
     */
    private HashSet<String> updatedParamIdSet = new HashSet<String>();
    
    /**
     * True unless the document attribute holds a value other than true; an absent or empty
     * attribute keeps true.
     */
    private boolean axis0UsedHierarchize = true;
    
    private boolean axis1UsedHierarchize = true;
    
    private boolean alignCenter = false;
    
    private List<MemberPropertySetting> memPropSettings = new ArrayList<MemberPropertySetting>();
    
    private String clientConfig;
    
    /**
     * Written back unchanged; the constructor restores bottom when the attribute is absent or
     * empty, just as it restores right for warningAlign.
     */
    private String chartAlign = "bottom";
    
    private String warningAlign = "right";
    
    private boolean frozenRowHeader = false;
    
    private boolean frozenColumnHeader = false;
    
    private OlapQueryDefine queryDefine;
    
    /**
     * The document handed to the XML constructor, read later by resetParamsValue and
     * readOltpViewIdFromDocument. toXmlNode does not update it, so a reset returns to the values
     * first loaded. It is null after the one-argument constructor, where both readers would fail.
     */
    private Document doc;
    

    public OlapQueryDefine getQueryDefine() {
        return queryDefine;
    }

    public void setQueryDefine(OlapQueryDefine queryDefine) {
        this.queryDefine = queryDefine;
    }

    public List<MemberPropertySetting> getMemPropSettings() {
        return memPropSettings;
    }

    public void setMemPropSettings(List<MemberPropertySetting> memPropSettings) {
        this.memPropSettings = memPropSettings;
    }

    public List<CustomMember> getUsedCustomMembers() {
        return usedCustomMembers;
    }

    public List<NamedSet> getUsedNamedSets() {
        return usedNamedSets;
    }

    /**
     * Leaves every setting at its field default and doc null, so resetParamsValue cannot run on
     * this instance.
     */
    public QueryStatus(OlapQueryBO queryBO) {
        this.queryBO = queryBO;
    }

    /**
     * Reads each known section from the document, and each missing section leaves its field at the
     * default set here or at the declaration. getElementsByTagName searches the whole subtree in
     * document order, so item(0) is the first matching element at any depth, and the entries
     * inside it are also collected at any depth.
     */
    public QueryStatus(OlapQueryBO queryBO, OlapQuery olapQuery, Document doc) {
        this.queryBO = queryBO;
        this.olapQuery = olapQuery;
        this.doc = doc;
        // getAttribute gives an empty string for a missing attribute, and Boolean.valueOf turns
        // anything but a case-insensitive true into false, so absent flags read as false unless a
        // branch below supplies another default.
        Element rootNode = doc.getDocumentElement();
        //获取config信息
        autoRefresh = Boolean.valueOf(rootNode.getAttribute(ATTR_AUTO_REFRESH));
        
        // An empty chartAlign attribute is treated like a missing one.
        if (!StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_CHARTALIGN))) {
            chartAlign = rootNode.getAttribute(ATTR_CHARTALIGN);
        } else {
            chartAlign = "bottom";
        }
        
        NodeList usedCustomMembersNode = rootNode.getElementsByTagName(ELEMENT_USEDCUSTOMMEMBERS);
        if (usedCustomMembersNode != null && usedCustomMembersNode.getLength() > 0) {
            // Only the first UsedCustomMembers element is used; each CustomMember inside it is
            // built from its element and appended to the list the field already holds.
            NodeList usedCustomMemberNodeList = ((Element) usedCustomMembersNode.item(0)).getElementsByTagName("CustomMember");
            for (int i = 0; i < usedCustomMemberNodeList.getLength(); i++) {
                Element usedCustomMemberNode = (Element) usedCustomMemberNodeList.item(i);
                getUsedCustomMembers().add(new CustomMember(usedCustomMemberNode));
            }
        }

        NodeList usedNamedSetsNode = rootNode.getElementsByTagName(ELEMENT_USEDNAMEDSETS);
        if (usedNamedSetsNode != null && usedNamedSetsNode.getLength() > 0) {
            NodeList usedNamedSetNodeList = ((Element) usedNamedSetsNode.item(0)).getElementsByTagName("NamedSet");
            for (int i = 0; i < usedNamedSetNodeList.getLength(); i++) {
                Element usedNamedSetNode = (Element) usedNamedSetNodeList.item(i);
                getUsedNamedSets().add(new NamedSet(usedNamedSetNode));
            }
        }

        NodeList subtotalInfo = rootNode.getElementsByTagName(ELEMENT_SubtotalInfos);
        if (subtotalInfo != null && subtotalInfo.getLength() > 0) {
            NodeList stiList = ((Element) subtotalInfo.item(0)).getElementsByTagName(ELEMENT_SubtotalInfo);
            for (int j = 0; j < stiList.getLength(); j++) {
                Element sti = (Element) stiList.item(j);
                this.getSubtotalInfos().add(new SubtotalInfo(sti));
            }
        }

        NodeList pagingList = rootNode.getElementsByTagName(ELEMENT_PAGING);
        if (pagingList != null && pagingList.getLength() > 0) {
            // Requires the paging element to have a first child node; on an empty paging element
            // getFirstChild gives null and the read fails.
            paging = Boolean.valueOf(pagingList.item(0).getFirstChild().getNodeValue());
        }

        NodeList pageRowsList = rootNode.getElementsByTagName(ELEMENT_PAGEROWS);
        if (pageRowsList != null && pageRowsList.getLength() > 0) {
            // Non-numeric text makes Integer.valueOf throw and aborts construction; when the
            // element is absent the default of 100 applies, so a document without pagerows pages
            // by 100 rows.
            pageRows = Integer.valueOf(pageRowsList.item(0).getFirstChild().getNodeValue());
        } else {
            pageRows = 100;
        }
        
        NodeList parametersLayoutNodeList = rootNode.getElementsByTagName(ELEMENT_PARAMETERS_LAYOUT);
        if (parametersLayoutNodeList != null && parametersLayoutNodeList.getLength() > 0) {
            Element parametersLayoutNode = (Element) parametersLayoutNodeList.item(0);
            // The layout text is taken only when the element has content, so an empty element
            // leaves paramLayout null, and toXmlNode then writes an empty element.
            if (parametersLayoutNode != null && parametersLayoutNode.getFirstChild() != null) {
                this.paramLayout = XmlUtility.getTextContent(parametersLayoutNode);
            }
        }

        NodeList filtersNode = rootNode.getElementsByTagName(ELEMENT_FILTERS);
        if (filtersNode != null && filtersNode.getLength() > 0) {
            NodeList filterNodeList = ((Element) filtersNode.item(0)).getElementsByTagName("Filter");
            for (int i = 0; i < filterNodeList.getLength(); i++) {
                Element filterNode = (Element) filterNodeList.item(i);
                getFilters().add(new Filter(filterNode));
            }
        }

        // These single-value flags and texts are looked up through XmlUtility rather than
        // getElementsByTagName; an absent element keeps the field default.
        Element showParentNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_SHOWPARENT);
        if (showParentNode != null) {
            showParent = Boolean.valueOf(XmlUtility.getTextContent(showParentNode));
        }
        Element compressRowNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_COMPRESSROW);
        if (compressRowNode != null) {
            isCompressRow = Boolean.valueOf(XmlUtility.getTextContent(compressRowNode));
        }
        Element compressColumnNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_COMPRESSCOLUMN);
        if (compressColumnNode != null) {
            isCompressColumn = Boolean.valueOf(XmlUtility.getTextContent(compressColumnNode));
        }
        Element headNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_HEAD);
        if(headNode!= null) {
            head = XmlUtility.getTextContent(headNode);
        }
        
        Element tailNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_TAIL);
        if(tailNode != null) {
            tail = XmlUtility.getTextContent(tailNode);
        }
        
        Element viewSettingNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_VIEWSETTING);
        if(viewSettingNode != null) {
            viewSetting= XmlUtility.getTextContent(viewSettingNode);
        }

        showGridButton = (Boolean.valueOf(rootNode.getAttribute(ATTR_SHOWCOLUMNBUTTON)));
        
        // An empty or missing hierarchize attribute means true; any explicit value other than true
        // turns it off, so false and no both give false.
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS0USEDHIERARCHIZE))) {
            axis0UsedHierarchize = true;
        } else {
            axis0UsedHierarchize = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS0USEDHIERARCHIZE));
        }
        
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS1USEDHIERARCHIZE))) {
            axis1UsedHierarchize = true;
        } else {
            axis1UsedHierarchize = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS1USEDHIERARCHIZE));
        }
        
        alignCenter = Boolean.valueOf(rootNode.getAttribute(ATTR_ALIGN_CENTER));
        
        // Same rule as the hierarchize flags: view auto-refresh defaults to true when the
        // attribute is empty.
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH))) {
            viewAutoRefresh = true;
        } else {
            viewAutoRefresh = Boolean.valueOf(rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH));
        }
        
        discoverAutoRefresh = Boolean.valueOf(rootNode.getAttribute(ATTR_DISCOVER_AUTO_REFRESH));
        
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_FROZEN_ROW_HEADER))) {
            frozenRowHeader = false;
        } else {
            frozenRowHeader = Boolean.valueOf(rootNode.getAttribute(ATTR_FROZEN_ROW_HEADER));
        }
        
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_FROZEN_COLUMN_HEADER))) {
            frozenColumnHeader = false;
        } else {
            frozenColumnHeader = Boolean.valueOf(rootNode.getAttribute(ATTR_FROZEN_COLUMN_HEADER));
        }
        
        NodeList gridFiltersNode = rootNode.getElementsByTagName(ELEMENT_GRIDFILTERS);

        if (gridFiltersNode != null && gridFiltersNode.getLength() > 0) {
            NodeList gridFilterNodeList = ((Element) gridFiltersNode.item(0)).getElementsByTagName("GridFilter");
            
            for (int i = 0; i < gridFilterNodeList.getLength(); i++) {
                Element usedGridFilterNode = (Element) gridFilterNodeList.item(i);
                getGridFilters().add(new GridFilter(usedGridFilterNode));
            }
        }
        
        NodeList memPropSettingsNode = rootNode.getElementsByTagName(ELEMENT_MEMBERPROPERTYSETTTINGS);
        if (memPropSettingsNode != null && memPropSettingsNode.getLength() > 0) {
            NodeList memPropSettingNodeList = ((Element) memPropSettingsNode.item(0)).getElementsByTagName("MemberPropertySetting");
            for (int i = 0; i < memPropSettingNodeList.getLength(); i++) {
                Element memPropSettingNode = (Element) memPropSettingNodeList.item(i);
                getMemPropSettings().add(new MemberPropertySetting(memPropSettingNode));
            }
        }
	           
        // Each globalCustomMember entry triggers a DAO load by its id, so reading the document
        // needs the custom-member store to be available. The loaded object, not the id string,
        // becomes the map key, and toXmlNode writes its getId back.
        NodeList globalCustomMembersNode = rootNode.getElementsByTagName(ELEMENT_GLOBAL_CUSTOMERMEMBERS);
        if (globalCustomMembersNode != null && globalCustomMembersNode.getLength() > 0) {	           	
        	NodeList globalCustomMemberNodeList = ((Element) globalCustomMembersNode.item(0)).getElementsByTagName(ELEMENT_GLOBAL_CUSTOMERMEMBER);
        	for (int i = 0; i < globalCustomMemberNodeList.getLength(); i++) {
        		Element globalCustomMemberNode = (Element) globalCustomMemberNodeList.item(i);
        		String id = globalCustomMemberNode.getAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ID);
        		String alias = globalCustomMemberNode.getAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ALIAS);
        		this.modifiedGlobalCustomMemberAliasMap.put(OlapDAOFactory.getCustomMemberDAO().load(id), alias);
        	}
        }
        
        // item(0) gives null when no ClientConfig element exists, which the null check covers;
        // getTextContent also gathers the CDATA that toXmlNode writes.
        Element clientSettingNode = (Element)rootNode.getElementsByTagName(ELEMENT_CLIENTCONFIG).item(0);
        if (clientSettingNode != null) {
        	this.setClientConfig(clientSettingNode.getTextContent());
        }
        
        // Reads the element named CharDefine; without it the TableDefine from the field
        // initializer stays.
        NodeList charDefineNode = rootNode.getElementsByTagName("CharDefine");
        if(charDefineNode != null && charDefineNode.getLength() >0 ) {
            tableDefine = new TableDefine((Element) charDefineNode.item(0));
        }
        
        NodeList functionNodeList = rootNode.getElementsByTagName("Functions");
        if(functionNodeList != null && functionNodeList.getLength() >0 ) {
            NodeList fNodeList = ((Element) functionNodeList.item(0)).getElementsByTagName("ExtendFunction");
            for (int i = 0; i < fNodeList.getLength(); i++) {
                // functionList is declared further down, but field initializers run before the
                // constructor body, so the list already exists here; each ExtendFunction is built
                // with this queryBO.
                AbstractFunction func = FunctionFactory.fromXML(queryBO, (Element) fNodeList.item(i));
                this.getFunctionList().add(func);
            }
        }
        
        NodeList queryDefineNode = rootNode.getElementsByTagName(ELEMENT_QUERY_DEFINE);
        if(queryDefineNode != null && queryDefineNode.getLength() >0 ) {
            // An absent QueryDefine keeps queryDefine null, and toXmlNode then omits the element.
            this.setQueryDefine(QueryDefineUtil.nodeToDefine((Element)queryDefineNode.item(0)));
        }
        
        if (!StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_WARNING_ALIGN))) {
            warningAlign = rootNode.getAttribute(ATTR_WARNING_ALIGN);
        } else {
            warningAlign = "right";
        }
        
        // Must run after doc is assigned, because it reads the stored document rather than
        // rootNode.
        this.readOltpViewIdFromDocument();
    }
    
    // The view id is the segment between "OutputParameter." and the next dot of an output parameter id
    private void readOltpViewIdFromDocument() {
        Element rootNode = doc.getDocumentElement();
        NodeList parametersNodeList = rootNode.getElementsByTagName(ELEMENT_PARAMETERS);
        if (parametersNodeList != null && parametersNodeList.getLength() > 0) {
            NodeList parameterNodeList = ((Element) parametersNodeList.item(0)).getElementsByTagName(ELEMENT_PARAMETER);
            // Each parameter whose id carries the prefix overwrites oltpViewId, so the last one in
            // document order wins, and with none the field stays null. The search for the next dot
            // starts one character past the prefix: OutputParameter.v12.p yields v12, and an id
            // with no later dot makes substring throw on index -1.
            for (int i = 0; i < parameterNodeList.getLength(); i++) {
                Element parameterNode = (Element) parameterNodeList.item(i);
                String paramId = parameterNode.getAttribute("id");
                if(paramId.startsWith("OutputParameter.")) {
                    oltpViewId = paramId.substring("OutputParameter.".length(), paramId.indexOf('.', "OutputParameter.".length()+1));
                }
            }
        }
    }

    public boolean isViewAutoRefresh() {
        return viewAutoRefresh;
    }

    public void setViewAutoRefresh(boolean viewAutoRefresh) {
        this.viewAutoRefresh = viewAutoRefresh;
    }

    public boolean isDiscoverAutoRefresh() {
        return discoverAutoRefresh;
    }

    public void setDiscoverAutoRefresh(boolean discoverAutoRefresh) {
        this.discoverAutoRefresh = discoverAutoRefresh;
    }

    /**
     * Builds a new document from the current fields and leaves the stored doc untouched. List
     * sections, paging, pagerows, parameters, parametersLayout, the flag elements, Head, Tail, the
     * table define and Functions are always written, even when empty. ViewSetting and ClientConfig
     * are written only when non-empty, and QueryDefine only when it is set.
     */
    public Document toXmlNode() {
        Document doc = XmlUtility.newDocument();

        Element rootNode = doc.createElement(ELEMENT_OLAPREPORTSTATUS);
        doc.appendChild(rootNode);
        rootNode.setAttribute(ATTR_AUTO_REFRESH, String.valueOf(autoRefresh));
        rootNode.setAttribute(ATTR_SHOWCOLUMNBUTTON, String.valueOf(showGridButton));
        rootNode.setAttribute(ATTR_ISAXIS0USEDHIERARCHIZE, String.valueOf(axis0UsedHierarchize));
        rootNode.setAttribute(ATTR_ISAXIS1USEDHIERARCHIZE, String.valueOf(axis1UsedHierarchize));
        rootNode.setAttribute(ATTR_ALIGN_CENTER, String.valueOf(alignCenter));
        // chartAlign goes through String.valueOf, so a null becomes the text null, which the
        // constructor would read back as an alignment value.
        rootNode.setAttribute(ATTR_CHARTALIGN, String.valueOf(chartAlign));
        rootNode.setAttribute(ATTR_VIEW_AUTO_REFRESH, String.valueOf(viewAutoRefresh));
        rootNode.setAttribute(ATTR_DISCOVER_AUTO_REFRESH, String.valueOf(discoverAutoRefresh));
        rootNode.setAttribute(ATTR_WARNING_ALIGN, warningAlign);
        rootNode.setAttribute(ATTR_FROZEN_ROW_HEADER, String.valueOf(frozenRowHeader));
        rootNode.setAttribute(ATTR_FROZEN_COLUMN_HEADER, String.valueOf(frozenColumnHeader));
        
        Element usedCustomMembersNode = doc.createElement(ELEMENT_USEDCUSTOMMEMBERS);
        rootNode.appendChild(usedCustomMembersNode);
        for (CustomMember customMember : getUsedCustomMembers()) {
            // Each child builds its own element from the parent passed in, and that element is
            // appended here; named sets, subtotals, filters, grid filters and property settings
            // follow the same pattern.
            usedCustomMembersNode.appendChild(customMember.toXmlNode(usedCustomMembersNode));
        }

        Element usedNamedSetsNode = doc.createElement(ELEMENT_USEDNAMEDSETS);
        rootNode.appendChild(usedNamedSetsNode);
        for (NamedSet namedSet : getUsedNamedSets()) {
            usedNamedSetsNode.appendChild(namedSet.toXmlNode(usedNamedSetsNode));
        }

        Element subTotalInfos = doc.createElement(ELEMENT_SubtotalInfos);
        rootNode.appendChild(subTotalInfos);
        for (SubtotalInfo subTotalInfo : this.getSubtotalInfos()) {
            subTotalInfos.appendChild(subTotalInfo.toXmlNode(subTotalInfos));
        }

        // paging and pagerows are written as text children, which is the form the constructor
        // reads from the first child node.
        Element pagingNode = doc.createElement(ELEMENT_PAGING);
        rootNode.appendChild(pagingNode);
        Text pagingText = doc.createTextNode(String.valueOf(paging));
        pagingNode.appendChild(pagingText);

        Element pagingRows = doc.createElement(ELEMENT_PAGEROWS);
        rootNode.appendChild(pagingRows);
        Text rowsText = doc.createTextNode(String.valueOf(pageRows));
        pagingRows.appendChild(rowsText);

        Element parameterNode = doc.createElement(ELEMENT_PARAMETERS);
        rootNode.appendChild(parameterNode);
        // Only OutputOlapParameter and ReportParameterBO entries are written; any other IParameter
        // in the list is skipped and does not reach the saved document.
        for (IParameter param : this.getOutputParameters()) {
            if (param instanceof OutputOlapParameter) {
                parameterNode.appendChild(((OutputOlapParameter) param).toXmlNode(doc));
            } else if (param instanceof ReportParameterBO) {
                ReportParameterBO rpBO = (ReportParameterBO) param;
                Element oltpParameter = doc.createElement(ELEMENT_PARAMETER);
                oltpParameter.setAttribute("id", rpBO.getId());
                oltpParameter.setAttribute("name", rpBO.getName());
                oltpParameter.setAttribute("value", rpBO.getValue());
                oltpParameter.setAttribute("displayValue", rpBO.getDisplayValue());
                // The referenced default value must be a JSON array whose first element is an
                // array of at least two strings, value then display text. For example,
                // [["A","Alpha"]] writes defaultValue A and defaultDisplayValue Alpha; an empty
                // array makes get(0) throw.
                String defaultValue = rpBO.getReferencedParameter().getDefaultValue();
                JSONArray jarray = JSONArray.fromString(defaultValue);
                List<List<String>> values = JSONArray.toList(jarray );
                oltpParameter.setAttribute("defaultValue", values.get(0).get(0));
                oltpParameter.setAttribute("defaultDisplayValue", values.get(0).get(1));
                // These attributes are the ones resetParamsValue reads for report parameters: name
                // finds the parameter, and useDefaultValue chooses between the default pair and
                // the value pair.
                oltpParameter.setAttribute("useDefaultValue", String.valueOf(rpBO.isUseDefaultValue()));
                parameterNode.appendChild(oltpParameter);
            }
        }
        
        Element parametersLayoutNode = doc.createElement(ELEMENT_PARAMETERS_LAYOUT);
        rootNode.appendChild(parametersLayoutNode);
        if (this.paramLayout != null) {
            parametersLayoutNode.appendChild(doc.createTextNode(this.paramLayout));
        }

        Element filtersNode = doc.createElement(ELEMENT_FILTERS);
        rootNode.appendChild(filtersNode);
        for (Filter filter : this.getFilters()) {
            filtersNode.appendChild(filter.toXmlNode(filtersNode));
        }

        // These booleans are written as text, and the constructor's Boolean.valueOf on that text
        // restores them.
        Element showParentNode = doc.createElement(ELEMENT_SHOWPARENT);
        XmlUtility.setTextContent(showParentNode, String.valueOf(this.isShowParent()));
        rootNode.appendChild(showParentNode);

        Element compressRowNode = doc.createElement(ELEMENT_COMPRESSROW);
        XmlUtility.setTextContent(compressRowNode, String.valueOf(this.isCompressRow()));
        rootNode.appendChild(compressRowNode);
        
        Element compressColumnNode = doc.createElement(ELEMENT_COMPRESSCOLUMN);
        XmlUtility.setTextContent(compressColumnNode, String.valueOf(this.isCompressColumn()));
        rootNode.appendChild(compressColumnNode);
        
        Element headNode = doc.createElement(ELEMENT_HEAD);
        XmlUtility.setTextContent(headNode, this.getHead());
        rootNode.appendChild(headNode);
        
        Element tailNode = doc.createElement(ELEMENT_TAIL);
        XmlUtility.setTextContent(tailNode, this.getTail());
        rootNode.appendChild(tailNode);
        
        // Written as CDATA so markup inside the view setting is kept; the constructor reads it
        // back as text content.
        if(!StringUtil.isNullOrEmpty(this.getViewSetting())) {
            Element viewSettingNode = doc.createElement(ELEMENT_VIEWSETTING);
            rootNode.appendChild(viewSettingNode);
            viewSettingNode.appendChild(doc.createCDATASection(this.getViewSetting()));
        }
        
        Element girdFiltersNode = doc.createElement(ELEMENT_GRIDFILTERS);
        rootNode.appendChild(girdFiltersNode);
        for (GridFilter gridFilter : getGridFilters()) {
            girdFiltersNode.appendChild(gridFilter.toXmlNode(girdFiltersNode));
        }
        
        Element memberPropSettingsNode = doc.createElement(ELEMENT_MEMBERPROPERTYSETTTINGS);
        rootNode.appendChild(memberPropSettingsNode);
        for (MemberPropertySetting memPropSettting : getMemPropSettings()){    
        	memberPropSettingsNode.appendChild(memPropSettting.toXmlNode(memberPropSettingsNode));
        }
        
        Element globalCustomMembersNode = doc.createElement(ELEMENT_GLOBAL_CUSTOMERMEMBERS);
        rootNode.appendChild(globalCustomMembersNode);
        // HashMap iteration order is unspecified, so the order of these entries can differ between
        // saves.
        for (Map.Entry<CustomMember, String> globalCustom : modifiedGlobalCustomMemberAliasMap.entrySet() ) {
        	Element globalCustomMemberNode = doc.createElement(ELEMENT_GLOBAL_CUSTOMERMEMBER);
        	globalCustomMemberNode.setAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ID, globalCustom.getKey().getId());
        	globalCustomMemberNode.setAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ALIAS, globalCustom.getValue());
        	globalCustomMembersNode.appendChild(globalCustomMemberNode);
        }
        
        if (!StringUtil.isNullOrEmpty(getClientConfig())) {        	
        	Element clientConfigNode = doc.createElement(ELEMENT_CLIENTCONFIG);
        	rootNode.appendChild(clientConfigNode);
        	clientConfigNode.appendChild(doc.createCDATASection(this.getClientConfig()));
        }
        
        // Appended unconditionally, so tableDefine must be non-null here.
        rootNode.appendChild(tableDefine.toXmlNode(rootNode));
        
        Element functionNode = doc.createElement("Functions");
        rootNode.appendChild(functionNode);
        // Each function writes its own element; the constructor reads back only ExtendFunction
        // elements under Functions.
        for(AbstractFunction func : this.getFunctionList()) {
            Element fNode = func.toXML(doc);
            functionNode.appendChild(fNode);
        }
        
        if(this.getQueryDefine() != null) {
            Element queryDefineNode = doc.createElement(ELEMENT_QUERY_DEFINE);
            QueryDefineUtil.defineToNode(queryDefineNode, this.getQueryDefine());
            rootNode.appendChild(queryDefineNode);
        }

        return doc;
    }
    
    
    /**
     * @return Returns the outputParameters.
     */
    public List<IParameter> getOutputParameters() {
        return outputParameters;
    }

    /**
     * Scans the list in order and returns the first parameter whose id equals paramId, or null
     * when none matches; it holds this object's lock during the scan.
     */
    public synchronized IParameter searchParameter(String paramId) {
        for (IParameter param : outputParameters) {
            if (param.getId().equals(paramId)) {
                return param;
            }
        }
        return null;
    }

    /**
     * 
     * @param param
     * @return 是否已存在参数
     */
    public boolean addOutputParameter(IParameter param) {
        // Counts uses per id: the first add stores the parameter and returns false, and later adds
        // with the same id only raise the count and return true, keeping the first stored object
        // rather than the new one. Adding p1 twice leaves one p1 in the list with a count of 2.
        Integer timeInt = parameterUsedTimeMap.get(param.getId());
        int time = 1;
        boolean exist = false;
        if(timeInt != null) {
            time = timeInt + 1;
            exist = true;
        } else {
            this.getOutputParameters().add(param);
        }
        parameterUsedTimeMap.put(param.getId(), time);
        return exist;
    }

    /**
     * Removes the parameter only when its last use goes. With a count of 2, one call leaves the
     * count at 1 and returns false, and the next call removes every list entry with that id, drops
     * the count and returns true. Unknown ids return false.
     */
    public boolean removeOutputParameter(String paramId) {
        Integer timeInt = parameterUsedTimeMap.get(paramId);
        if(timeInt == null) {
            return false;
        }
        if(timeInt != 1) {
            int time = timeInt -1;
            parameterUsedTimeMap.put(paramId, time);
            return false;
        }
        // Removes through the iterator so entries can be deleted while walking the list without a
        // concurrent-modification failure.
        Iterator<IParameter> it = this.getOutputParameters().iterator();
        while(it.hasNext()) {
            IParameter param= it.next();
            if(param.getId().equals(paramId)) {
                it.remove();
            }
        }
        parameterUsedTimeMap.remove(paramId);
        return true;
    }
    
    /**
     * @return Returns the subTotalInfos.
     */
    public List<SubtotalInfo> getSubtotalInfos() {
        return subTotalInfos;
    }
    
    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * @return Returns the paging.
     */
    public boolean isPaging() {
        return paging;
    }

    public void setPaging(boolean paging) {
        this.paging = paging;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /**
     * @return Returns the startIndex.
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Matches parameters by name, not id, and updates every one with that name. An empty or null
     * display value falls back to the raw value, so value A with display value "" sets both to A.
     */
    public void setParameterValue(String name, String value, String displayValue) {

        for (IParameter outputParameter : outputParameters) {
            if (outputParameter.getName().equals(name)) {
                if (StringUtil.isNullOrEmpty(displayValue)) {
                    displayValue = value;
                }
                outputParameter.setValue(value, displayValue);
            }
        }

    }

    /**
     * Applies to each entry with the matching id that is an OutputOlapParameter or a
     * ReportParameterBO; matching entries of other types are left unchanged.
     */
    public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {

        for (IParameter outputParameter : this.outputParameters) {
            if (outputParameter instanceof OutputOlapParameter && outputParameter.getId().equals(paramId)) {
                ((OutputOlapParameter) outputParameter).setUseDefaultValue(useDefaultValue);
            } else if(outputParameter instanceof ReportParameterBO && outputParameter.getId().equals(paramId)){
                ReportParameterBO rpBO = (ReportParameterBO) outputParameter;
                rpBO.setUseDefaultValue(useDefaultValue);
            }
        }
    }

    public boolean isShowParent() {
        return showParent;
    }

    public void setShowParent(boolean showParent) {
        this.showParent = showParent;
    }

    /**
     * Never returns null, so callers and toXmlNode get an empty string when head was set to null;
     * getTail does the same for tail.
     */
    public String getHead() {
        return head == null ? "": head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getTail() {
        return tail == null ? "": tail;
    }

    public void setTail(String tail) {
        this.tail = tail;
    }

    public boolean isCompressRow() {
        return isCompressRow;
    }

    public void setCompressRow(boolean isCompressRow) {
        this.isCompressRow = isCompressRow;
    }
    
    public boolean isCompressColumn() {
        return isCompressColumn;
    }
    
    public void setCompressColumn(boolean isCompressColumn) {
        this.isCompressColumn = isCompressColumn;
    }
    
    //重置最初值
    public void resetParamsValue() {
    	// Restores values from the document given to the constructor, not from the last toXmlNode
    	// result, and needs doc to be set. Every saved parameter element is compared with every
    	// output parameter, so the work grows with the product of both counts.
    	Element rootNode = doc.getDocumentElement();
        NodeList parametersNodeList = rootNode.getElementsByTagName(ELEMENT_PARAMETERS);
        if (parametersNodeList != null && parametersNodeList.getLength() > 0) {
            NodeList parameterNodeList = ((Element) parametersNodeList.item(0)).getElementsByTagName(ELEMENT_PARAMETER);
            for (int i = 0; i < parameterNodeList.getLength(); i++) {
                Element parameterNode = (Element) parameterNodeList.item(i);
                String paramId = parameterNode.getAttribute("id");
                for(IParameter param : this.getOutputParameters()) {
                	if(param instanceof OutputOlapParameter) {
                		OutputOlapParameter outputOlapParameter= (OutputOlapParameter) param;
                		boolean match = false;
                		// An OLAP parameter with a different id can still match a saved dice
                		// custom-member parameter. Its component define JSON holds a hierarchy
                		// JSON string, whose id is loaded through the DAO to a hierarchy name.
                		// That name is looked up as a unique name in the OLAP model, and the
                		// prefix plus the hierarchy label must equal the saved id, so label Region
                		// matches _BOF_Dice_CustomerMember_Region.
                		if(!outputOlapParameter.getId().equals(paramId)) {
                			if(outputOlapParameter.getId().startsWith("_BOF_Dice_CustomerMember_") && outputOlapParameter.getComponentDefine()!= null){
                				JSONObject compDefine = JSONObject.fromString(outputOlapParameter.getComponentDefine());
                				String hierDefineStr = compDefine.has("hierarchy")?compDefine.getString("hierarchy") : null;
                				if(hierDefineStr != null){
                					JSONObject hierDefine = JSONObject.fromString(hierDefineStr);
                        			String hierId = hierDefine.getString("id");
                        			String hierName = OlapDAOFactory.getDimensionHierarchyDAO().load(hierId).getName();
                        			XMLA_Hierarchy hier = queryBO.getOlapModel().lookupHierByUName(hierName);
                        			if(("_BOF_Dice_CustomerMember_"+hier.getLabel()).equals(paramId)){
                        				match = true;
                        			}
                				}
                			}
                			// Without an id match or a hierarchy match, this parameter is skipped
                			// for the current saved element.
                			if(!match){
                				continue;
                			}
                		}
                		
                    	// The saved element overwrites the parameter's state; if it then says to
                    	// use the default, the parameter panel copies the default into the current
                    	// value.
                    	outputOlapParameter.initFrom(parameterNode);

                    	if(outputOlapParameter.isUseDefaultValue() ) {
                    		queryBO.getParameterPanel().setParamCurrentValueFromDefaultValue(outputOlapParameter);
                    	}
                    	
                    	// The restored current value is also pushed into the MDX parameter with
                    	// the same id so the next query run sees it; a parameter absent from that
                    	// map keeps only its own state.
                    	Map<String, Parameter> map = this.queryBO.getOlapModel().getPQuery().getParaMap();
                    	Parameter p = map.get(outputOlapParameter.getId());
                    	if(p != null) {
                    		// A Member value is passed as one string, and a MemberSet value must
                    		// be a JSON array of strings, so ["a","b"] becomes a two-element list;
                    		// other types are not pushed.
                    		if(outputOlapParameter.getType().equals("Member")){
                    			p.setOValue(new MemberValue(outputOlapParameter.getCurrentValue()));
                    		} else if(outputOlapParameter.getType().equals("MemberSet")){
                    			JSONArray jarray = JSONArray.fromString(outputOlapParameter.getCurrentValue());
                    			List<String> values = new ArrayList<String>();
                    			int len = jarray.length();
                    			for(int z = 0; z < len; z++){
                    				values.add(jarray.getString(z));
                    			}
                    			p.setOValue(new MemberSetValue(values));
                    		}
                    	}
                	} else if(param instanceof ReportParameterBO) {
                		// Report parameters are matched by name rather than id, so every report
                		// parameter with the saved name receives the saved values.
                		String name = parameterNode.getAttribute("name");
                		if(param.getName().equals(name)) {
                			ReportParameterBO rpBO = (ReportParameterBO) param;
                			// A missing attribute reads as an empty string, which parseBoolean
                			// turns into false, so the saved value and displayValue are restored.
                			if(parameterNode.getAttribute("useDefaultValue") != null) {
                				boolean useDefaultValue = Boolean.parseBoolean(parameterNode.getAttribute("useDefaultValue"));
                				rpBO.setUseDefaultValue(useDefaultValue);
                				
                				if(useDefaultValue) {
                					rpBO.setValue(parameterNode.getAttribute("defaultValue"));
                					rpBO.setDisplayValue(parameterNode.getAttribute("defaultDisplayValue"));
                				} else {
                					rpBO.setValue(parameterNode.getAttribute("value"));
                					rpBO.setDisplayValue(parameterNode.getAttribute("displayValue"));
                				}
                			}
                		}
                	}
                }
            }
        }
    }

    public boolean getAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Takes a Boolean, so passing null fails when it is unboxed into the primitive field.
     */
    public void setAutoRefresh(Boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }
    
    public String getViewSetting() {
        return viewSetting;
    }
    
    public void setViewSetting(String viewSetting) {
        this.viewSetting = viewSetting;
    }
    
    public Map<String, String> getHierarchiesOnDice() {
        return hierarchiesOnDice;
    }

    public List<String> getChartClientIdList() {
        return chartClientIdList;
    }

    /**
     * Creates and stores an empty chart list on the query when it is missing, so callers can add
     * charts to the returned list; olapQuery must be set.
     */
    public List<OlapQueryChart> getOlapQueryChartList() {
        if (this.olapQuery.getCharts() == null) {
            this.olapQuery.setCharts(new ArrayList<OlapQueryChart>());
        }
        return this.olapQuery.getCharts();
    }

    public OlapQuery getOlapQuery() {
        return olapQuery;
    }
    
    public void setOlapQuery(OlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }
    
    /**
     * Replaces the list without touching parameterUsedTimeMap, so the counts stay tied to ids that
     * may no longer be in the new list.
     */
    public void setOutputParameters(List<IParameter> outputParameters) {
        this.outputParameters = outputParameters;
    }

    /**
     * @return Returns the showGridButton.
     */
    public boolean isShowGridButton() {
        return showGridButton;
    }

    public void setShowGridButton(boolean showGridButton) {
        this.showGridButton = showGridButton;
    }

    /**
     * @return Returns the gridFilters.
     */
    public List<GridFilter> getGridFilters() {
        return gridFilters;
    }

    public void setGridFilters(List<GridFilter> gridFilters) {
        this.gridFilters = gridFilters;
    }
    
    /**
     * Works with setUpdatedOlapParam to record which parameter ids were updated; recorded ids stay
     * for the life of this object.
     */
    public boolean containsByUpdatedOlapParam(String paramId) {
        return updatedParamIdSet.contains(paramId);
    }
    
    public void setUpdatedOlapParam(String paramId) {
        updatedParamIdSet.add(paramId);
    }

    public boolean isAxis0UsedHierarchize() {
        return axis0UsedHierarchize;
    }

    public void setAxis0UsedHierarchize(boolean axis0UsedHierarchize) {
        this.axis0UsedHierarchize = axis0UsedHierarchize;
    }

    public boolean isAxis1UsedHierarchize() {
        return axis1UsedHierarchize;
    }

    public void setAxis1UsedHierarchize(boolean axis1UsedHierarchize) {
        this.axis1UsedHierarchize = axis1UsedHierarchize;
    }
    
    /**
     * Loads the custom member by id through the DAO on every call and stores the alias under it,
     * replacing any earlier alias for an equal member; toXmlNode writes these entries back as
     * globalCustomMember elements.
     */
    public void setGlobalCustomMemberAlias(String id, String alias) {
    	this.modifiedGlobalCustomMemberAliasMap.put(OlapDAOFactory.getCustomMemberDAO().load(id), alias);
    }
    
    public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap() {
    	return modifiedGlobalCustomMemberAliasMap;
    }

	public String getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(String clientConfig) {
		this.clientConfig = clientConfig;
	}

    public String getChartAlign() {
        return chartAlign;
    }

    public void setChartAlign(String chartAlign) {
        this.chartAlign = chartAlign;
    }

    public TableDefine getTableDefine() {
        return tableDefine;
    }

    public void setTableDefine(TableDefine tableDefine) {
        this.tableDefine = tableDefine;
    }

    /**
     * Declared after the constructor, but field initializers run before constructor bodies, so the
     * constructor can already fill it.
     */
    private List<AbstractFunction> functionList = new ArrayList<AbstractFunction>();

    public List<AbstractFunction> getFunctionList() {
        return functionList;
    }

    public boolean isAlignCenter() {
        return alignCenter;
    }

    public void setAlignCenter(boolean alignCenter) {
        this.alignCenter = alignCenter;
    }
    
    public String getWarningAlign() {
        return warningAlign;
    }

    public void setWarningAlign(String warningAlign) {
        this.warningAlign = warningAlign;
    }

    /**
     * toXmlNode writes no element of its own for this value; the constructor derives it again from
     * the parameter ids in the document.
     */
    public String getOltpViewId() {
        return oltpViewId;
    }

    public void setOltpViewId(String oltpViewId) {
        this.oltpViewId = oltpViewId;
    }

    public boolean isFrozenColumnHeader() {
        return frozenColumnHeader;
    }

    public void setFrozenColumnHeader(boolean frozenColumnHeader) {
        this.frozenColumnHeader = frozenColumnHeader;
    }

    public boolean isFrozenRowHeader() {
        return frozenRowHeader;
    }

    public void setFrozenRowHeader(boolean frozenRowHeader) {
        this.frozenRowHeader = frozenRowHeader;
    }

    /**
     * Returns the live count map, so editing it directly skips the bookkeeping that
     * addOutputParameter and removeOutputParameter keep with the parameter list.
     */
    public Map<String, Integer> getParameterUsedTimeMap() {
        return parameterUsedTimeMap;
    }

}
