package bof.olap.query;

import bof.BOFException;
import bof.cache.CacheBuilderFactory;
import bof.olap.OlapErrorCode;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.ExpressionUtil;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.Node;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SelectionType;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.param.IParameter;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import com.galtanor.report.ReportParameterBO;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapQueryBO implements IOlapQueryBO {
    private Cube cube;
    private XMLA_Model olapModel;
    private Map<String, String> paramsValue = new HashMap();
    private List<CustomMember> customMembers = new ArrayList();
    private List<CustomMember> globalCustomMembers = new ArrayList();
    private QueryStatus queryStatus = new QueryStatus(this);
    private List<NamedSet> namedSets = new ArrayList();
    private List<AbstractFunction> useFunctionList = new ArrayList();

    /**
     * Calculated members and sets are taken off the axes in the first passes and dropped only in
     * the last passes, so no axis still names a definition that is gone. Keep this order.
     */
    private void removeSubtotalInfosFromAxis() {
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            // -1 means the function's hierarchy is on no axis, so there is nothing to remove.
            if (ordinal == -1)
                continue;
            if (!func.isValidate())
                continue;
            removeMembersFromAxisWithOutClear(ordinal, func.getDimensionName(), func.getHierarchyName(),
                    new String[] { func.getHierarchyName() + ".[" + func.getExpMemberName() + "]" });
        }

        // This pass has no isValidate check, so the set formula is removed even for a function
        // that failed validation.
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            if (ordinal == -1) {
                continue;
            }

            String setName = "[" + func.getExpSetName() + "]";
            if (this.olapModel.getPQuery().isContainFormula(setName)) {
                this.olapModel.getPQuery().removeFormula(setName);
            }
        }

        // A subtotal member is named from its info, e.g. hierarchy "[Time]" and name "Q" give
        // "[Time].[BOF_Subtotal_Q]". The drop pass below must build the same string.
        for (int i = 0; i < this.queryStatus.getSubtotalInfos().size(); ++i) {
            SubtotalInfo sti = (SubtotalInfo) this.queryStatus.getSubtotalInfos().get(i);
            int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
            if (ordinal != -1)
                removeMembersFromAxisWithOutClear(ordinal, sti.getDimensionName(), sti.getHierUniqueName(),
                        new String[] { sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]" });
        }
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            if (ordinal == -1)
                continue;
            if (!func.isValidate())
                continue;
            dropCustomMember(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]");
        }

        for (int i = 0; i < this.queryStatus.getSubtotalInfos().size(); ++i) {
            SubtotalInfo sti = (SubtotalInfo) this.queryStatus.getSubtotalInfos().get(i);
            int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
            if (ordinal != -1)
                dropCustomMember(sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]");
        }
    }

    public List<SubtotalInfo> getSubtotalInfos() {
        return this.queryStatus.getSubtotalInfos();
    }

    public void addSubtotalInfo(SubtotalInfo sti) {
        this.queryStatus.getSubtotalInfos().add(sti);
    }

    public void delSubtotalInfoByName(String stiName) {
        // Walks backwards so that removing index i does not shift an unvisited entry into it.
        // Every matching entry is removed, not just the first.
        for (int i = this.queryStatus.getSubtotalInfos().size() - 1; i >= 0; --i)
            if (((SubtotalInfo) this.queryStatus.getSubtotalInfos().get(i)).getName().equals(stiName))
                this.queryStatus.getSubtotalInfos().remove(i);
    }

    public void delSubtotalInfoByHierarchyName(String hierarchyName) {
        for (int i = this.queryStatus.getSubtotalInfos().size() - 1; i >= 0; --i)
            if (((SubtotalInfo) this.queryStatus.getSubtotalInfos().get(i)).getHierUniqueName().equals(hierarchyName))
                this.queryStatus.getSubtotalInfos().remove(i);
    }

    public void clearSubtotalInfos() {
        this.queryStatus.getSubtotalInfos().clear();
    }

    public String getParameterDisplayValueById(String paramId) {
        IParameter param = getOutputParameterById(paramId);
        return getParameterDisplayValue(param);
    }

    public String getParameterDisplayValueByName(String paramName) {
        IParameter param = getOutputParameterByName(paramName);
        return getParameterDisplayValue(param);
    }

    /**
     * A null parameter or one of any other type yields "". A null or empty display value falls
     * back to the raw value.
     */
    private String getParameterDisplayValue(IParameter param) {
        if (param == null) {
            return "";
        }
        if ((param instanceof ReportParameterBO)) {
            ReportParameterBO rp = (ReportParameterBO) param;
            String displayValue = rp.getDisplayValue();
            if (StringUtil.isNullOrEmpty(displayValue)) {
                displayValue = rp.getValue();
            }
            return displayValue;
        }
        if ((param instanceof OutputOlapParameter)) {
            OutputOlapParameter apParam = (OutputOlapParameter) param;
            String displayValue = apParam.getCurrentDisplayValue();
            if (StringUtil.isNullOrEmpty(displayValue)) {
                displayValue = apParam.getCurrentValue();
            }
            return displayValue;
        }

        return "";
    }

    public void setParameterValue(String name, String value, String displayValue) {
        // The value is kept both here and in the query status, which also records the display
        // value.
        this.paramsValue.put(name, value);
        this.queryStatus.setParameterValue(name, value, displayValue);
    }

    public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {
        this.queryStatus.setParameterUseDefaultValue(paramId, useDefaultValue);
    }

    /**
     * Checks for a clash in this order: global members of the cube by name, then by alias, then
     * this session's members, then a real member of that unique name in the cube. Any clash throws
     * DUPLICATE_FOLDER.
     */
    public void addCustomMember(CustomMember customMember) {
        String uniqueName;
        // The unique name hangs under the parent when one is given, else under the hierarchy. For
        // example, "[Product]" and "X" give "[Product].[X]", and parent "[Product].[All]" gives
        // "[Product].[All].[X]".
        if (StringUtil.isNullOrEmpty(customMember.getParentName())) {
            uniqueName = customMember.getHierarchyName() + ".[" + customMember.getName() + "]";
        } else {
            uniqueName = customMember.getParentName() + ".[" + customMember.getName() + "]";
        }
        // Id and unique name are set before the checks, so a rejected member is still changed.
        customMember.setId(UUIDGenerator.generate());
        customMember.setUniqueName(uniqueName);
        List sameUniqueNameCustomerMember = OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndName(
                this.cube.getId(), customMember.getName());
        if (sameUniqueNameCustomerMember.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getName());
        }
        List sameAliasCustomerMember = OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndAlias(this.cube.getId(),
                customMember.getAlias());
        if (sameAliasCustomerMember.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getAlias());
        }

        for (CustomMember current : this.customMembers) {
            if (StringUtil.equals(current.getName(), customMember.getName())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getName());
            }
            if (StringUtil.equals(current.getAlias(), customMember.getAlias())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getAlias());
            }
        }

        try {
            this.olapModel.retrieveMember(uniqueName);
            // A non-null lookup after retrieval means the cube already has a member with this
            // unique name.
            Object member = this.olapModel.lookupMemberByUName(uniqueName);
            if (member != null)
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(uniqueName);
        } catch (OlapException ex) {
            // a missing member is expected here; any other failure is an error
            if (ex.getMessage().indexOf("could not find member") < 0)
                throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
        }
        // Added only after every duplicate check has passed.
        this.customMembers.add(customMember);
    }

    public List<CustomMember> getCustomMembers() {
        return this.customMembers;
    }

    /**
     * Returns the removed member's unique name, or null if no member has this id. A member in use
     * is first taken off the dice or axis that holds it. If it is in use but on none of them, it
     * is only unmarked as used.
     */
    public String removeCustomMember(String id) {
        for (Iterator it = getCustomMembers().iterator(); it.hasNext();) {
            CustomMember customMember = (CustomMember) it.next();
            if (customMember.getId().equals(id)) {
                if (getUsedCustomMemberById(id) != null) {
                    int axis = getCustomMemberAxis(customMember);
                    if (axis != -1) {
                        // axis 2 stands for the dice (slicer)
                        if (axis == 2)
                            removeMembersFromDice(new String[] { customMember.getUniqueName() });
                        else
                            removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
                                    new String[] { customMember.getUniqueName() });
                    } else {
                        removeUsedCustomMember(id);
                    }
                }
                it.remove();
                return customMember.getUniqueName();
            }
        }
        return null;
    }

    /**
     * Returns 2 for the dice, otherwise the index of the first axis that selects the member, or
     * -1. The dice is checked first, so it wins when the member appears in both.
     */
    private int getCustomMemberAxis(CustomMember customMember) {
        OlapQueryDefine queryDefine = getCurrentQueryState();
        if (queryDefine.getDice() != null) {
            if (isCustomMemberInAxis(customMember, queryDefine.getDice())) {
                return 2;
            }
        }
        for (int i = 0; i < queryDefine.getAxisList().size(); ++i) {

            if (isCustomMemberInAxis(customMember, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
                return i;
        }
        return -1;
    }

    private boolean isCustomMemberInAxis(CustomMember customMember, OlapQueryAxisDefine olapQueryAxisDefine) {
        List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
        for (HierarchyDefine hierarchyDefine : hierList) {
            List<Selection> selectionList = hierarchyDefine.getSelections();
            for (Selection selection : selectionList) {
                // Only CUSTOM_XMLA_MEMBER selections are compared, by exact MDX text against the
                // unique name.
                if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER)) {
                    String mdx = selection.getMdx();
                    if (StringUtil.equals(mdx, customMember.getUniqueName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public CustomMember getCustomMember(String id) {
        for (CustomMember customMember : getCustomMembers()) {
            if (customMember.getId().equals(id)) {
                return customMember;
            }
        }

        return null;
    }

    /**
     * Matches on unique name, not on the short name. Global members come first and are refreshed
     * from the stored copy, taking its alias and MDX. The session list is searched only if no
     * global member matches.
     */
    public CustomMember getCustomMemberByName(String name) {
        for (CustomMember customMember : this.globalCustomMembers) {
            if (customMember.getUniqueName().equals(name)) {
                CustomMember dbCustomMember = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(
                        customMember.getId());
                // The global member was deleted from storage after this query loaded it.
                if (dbCustomMember == null) {
                    throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(customMember
                            .getAlias());
                }

                customMember.setAlias(dbCustomMember.getAlias());
                customMember.setMdxDefine(dbCustomMember.getMdxDefine());
                return customMember;
            }
        }

        for (CustomMember customMember : getCustomMembers()) {
            if (customMember.getUniqueName().equals(name)) {
                return customMember;
            }
        }
        return null;
    }

    /**
     * Same duplicate rules as addCustomMember, minus the cube member lookup: global by name,
     * global by alias, then this session's sets.
     */
    public void addNamedSet(NamedSet namedSet) {
        List<NamedSet> sameNameNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndName(
                this.cube.getId(), namedSet.getName());
        if (sameNameNamedSets.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getName());
        }
        List<NamedSet> sameAliasNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndAlias(
                this.cube.getId(), namedSet.getAlias());
        if (sameAliasNamedSets.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getAlias());
        }
        for (NamedSet current : this.namedSets) {
            if (StringUtil.equals(current.getName(), namedSet.getName()))
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getName());
            if (StringUtil.equals(current.getAlias(), namedSet.getAlias())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getAlias());
            }
        }
        this.namedSets.add(namedSet);
    }

    public List<NamedSet> getNamedSets() {
        return this.namedSets;
    }

    /**
     * Returns the set's name, or null if no set has this id. The set is referenced on axes as "["
     * + name + "]", the same form isNamedSetInAxis matches.
     */
    public String removeNamedSet(String id) {
        for (Iterator it = getNamedSets().iterator(); it.hasNext();) {
            NamedSet namedSet = (NamedSet) it.next();
            if (namedSet.getId().equals(id)) {
                if (getUsedNamedSetById(id) != null) {
                    int axis = getNamedSetAxis(namedSet);
                    if (axis != -1) {
                        if (axis == 2)
                            removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" });
                        else
                            removeMembersFromAxis(axis, null, namedSet.getHierarchyName(),
                                    new String[] { "[" + namedSet.getName() + "]" });
                    } else {
                        removeUsedCustomMember(id);
                    }
                }
                it.remove();
                return namedSet.getName();
            }
        }
        return null;
    }

    private int getNamedSetAxis(NamedSet namedSet) {
        OlapQueryDefine queryDefine = getCurrentQueryState();
        if (queryDefine.getDice() != null) {
            if (isNamedSetInAxis(namedSet, queryDefine.getDice())) {
                return 2;
            }
        }
        for (int i = 0; i < queryDefine.getAxisList().size(); ++i) {
            if (isNamedSetInAxis(namedSet, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
                return i;
        }
        return -1;
    }

    private boolean isNamedSetInAxis(NamedSet namedSet, OlapQueryAxisDefine olapQueryAxisDefine) {
        List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
        for (HierarchyDefine hierarchyDefine : hierList) {
            List<Selection> selectionList = hierarchyDefine.getSelections();
            for (Selection selection : selectionList) {
                if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET)) {
                    String mdx = selection.getMdx();
                    if (StringUtil.equals(mdx, "[" + namedSet.getName() + "]")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public NamedSet getNamedSet(String id) {
        for (NamedSet namedSet : getNamedSets()) {
            if (namedSet.getId().equals(id)) {
                return namedSet;
            }
        }

        return null;
    }

    public void addUsedCustomMember(CustomMember customMember) {
        // If this global member's alias was changed in this query, the changed alias replaces the
        // member's own. The first match by unique name wins.
        for (Map.Entry<CustomMember, String> entry : this.queryStatus.getModifiedGlobalCustomMemberAliasMap()
                .entrySet()) {
            if (((CustomMember) entry.getKey()).getUniqueName().equals(customMember.getUniqueName())) {
                customMember.setAlias((String) entry.getValue());
                break;
            }
        }
        this.queryStatus.getUsedCustomMembers().add(customMember);
    }

    public void createCustomMember(CustomMember customMember) {
        // parseMDXDefine defines on the model any member or set the definition references that is
        // not yet used. Nested references are therefore defined before this member.
        String mdxDefine = parseMDXDefine(customMember.getMdxDefine());
        // The MDX is quoted only when it neither starts nor ends with a quote. For example, "a+b"
        // becomes "'a+b'", while "'a+b'" is left as is.
        if (!mdxDefine.startsWith("'")&&!mdxDefine.endsWith("'"))
        	mdxDefine = "'"+mdxDefine+"'";
        if (!StringUtil.isNullOrEmpty(customMember.getSolveOrder())) {
            // A solve order that does not parse as an int falls back to 1. For example, "3"
            // appends ", SOLVE_ORDER = 3" after the quoted MDX.
            int solveOrder = 1;
            try {
                solveOrder = Integer.parseInt(customMember.getSolveOrder());
            } catch (Exception e) {
            }
            mdxDefine = mdxDefine + ", SOLVE_ORDER = " + solveOrder;
        }

        String memberCaption = customMember.getAlias();
        // An empty alias makes the caption fall back to the member's name.
        if (StringUtil.isNullOrEmpty(memberCaption)) {
            memberCaption = customMember.getName();
        }
        // Cached model results are cleared before the new member is defined.
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
        createCustomMember(customMember.getHierarchyName(), customMember.getParentName(), customMember.getName(),
                mdxDefine, memberCaption);
    }

    /**
     * Same expansion as parseMDXDefine, except that APPARAM and PARAM nodes are not matched here.
     * They fall to the default branch as plain MDX text, with no parameter created.
     */
    public String parseSimpleMDXDefine(String mdxDefine) {
        ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
        List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
        StringBuilder sb = new StringBuilder();
        for (Node childNode : childNodes) {
            switch (childNode.getNodeType()) {
                case CUSTOMMEMBER:
                    CustomMemberNode cmNode = (CustomMemberNode) childNode;
                    String customMemberid = cmNode.getId();
                    CustomMember cm = getCustomMemberById(customMemberid);
                    if (cm == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    // A referenced member is defined on the model and marked used only on its
                    // first reference. Later references just emit its unique name.
                    if (getUsedCustomMemberById(customMemberid) == null) {
                        createCustomMember(cm);
                        addUsedCustomMember(cm);
                    }

                    sb.append(cm.getUniqueName());
                    break;
                case NAMEDSET:
                    NamedSetNode nsNode = (NamedSetNode) childNode;
                    String nsId = nsNode.getId();
                    NamedSet ns = getNamedSetById(nsId);
                    if (ns == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    if (getUsedNamedSetById(nsId) == null) {
                        createNamedSet(ns);
                        addUsedNamedSet(ns);
                    }

                    sb.append("[" + ns.getName() + "]");
                    break;
                case FUNCTION:
                    FunctionNode fNode = (FunctionNode) childNode;

                    // Functions render with the cube id and this query, so they can resolve
                    // against this query's state.
                    sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
                    break;
                default:
                    sb.append(childNode.toMdxString());
            }
        }

        return sb.toString();
    }

    /**
     * Turns a stored definition into MDX the model can run. Custom member and named set references
     * become unique names, which are defined on first use. Parameter nodes also register their
     * parameter before emitting their text.
     */
    public String parseMDXDefine(String mdxDefine) {
        ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
        List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
        StringBuffer sb = new StringBuffer();
        for (Node childNode : childNodes) {
            switch (childNode.getNodeType()) {
                case CUSTOMMEMBER:
                    CustomMemberNode cmNode = (CustomMemberNode) childNode;
                    String customMemberid = cmNode.getId();
                    CustomMember cm = getCustomMemberById(customMemberid);
                    if (cm == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    // Marked used only after createCustomMember returns, so the check above stays
                    // null for the whole of a nested definition.
                    if (getUsedCustomMemberById(customMemberid) == null) {
                        createCustomMember(cm);
                        addUsedCustomMember(cm);
                    }

                    sb.append(cm.getUniqueName());
                    break;
                case NAMEDSET:
                    NamedSetNode nsNode = (NamedSetNode) childNode;
                    String nsId = nsNode.getId();
                    NamedSet ns = getNamedSetById(nsId);
                    if (ns == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    if (getUsedNamedSetById(nsId) == null) {
                        createNamedSet(ns);
                        addUsedNamedSet(ns);
                    }

                    sb.append("[" + ns.getName() + "]");
                    break;
                case FUNCTION:
                    FunctionNode fNode = (FunctionNode) childNode;

                    sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
                    break;
                // APPARAM nodes register an OLAP parameter; PARAM nodes below register a
                // relational one. Both then emit their own MDX text.
                case APPARAM:
                    createOlapParameter(childNode);
                    sb.append(childNode.toMdxString());
                    break;
                case PARAM:
                    createOltpParameter(childNode);
                    sb.append(childNode.toMdxString());
                    break;
                default:
                    sb.append(childNode.toMdxString());
            }
        }

        return sb.toString();
    }

    private Set<String> tpParams = new HashSet();

}
