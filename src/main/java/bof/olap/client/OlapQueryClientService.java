/*
 * Serves as the front-end facade for OLAP query sessions, where each session is addressed by a
 * clientId string issued by the injected IOlapQueryService. Most calls go straight to that
 * service. Metadata and catalog lookups go to IOlapMetadataService and ICatalogTreeModule, and
 * defaults are read from ConfigService. The table-changing operations (apply MDX, drill, expand,
 * collapse, page, sort, history) share one path: run the operation on the service, copy sort,
 * filter, style and layout state plus the result into the current request's attributes, then
 * render OlapTable.jsp into a string. The class keeps no per-query state of its own, but its
 * service fields and a live request from the state module must be in place before those calls.
 */
package bof.olap.client;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.framework.IModule;
import bof.olap.IOlapMetadataService;
import bof.olap.IOlapQueryService;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.expression.NodeData;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.GridFilter;
import bof.olap.meta.LevelInfo;
import bof.olap.meta.Member;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.meta.TableDefine;
import bof.olap.meta.WarningBO;
import bof.olap.meta.WarningStyle;
import bof.olap.query.IMember;
import bof.olap.query.IResult;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.olap.util.AggregationType;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.param.IParameterPanelService;
import bof.state.IStateModule;
import bof.util.UUIDGenerator;

import com.galtanor.config.ConfigService;
import com.galtanor.export.ExportStatus;
import com.galtanor.util.FakeHttpResponse;
import com.galtanor.util.SysParams;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: OLAPQURY前端JAVA控制类</p>
 */
public class OlapQueryClientService implements IModule {

    /**
     * The one shared instance, created eagerly. Its service fields stay null until the setters
     * below are called, so any method used before wiring fails on the first dereference.
     */
    private static final OlapQueryClientService instance = new OlapQueryClientService();
    /** 状态模块 */
    private IStateModule stateModule;
    /** 创个OlapQueryService指针，方便操作 */
    private IOlapQueryService olapQueryService;
    /** 目录树元数据访问 */
    private ICatalogTreeModule catalogTreeService;
    /** 用于操作元数据（如度量值层级） */
    private IOlapMetadataService olapMetadataService;

    /**
     * 单实例方法
     * @return OlapQueryClientService
     */
    public static OlapQueryClientService getInstance() {
        // Returns the same object on every call, so setter calls made through it change the wiring
        // seen by every caller.
        return instance;
    }

    /**
     * Implements the IModule hook with no work; all dependencies arrive through the setters.
     */
    public void activate() {
    }

    /**
     * Exposed only through its getter and setter. The parameter panels used by create and
     * openOlapReport come from olapQueryService instead.
     */
    private IParameterPanelService parameterPanelService;

    public IParameterPanelService getParameterPanelService() {
        return parameterPanelService;
    }

    public void setParameterPanelService(IParameterPanelService parameterPanelService) {
        this.parameterPanelService = parameterPanelService;
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    /**
     * The state module supplies the HttpServletRequest that setRequestClientId, loadTableJsp and
     * loadQueryJsp write to and render with, so it must be set before any rendering method runs.
     */
    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    public IOlapQueryService getOlapQueryService() {
        return olapQueryService;
    }

    /**
     * Most public methods dereference this field, so it must be injected before the first query
     * call.
     */
    public void setOlapQueryService(IOlapQueryService olapQueryService) {
        this.olapQueryService = olapQueryService;
    }

    public ICatalogTreeModule getCatalogTreeService() {
        return catalogTreeService;
    }

    public void setCatalogTreeService(ICatalogTreeModule catalogTreeService) {
        this.catalogTreeService = catalogTreeService;
    }

    public IOlapMetadataService getOlapMetadataService() {
        return olapMetadataService;
    }

    public void setOlapMetadataService(IOlapMetadataService olapMetadataService) {
        this.olapMetadataService = olapMetadataService;
    }

    /**
     * 创建OLAP查询
     * @param cubeId 数据立方体编号
     * @return OlapQueryBean
     */
    public OlapQueryBean create(String cubeId) {
        // Builds a new query session and returns everything the front end needs to show it.
        OlapQueryBean bean = new OlapQueryBean();
        // The clientId returned here keys every later call for this session, so this call must
        // come first.
        String clientId = this.olapQueryService.createQuery(cubeId);
        bean.setClientId(clientId);

        IParameterPanel panel = this.olapQueryService.getParameterPanel(clientId);
        // The panel has its own client id, separate from the query's, and the bean carries both so
        // the front end can address the panel on its own.
        bean.setParameterPanelId(panel.getClientId());

        // 加载图表等view
        bean.setHtml(loadQueryJsp(this.stateModule));
        // Boolean.valueOf yields true only for "true" in any case. An unset key gives "true", but
        // an empty or misspelled value gives false.
        boolean autoRefresh = Boolean.valueOf(getOlapAutoRefresh());

        bean.setAutoRefresh(autoRefresh);
        // The flag is stored in the service as well as the bean, so the session and the page start
        // out in agreement.
        this.olapQueryService.setAutoRefresh(clientId, autoRefresh);

        bean.setOlapPaging(Boolean.valueOf(getOlapPaging()));
        // Integer.valueOf throws NumberFormatException if the configured value is not a plain
        // integer. An unset key falls back to "1000".
        bean.setOlapPagingRows(Integer.valueOf(getOlapPagingRows()));

        // 这里保存OlapQueryClientSetting，提供给前台查看设置用
        OlapQueryClientSetting setting = new OlapQueryClientSetting();
        setting.setPaging(Boolean.valueOf(getOlapPaging()));
        setting.setPageRows(Integer.valueOf(getOlapPagingRows()));
        setting.setCompressRow(Boolean.valueOf(getOlapCompressRow()));
        setting.setCompressColumn(Boolean.valueOf(getOlapCompressColumn()));
        setting.setShowParent(Boolean.valueOf(getOlapShowParent()));
        setting.setShowGridButton(Boolean.valueOf(getShowGridButton()));
        setting.setAxis0UsedHierarchize(Boolean.valueOf(getAxis0UsedHierarchize()));
        setting.setAxis1UsedHierarchize(Boolean.valueOf(getAxis1UsedHierarchize()));
        setting.setAlignCenter(Boolean.valueOf(getAlignCenter()));
        setting.setViewAutoRefresh(Boolean.valueOf(getViewAutoRefresh()));
        setting.setDiscoverAutoRefresh(Boolean.valueOf(getDiscoverAutoRefresh()));
        // A session starts with an empty TableDefine, which setClientSetting passes on to the
        // service.
        setting.setTableDefine(new TableDefine());
        // 告警对齐方式设置
        setting.setWarningAlign(getConfigWarningAlign());
        setting.setFrozenRowHeader(Boolean.valueOf(getFrozenRowHeader()));
        setting.setFrozenColumnHeader(Boolean.valueOf(getFrozenColumnHeader()));
        // Pushes the configured defaults into the service. The paging fields read back further
        // down depend on this write having happened first.
        this.setClientSetting(clientId, setting);
        bean.setSetting(setting);

        // 视图设置
        bean.setViewSetting(this.olapQueryService.getViewSetting(clientId));
        // Takes a snapshot of the query define as the service holds it just after creation.
        bean.setOlapQueryDefine(this.olapQueryService.getCurrentQueryState(clientId));

        // Both flags come from the step counters. See canGoBackward and canGoForward for the exact
        // rule.
        bean.setCanGoBackward(canGoBackward(clientId));
        bean.setCanGoForward(canGoForward(clientId));

        // These values are read back from the service instead of being copied from the setting, so
        // the bean shows what the service actually stored.
        bean.setPaging(this.olapQueryService.isPaging(clientId));
        bean.setPageRows(this.olapQueryService.getPageRows(clientId));
        bean.setStartIndex(this.olapQueryService.getStartIndex(clientId));

        bean.setErrorList(olapQueryService.getErrorList(clientId));

        return bean;
    }

    /**
     * 根据MDX获取成员
     * @param cubeId
     * @param mdx
     * @return List<Member>
     */
    public List<Member> getMembersFromMdx(String cubeId, String mdx) {

        // Takes a cube id rather than a clientId, so it works without an open session.
        return olapQueryService.getMembersFromMdx(cubeId, mdx);
    }

    public OlapParameter createOlapParameter(String parentNodeId, String cubeId, OlapParameter param) {
        // The metadata service receives the parent catalog node and the cube along with the
        // parameter.
        olapMetadataService.createOlapParameter(parentNodeId , cubeId , param);
        // Returns the argument object itself, not a value read back from storage.
        return param;
    }

    public OlapParameter updateOlapParameter(OlapParameter param) {
        // Like createOlapParameter, this hands back the same object it was given.
        olapMetadataService.updateOlapParameter(param);
        return param;
    }

    public OlapParameter openOlapParameter(String paramId) {
        return olapMetadataService.openOlapParameter(paramId);
    }

    /**
     * 应用mdx
     * @param clientId
     * @param mdx
     * @return OlapTableBean
     */
    public OlapTableBean applyMdx(String clientId, String mdx) {
        // Replaces the session's MDX and re-runs it. setMdx must come before executeQuery, or the
        // query would run with the old statement.
        OlapTableBean bean = new OlapTableBean();
        this.olapQueryService.setMdx(clientId, mdx);
        IResult olapResult = this.olapQueryService.executeQuery(clientId);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                                                   this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        // Axis 0 supplies column positions and axis 1 supplies row positions. For example, a
        // result with two axes fills both, a result with one axis fills only columns, and a result
        // with no axes leaves both unset.
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 下钻
     * @param clientId
     * @param memberName
     * @return OlapTableBean
     */
    public OlapTableBean drillDown(String clientId, String memberName) {
        OlapTableBean bean = new OlapTableBean();
        // The service applies the drill and returns the new result. The rest of the method is the
        // same render path as applyMdx.
        IResult olapResult = this.olapQueryService.drillDown(clientId, memberName);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                                                   this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 钻取到指定层级
     * @param clientId
     * @param memberName
     * @param levelName
     * @param thisMemberOnly
     * @return OlapTableBean
     */
    public OlapTableBean drillLevel(String clientId, String memberName,
                                    String levelName, boolean thisMemberOnly) {
        OlapTableBean bean = new OlapTableBean();
        // thisMemberOnly is passed through unchanged. It decides whether the service drills only
        // the named member or its whole level to levelName.
        IResult olapResult = this.olapQueryService.drillLevel(clientId, memberName,
                levelName, thisMemberOnly);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 上卷
     * @param clientId
     * @param memberName
     * @return OlapTableBean
     */
    public OlapTableBean drillUp(String clientId, String memberName) {
        OlapTableBean bean = new OlapTableBean();
        // Rolls the named member up through the service, then renders the result the same way as
        // the other table operations.
        IResult olapResult = this.olapQueryService.drillUp(clientId, memberName);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 展开成员
     * @param clientId
     * @param memberName
     * @return OlapTableBean
     */
    public OlapTableBean expandMember(String clientId, String memberName) {
        OlapTableBean bean = new OlapTableBean();
        // Expansion is keyed by a single member name. expandPosition below addresses a full cell
        // path instead.
        IResult olapResult = this.olapQueryService.expandMember(clientId, memberName);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 收缩成员
     * @param clientId
     * @param memberName
     * @return OlapTableBean
     */
    public OlapTableBean collapseMember(String clientId, String memberName) {
        OlapTableBean bean = new OlapTableBean();
        // The mirror of expandMember. The result is rendered and split into column and row
        // positions in the same way.
        IResult olapResult = this.olapQueryService.collapseMember(clientId, memberName);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
//解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * memberPath is the sequence of member names that identifies one header position, which lets
     * the same member be expanded under one parent only.
     */
    public OlapTableBean expandPosition(String clientId, String[] memberPath) {
        OlapTableBean bean = new OlapTableBean();
        IResult olapResult = this.olapQueryService.expandPosition(clientId, memberPath);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
//解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    public OlapTableBean collapsePosition(String clientId, String[] memberPath) {
        OlapTableBean bean = new OlapTableBean();
        // Collapses the position named by memberPath. The returned positions let the front end
        // rebuild its header state.
        IResult olapResult = this.olapQueryService.collapsePosition(clientId, memberPath);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
//解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 刷新数据
     * @param clientId
     * @return OlapTableBean
     */
    public OlapTableBean refreshData(String clientId) {
        // Re-runs the current query unchanged, for example after parameter or setting edits, and
        // renders the new result.
        OlapTableBean bean = new OlapTableBean();
        IResult olapResult = this.olapQueryService.executeQuery(clientId);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
//解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 直接到页
     * @param clientId String
     * @param pageIndex int
     * @return OlapTableBean
     */
    public OlapTableBean directToPage(String clientId, int pageIndex) {
        OlapTableBean bean = new OlapTableBean();
        // pageIndex goes to the service as is. Nothing here checks its range, so out-of-range
        // handling belongs to the service.
        IResult olapResult = this.olapQueryService.directToPage(clientId, pageIndex);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
//解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;

    }

    /**
     * 设置OLAP查询参数
     * @param clientId
     * @param setting
     */
    public void setClientSetting(String clientId, OlapQueryClientSetting setting) {
        // Copies the setting into the service field by field; a null setting throws
        // NullPointerException on the first line. startIndex, formatHead and formatTail are read
        // by getClientSetting but never written here, so a round trip leaves them as the service
        // already holds them.
        this.olapQueryService.setPaging(clientId, setting.isPaging());
        this.olapQueryService.setPageRows(clientId, setting.getPageRows());
        this.olapQueryService.setTail(clientId, setting.getTail());
        this.olapQueryService.setHead(clientId, setting.getHead());
        this.olapQueryService.setCompressRow(clientId, setting.isCompressRow());
        this.olapQueryService.setCompressColumn(clientId, setting.isCompressColumn());
        this.olapQueryService.setShowParent(clientId, setting.isShowParent());
        this.olapQueryService.setShowGridButton(clientId, setting.isShowGridButton());
        this.olapQueryService.setAxis0UsedHierarchize(clientId, setting.isAxis0UsedHierarchize());
        this.olapQueryService.setAxis1UsedHierarchize(clientId, setting.isAxis1UsedHierarchize());
        this.olapQueryService.setAlignCenter(clientId, setting.isAlignCenter());
        this.olapQueryService.setViewAutoRefresh(clientId, setting.isViewAutoRefresh());
        this.olapQueryService.setDiscoverAutoRefresh(clientId, setting.isDiscoverAutoRefresh());
        this.olapQueryService.setTableDefine(clientId, setting.getTableDefine());
        // 告警对齐方式设置
        this.olapQueryService.setWarningAlign(clientId, setting.getWarningAlign());
        this.olapQueryService.setFrozenRowHeader(clientId, setting.isFrozenRowHeader());
        this.olapQueryService.setFrozenColumnHeader(clientId, setting.isFrozenColumnHeader());
    }

    /**
     * 获取配置信息
     * @param clientId
     * @return OlapQueryClientSetting
     */
    public OlapQueryClientSetting getClientSetting(String clientId) {
        // Builds a new snapshot on every call. Changing the returned object does not reach the
        // service until it is passed back to setClientSetting.
        OlapQueryClientSetting setting = new OlapQueryClientSetting();
        setting.setPaging(this.olapQueryService.isPaging(clientId));
        setting.setPageRows(this.olapQueryService.getPageRows(clientId));
        // startIndex is part of the snapshot even though setClientSetting never writes it, because
        // paging moves it on the service side.
        setting.setStartIndex(this.olapQueryService.getStartIndex(clientId));
        setting.setTail(this.olapQueryService.getTail(clientId));
        setting.setHead(this.olapQueryService.getHead(clientId));
        setting.setCompressRow(this.olapQueryService.isCompressRow(clientId));
        setting.setCompressColumn(this.olapQueryService.isCompressColumn(clientId));
        setting.setShowParent(this.olapQueryService.isShowParent(clientId));
        setting.setFormatHead(this.olapQueryService.getFormatHead(clientId));
        setting.setFormatTail(this.olapQueryService.getFormatTail(clientId));
        setting.setShowGridButton(this.olapQueryService.isShowGridButton(clientId));
        setting.setAxis0UsedHierarchize(this.olapQueryService.
                                        isAxis0UsedHierarchize(clientId));
        setting.setAxis1UsedHierarchize(this.olapQueryService.
                                        isAxis1UsedHierarchize(clientId));
        setting.setAlignCenter(this.olapQueryService.isAlignCenter(clientId));
        setting.setTableDefine(this.olapQueryService.getTableDefine(clientId));
        setting.setViewAutoRefresh(this.olapQueryService.isViewAutoRefresh(clientId));
        setting.setDiscoverAutoRefresh(this.olapQueryService.isDiscoverAutoRefresh(clientId));
        // 告警对齐方式设置
        setting.setWarningAlign(this.olapQueryService.getWarningAlign(clientId));
        setting.setFrozenColumnHeader(this.olapQueryService.isFrozenColumnHeader(clientId));
        setting.setFrozenRowHeader(this.olapQueryService.isFrozenRowHeader(clientId));
        return setting;
    }

    /**
     * 添加计算成员
     * @param clientId
     * @param arr
     */
    public void addCalculateMembers(String clientId, String[] arr) {
        // arr is positional: name, dimension, hierarchy unique name, aggregation type, hierarchy
        // text, solve order, data type, format type. Fewer than 8 elements throws
        // ArrayIndexOutOfBoundsException, and anything past index 7 is ignored.
        SubtotalInfo sti = new SubtotalInfo();
        sti.setName(arr[0]);
        sti.setDimensionName(arr[1]);
        sti.setHierUniqueName(arr[2]);
        // The fourth element is converted with AggregationType.valueOf, so it must spell a name
        // that method accepts.
        sti.setCalculateType(AggregationType.valueOf(arr[3]));
        sti.setHierText(arr[4]);
        sti.setSolveOrder(arr[5]);
        sti.setDataType(arr[6]);
        sti.setFormatType(arr[7]);
        this.olapQueryService.addSubtotalInfo(clientId, sti);
    }

    /**
     * 根据计算成员的名称删除其
     * @param clientId
     * @param name
     */
    public void delCalculateMembersByName(String clientId, String name) {
        // Deletes by the name given as arr[0] when the subtotal was added.
        this.olapQueryService.delSubtotalInfoByName(clientId, name);
    }

    /**
     * 根据所在维度的名称删除计算成员
     * @param clientId
     * @param name
     */
    public void delCalculateMembersByHierarchyName(String clientId, String name) {
        // Removes every subtotal tied to the named hierarchy, in contrast to
        // delCalculateMembersByName, which targets one.
        this.olapQueryService.delSubtotalInfoByHierarchyName(clientId, name);
    }

    /**
     * 删除所有计算成员
     * @param clientId
     */
    public void clearSubtotalInfos(String clientId) {
        this.olapQueryService.clearSubtotalInfos(clientId);
    }

    /**
     * 获取所有计算成员
     * @param clientId
     * @return List<SubtotalInfo>
     */
    public List<SubtotalInfo> getAllSubtotalInfos(String clientId) {
        return this.olapQueryService.getAllSubtotalInfos(clientId);
    }

    /**
     * 获取分页参数
     * @param clientId
     * @return List<String>
     */
    public List<String> getPagingParam(String clientId) {
        // Returns a two-element list, paging flag first and row count second. With the configured
        // defaults that is ["true", "1000"].
        int rows = this.olapQueryService.getPageRows(clientId);
        boolean paging = this.olapQueryService.isPaging(clientId);
        List<String> list = new ArrayList<String> ();
        list.add(String.valueOf(paging));
        list.add(String.valueOf(rows));
        return list;
    }

    /**
     * 改变成员顺序
     * @param clientId
     * @param axis
     * @param dimName
     * @param hierName
     * @param expList
     * @return OlapQueryDefine
     */
    public OlapQueryDefine changeMembersOrder(String clientId, int axis, String dimName,
                                              String hierName, String[] expList) {
        // An empty expList is rejected before the service is touched, so nothing on the axis
        // changes in that case.
        if (expList.length == 0) {
            /*OLAP数据立方体成员数据设置错误,没有成员可设置*/
            throw new BOFException(OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
        }
        // Removes the listed members and then places the same list back. The order of these two
        // calls matters, because placing first would then be undone by the removal.
        this.olapQueryService.removeMembersFromAxis(clientId, axis, dimName, hierName, expList);
        this.olapQueryService.placeMembersOnAxis(clientId, axis, dimName, hierName, expList);
        return this.getCurrentQueryState(clientId);
    }

    /*
     * 重新设置轴成员
     */
    public OlapQueryDefine resetMembersOnAxis(String clientId, int axis,
                                              List<HierarchyDefine> hierarchyDefines) {
        // Hands the whole list of hierarchy definitions for the axis to the service, then returns
        // the define as it stands afterwards.
        this.olapQueryService.resetMembersOnAxis(clientId, axis, hierarchyDefines);
        return this.getCurrentQueryState(clientId);
    }

    public OlapQueryDefine moveMembers(String clientId, int sourceAxis,
                                       HierarchyDefine hierarchy, int targetAxis,
                                       List<HierarchyDefine> hierarchyDefines) {
        // Passes the source axis, the hierarchy being moved, the target axis and the target's new
        // definitions in one call, so the service can do the move as a single step.
        this.olapQueryService.moveMembers(clientId,sourceAxis,hierarchy,targetAxis,hierarchyDefines);
        return this.getCurrentQueryState(clientId);
    }

    /**
     * 将成员放到坐标轴上
     * @param clientId
     * @param axis
     * @param dimName
     * @param hierName
     * @param expList
     * @return OlapQueryDefine
     */
    public OlapQueryDefine placeMembersOnAxis(String clientId, int axis, String dimName,
                                              String hierName, String[] expList) {
        // Rejects an empty list with OLAP_QUERY_PLACE_MEMBERS_ERROR before any change is made.
        if (expList.length == 0) {
            /*OLAP数据立方体成员数据设置错误,没有成员可设置*/
            throw new BOFException(OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
        }
        this.olapQueryService.placeMembersOnAxis(clientId, axis, dimName, hierName, expList);
        return this.getCurrentQueryState(clientId);
    }

    /**
     * 将成员从坐标轴上移除
     * @param clientId
     * @param axis
     * @param dimName
     * @param hierName
     * @param expList
     * @return OlapQueryDefine
     */
    public OlapQueryDefine removeMembersFromAxis(String clientId, int axis, String dimName,
                                                 String hierName, String[] expList) {
        // 选择需要移除的目标
        if (expList.length == 0) {
            /*OLAP数据立方体成员数据移除错误,没有选择其移除的目标*/
            throw new BOFException(OlapErrorCode.OLAP_QUERY_REMOVE_MEMBERS_ERROR);
        }
        // Only reached with at least one member, because an empty list raises
        // OLAP_QUERY_REMOVE_MEMBERS_ERROR above.
        this.olapQueryService.removeMembersFromAxis(clientId, axis, dimName, hierName, expList);
        return this.getCurrentQueryState(clientId);
    }

    /**
     * 将成员放到切片器上
     * @param clientId
     * @param dimensionName
     * @param hierarchyName
     * @param expList
     * @return OlapQueryDefine
     */
    public OlapQueryDefine placeMembersOnDice(String clientId, String dimensionName,
                                              String hierarchyName, String[] expList) {
        // Members placed on the slicer restrict the query without appearing on an axis. An empty
        // list is rejected first.
        if (expList.length == 0) {
            /*OLAP数据立方体成员数据设置错误,没有成员可设置*/
            throw new BOFException(OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
        }
        this.olapQueryService.placeMembersOnDice(clientId, dimensionName, hierarchyName, expList);
        return this.getCurrentQueryState(clientId);
    }

    /**
     * 将成员从切片器上移除
     * @param clientId
     * @param expList
     * @return OlapQueryDefine
     */
    public OlapQueryDefine removeMembersFromDice(String clientId, String[] expList) {
        // 选择需要移除的目标
        if (expList.length == 0) {
            /*OLAP数据立方体成员数据设置错误,没有成员可设置*/
            throw new BOFException(OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
        }
        // The slicer is not split by dimension here, so the expressions alone identify what to
        // remove.
        this.olapQueryService.removeMembersFromDice(clientId, expList);
        return this.getCurrentQueryState(clientId);
    }

    /**
     * The axis and slicer editing methods all return through this method, so the front end always
     * gets the define as it stands after the change.
     */
    public OlapQueryDefine getCurrentQueryState(String clientId) {
        return olapQueryService.getCurrentQueryState(clientId);
    }

    /**
     * 打开已保存的OLAP报表
     * @param id 报表ID
     * @return OlapQueryBean
     */
    public OlapQueryBean openOlapReport(String id) {
        OlapQueryBean bean = new OlapQueryBean();
        // Opening a saved report creates a new session, and the clientId returned here keys it,
        // just like createQuery does in create.
        String clientId = olapQueryService.openOlapReport(id);
        bean.setClientId(clientId);

        // 打开参数
        IParameterPanel panel = this.olapQueryService.getParameterPanel(clientId);
        List<IParameter> params = this.olapQueryService.getOutputParamemters(clientId);
        for (IParameter param : params) {
            if (param instanceof OutputOlapParameter) {
                ((OutputOlapParameter) param).getCube().getName();
            }
            // Every output parameter is added to the session's panel in list order, and the same
            // list is also returned in the bean.
            panel.addParameter(param);
        }
        bean.setParameterPanelId(panel.getClientId());
        bean.setParamLayout(this.olapQueryService.getParamLayout(clientId));
        bean.setParams(params);

        // 加载图表等view
        bean.setHtml(loadQueryJsp(this.stateModule));
        // The report is looked up in the context of the new session to get its cube id and alias.
        OlapQuery olapQuery = this.olapQueryService.getOlapQueryById(clientId, id);
        bean.setCubeId(olapQuery.getCubeId());
        // Unlike create, the setting here is read back from the service, so a saved report keeps
        // its own paging and display options instead of the configured defaults.
        bean.setSetting(this.getClientSetting(clientId));
        bean.setReportId(id);
        bean.setReportAlias(olapQuery.getAlias());
        // The refresh flag also comes from the session, not from getOlapAutoRefresh.
        bean.setAutoRefresh(this.olapQueryService.getAutoRefresh(clientId));
        // Lists the charts already attached to the report, so the front end can reconnect to each
        // one by its client id.
        bean.setChartClientIdList(this.olapQueryService.getAllChartClientId(clientId));
        // 视图设置
        bean.setViewSetting(this.olapQueryService.getViewSetting(clientId));

        bean.setOlapQueryDefine(olapQueryService.getCurrentQueryState(clientId));

        bean.setCanGoBackward(canGoBackward(clientId));
        bean.setCanGoForward(canGoForward(clientId));

        bean.setPaging(this.olapQueryService.isPaging(clientId));
        bean.setPageRows(this.olapQueryService.getPageRows(clientId));
        bean.setStartIndex(this.olapQueryService.getStartIndex(clientId));

        bean.setErrorList(olapQueryService.getErrorList(clientId));

        bean.setSubtotalInfos(this.olapQueryService.getAllSubtotalInfos(clientId));

        bean.setChartAlign(olapQueryService.getChartAlign(clientId));

        return bean;
    }

    /**
     * 保存olap报表
     * @param clientId olap的clientId
     * @param parentId 父id
     * @param name
     * @param alias
     * @param desc
     * @return String 新报表的id
     */
    public String saveOlapReport(String clientId, String parentId, String name, String alias,
                                 String desc) {
        OlapQuery olapQuery = new OlapQuery();
        // The id is generated here, not by the service, so it can be handed back to the caller for
        // later overwrite or open calls.
        String id = UUIDGenerator.generate();
        olapQuery.setId(id);
        olapQuery.setAlias(alias);
        olapQuery.setDesc(desc);
        olapQuery.setName(name);
        // parentId is the catalog node that the new report is filed under.
        this.olapQueryService.saveOlapReport(clientId, parentId,
                                             olapQuery);

        return id;
    }

    public void overwriteOlapReport(String clientId, String reportId, String desc) {
        // The stored alias is looked up and passed back unchanged, so only the description is
        // replaced. If the lookup yields null, getAlias throws NullPointerException.
        OlapQuery olapquery = olapQueryService.getOlapQueryById(clientId, reportId);
        this.olapQueryService.overwriteOlapReport(clientId, reportId, olapquery.getAlias(), desc);
    }

    public void updateOlapReport(String clientId) {
        // Writes the session's current state back to the report it was opened from; no id is
        // passed because the session already knows it.
        this.olapQueryService.updateOlapReport(clientId);
    }

    /**
     * 获取度量文件夹下第一个度量维的层级
     * @param measuresFolderId
     * @return List<? extends ICatalogElement>
     */
    public List<? extends ICatalogElement> getMeasureHierarchies(String measuresFolderId) {
        // The first child of the measures folder is taken as the measure dimension, and its
        // children are returned. For example, a folder with children [D1, D2] yields D1's
        // children.
        List<? extends ICatalogElement> measureDimensions = this.catalogTreeService.
                getChildElements(measuresFolderId);
        // An empty folder raises META_MEASURE_NOT_EXIST instead of returning an empty list.
        if (measureDimensions.size() < 1) {
            throw new BOFException(OlapErrorCode.META_MEASURE_NOT_EXIST);
        }
        String measureDimensionId = measureDimensions.get(0).getId();
        return this.catalogTreeService.
                getChildElements(
                measureDimensionId);
    }

    /**
     * 根据Cube获取度量层级，此函数使用了MEASURES常量，
     * 目录树中修改目录后此处需要一起修改
     * @param cubeId
     * @return
     */
    public List<? extends ICatalogElement> getMeasureHierarchiesByCubeId(String cubeId) {
        // Finds the measures folder under the cube by its "MEASURES" type. If the lookup returns
        // null, the getId call below throws NullPointerException.
        ICatalogElement measureFolder = this.catalogTreeService.getChildElementByType(
                cubeId,
                "MEASURES");
        List<? extends ICatalogElement> measureDimensions = this.catalogTreeService.
                getChildElements(
                measureFolder.getId());
        // Same rule as getMeasureHierarchies: no measure dimension raises META_MEASURE_NOT_EXIST.
        if (measureDimensions.size() < 1) {
            throw new BOFException(OlapErrorCode.META_MEASURE_NOT_EXIST);
        }
        String measureDimensionId = measureDimensions.get(0).getId();
        return this.catalogTreeService.
                getChildElements(
                measureDimensionId);
    }

    public List<Member> getMeasureMembers(String hierarchyId, int from, int size) {
        // Uses the first level reported for the hierarchy and pages its members with from and
        // size. A hierarchy with no levels raises META_GET_LEVEL_MEMBER_ERROR.
        List<LevelInfo> levelInfos = this.olapMetadataService.getLevelInfoList(
                hierarchyId);
        if (levelInfos.size() < 1) {
            throw new BOFException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR);
        }
        String levelName = levelInfos.get(0).getName();
        return this.olapMetadataService.getLevelMembers(hierarchyId,
                levelName, from,
                size);
    }

    /**
     * 获取资源树列表<br/>
     * 该资源树要素包含Cube名、函数及公式、用户属性、参数<br/>
     * 当前返回的第0个基础元素为当前Cube，第1个为函数及公式<br/>
     * 第2个为用户属性，第3个为参数
     * @param cubeId
     * @return
     */
    public List<ICatalogElement> getResourcTreeElements(String cubeId) {
        // Callers rely on position: index 0 is the cube, 1 functions, 2 user properties, 3
        // parameters. All four are always added, even when a lookup returns null.
        List<ICatalogElement> list = new ArrayList<ICatalogElement> ();
        //第0个是关联Cube实例
        list.add(this.catalogTreeService.getCatalogElementById(cubeId));
        //第1个是函数及公式
        list.add(this.catalogTreeService.getCatalogElementById(
                "FUNCTIONS"));
        //第2个是用户属性
        list.add(this.catalogTreeService.getCatalogElementById(
                "USER_PROPERTIES"));
        //第3个是参数
        list.add(this.catalogTreeService.getCatalogElementById("PARAMS"));
        return list;
    }

    public void close(String clientId) {
        // Ends the session. Calls made afterwards with the same clientId depend on how the service
        // treats a closed id.
        this.olapQueryService.closeQuery(clientId);
    }

    /**
     * 创建告警
     * @param clientId
     * @param clientWarningBO
     */
    public void createWarning(String clientId, WarningBO clientWarningBO) {
        // The warning object is handed over as received from the client; any rendering effect
        // appears on the next table render through styleMap and WarningAlign.
        this.olapQueryService.createWarning(clientId, clientWarningBO);
    }

    /**
     * 更新告警
     * @param clientId
     * @param clientWarningBO
     */
    public void updateWarning(String clientId, WarningBO clientWarningBO) {
        this.olapQueryService.updateWarning(clientId, clientWarningBO);
    }

    /**
     * 移除告警
     * @param clientId
     * @param warningId
     */
    public void removeWarning(String clientId, String warningId) {
        // Removal is by warning id within this session only.
        this.olapQueryService.removeWarning(clientId,
                                            warningId);
    }

    /**
     * 获取告警BO
     * @param clientId
     */
    public List<WarningBO> getWarnings(String clientId) {
        return this.olapQueryService.getWarnings(clientId);
    }

    /**
     * 获取高级告警脚本展示
     * @param clientWarningBO
     */
    public String toAdvancedScript(WarningBO clientWarningBO) {
        // Needs no session or service. The script comes straight from the warning object.
        return clientWarningBO.toScript();
    }

    /**
     * 添加局部自定义成员
     * @param clientId
     * @param customMember
     */
    public void addCustomMember(String clientId, CustomMember customMember) {
        // Adds the member to the session-scoped set, which is separate from the global custom
        // members reloaded by reloadGlobalCustomMember.
        this.olapQueryService.addCustomMember(clientId, customMember);
    }

    /* 获取所有定义的自定义成员(局部作用域内)*/
    public List<CustomMember> getCustomMembers(String clientId) {
        return this.olapQueryService.getCustomMembers(clientId);
    }

    /* 移除自定义成员 */
    public void removeCustomMember(String clientId, String customMemberId) {
        this.olapQueryService.removeCustomMember(clientId, customMemberId);
    }

    /* 更新CustomMember */
    public void updateCustomMember(String clientId, CustomMember customMember) {
        this.olapQueryService.updateCustomMember(clientId, customMember);
    }

    /* 根据CustomMember的ID获取其 */
    public CustomMember getCustomMember(String clientId, String customMemberId) {
        // Looks up by id among the session's own custom members.
        return this.olapQueryService.getCustomMember(clientId, customMemberId);
    }

    /* 添加NamedSet */
    public void addNamedSet(String clientId, NamedSet namedSet) {
        // Named sets are kept per session, like custom members.
        this.olapQueryService.addNamedSet(clientId, namedSet);
    }

    /* 获取所有namedSet */
    public List<NamedSet> getNamedSets(String clientId) {
        return this.olapQueryService.getNamedSets(clientId);
    }

    /* 移除NamedSet */
    public void removeNamedSet(String clientId, String namedSetId) {
        this.olapQueryService.removeNamedSet(clientId, namedSetId);
    }

    /* 更新NamedSet */
    public void updateNamedSet(String clientId, NamedSet cilentNamedSet) {
        this.olapQueryService.updateNamedSet(clientId, cilentNamedSet);
    }

    /* 根据id获取NamedSet */
    public NamedSet getNamedSet(String clientId, String namedSetId) {
        return this.olapQueryService.getNamedSet(clientId, namedSetId);
    }

    /**
     * 获取输出参数
     * @param clientId
     * @param paramId
     * @return
     */
    public IParameter getOutputParameterById(String clientId, String paramId) {
        // Looks the parameter up among this session's output parameters.
        // getGlobalOutputParameterById searches the global scope instead.
        return this.olapQueryService.getOutputParameterById(
                clientId,
                paramId);
    }

    /**
     * 获取全局输出参数
     * @param clientId
     * @param paramId
     */
    public IParameter getGlobalOutputParameterById(String clientId, String paramId) {
        return this.olapQueryService.getGlobalOutputParameterById(clientId, paramId);
    }

    /**
     * 获取所有的这个olapQuery所有的参数
     * @param clientId
     * @return List<IParameter>
     */
    public List<IParameter> getOutputParamemters(String clientId) {
        return this.olapQueryService.getOutputParamemters(clientId);
    }

    /**
     * 获取这个olapQuery所有的参数和layout
     * @param clientId
     * @return Object[] {参数列表, layout}
     */
    public Object[] getOutputParamemtersAndLayout(String clientId) {
        // Returns a two-element array with parameters at index 0 and layout at index 1. The front
        // end reads them by position.
        Object layout = this.olapQueryService.getParamLayout(clientId);
        Object params = this.olapQueryService.getOutputParamemters(clientId);
        return new Object[] {params, layout};
    }

    public void setParameterValue(String clientId, String name, String value,
                                  String displayValue) {
        // Both the stored value and its display text are passed, so the panel can show a label
        // that differs from the value.
        this.olapQueryService.setParameterValue(clientId, name, value, displayValue);
    }

    /**
     * 设置是否使用了用户编辑的值
     * @param clientId
     * @param paramId
     * @param useDefaultValue
     */
    public void setParameterUseDefaultValue(String clientId, String paramId,
                                            boolean useDefaultValue) {
        // useDefaultValue decides whether the parameter uses its default or the value the user
        // entered.
        this.olapQueryService.setParameterUseDefaultValue(clientId, paramId, useDefaultValue);
    }

    /**
     * 获取表达式树
     * @param textExpr
     * @param clientId
     * @return List<NodeData>
     */
    public List<NodeData> getExprNodeSequence(String textExpr, String clientId) {
        // Parses the expression text within the session's context and returns its nodes as a flat
        // sequence.
        return this.olapQueryService.getExprNodeSequence(textExpr, clientId);
    }

    /* 添加过滤条件 */
    public void addFilter(String clientId, Filter filter) {
        this.olapQueryService.addFilter(clientId, filter);
    }

    public Filter getFilter(String clientId, String filterId) {
        return this.olapQueryService.getFilter(clientId, filterId);
    }

    /* 获取所有filter*/
    public List<Filter> getFilters(String clientId) {
        return this.olapQueryService.getFilters(clientId);
    }

    /* 删除filter*/
    public boolean removeFilter(String clientId, String filterId) {
        // Returns the service's boolean, which tells the caller whether a filter was removed.
        return this.olapQueryService.removeFilter(clientId, filterId);
    }

    /* 更新filter*/
    public void updateFilter(String clientId, Filter clientFilter) {
        this.olapQueryService.updateFilter(clientId, clientFilter);
    }

    /**
     * 排序
     * @param clientId
     * @param sorting
     * @param axis
     * @param sortMode
     * @param memberPath
     * @return OlapTableBean
     */
    public OlapTableBean sort(String clientId, boolean sorting, int axis,
                              int sortMode, String[] memberPath) {
        OlapTableBean bean = new OlapTableBean();
        // sorting turns sorting on or off, sortMode picks the mode, and memberPath names the
        // header position to sort by. The same values come back to the JSP through
        // setRequestClientId.
        IResult olapResult = this.olapQueryService.sort(clientId, sorting, axis,
                sortMode, memberPath);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /**
     * 构造成员路径字符串，如：["成员", "路径"]
     * @param memberPath String[]
     * @return String
     */
    private static String makeMemberPath(String[] memberPath) {
        // A null path gives a null attribute instead of a string, so the JSP sees no path at all.
        if (memberPath == null) { //如果数组为空,必须返回
            return null;
        }
        // Produces a bracketed, quoted, comma-separated list. For example, {"All", "East"} becomes
        // ["All", "East"], and an empty array becomes [].
        String strMemberPath = "[";
        for (int i = 0; i < memberPath.length; i++) {
            strMemberPath += '\"' + memberPath[i] + '\"';
            // The separator is added after every element except the last, which keeps a trailing
            // comma out of the output.
            if (i < (memberPath.length - 1)) {
                strMemberPath += ", ";
            }
        }
        strMemberPath += "]";
        return strMemberPath;
    }

    /**
     * 将当前查询的排序、过滤、样式等信息设置到请求属性中
     * @param clientId String
     */
    private void setRequestClientId(String clientId) {
        // Despite its name, this method publishes the full table-rendering context, not just the
        // id. Every table operation calls it before loadTableJsp.
        this.stateModule.getRequest().setAttribute("clientId", clientId);
        this.stateModule.getRequest().setAttribute("sorting",
                this.olapQueryService.isSorting(clientId));
        this.stateModule.getRequest().setAttribute("sortMode",
                this.olapQueryService.getSortMode(clientId));
        // The sort position's member array is flattened to one string with makeMemberPath, so the
        // JSP can compare it as text.
        this.stateModule.getRequest().setAttribute("memberPath",
                makeMemberPath(this.olapQueryService.getSortPosMembers(clientId)));
        this.stateModule.getRequest().setAttribute("showGridButton",
                this.olapQueryService.isShowGridButton(clientId));
        // 在JSF前台，不能直接访问二维数组成员，只能先将其转化为一维数组
        List<String> filterMemberPaths = new ArrayList<String> ();
        // One entry is added per grid filter, in the service's order. A filter with a null path
        // adds a null entry.
        for (GridFilter gridFilter : this.olapQueryService.getGridFilters(clientId)) {
            filterMemberPaths.add(makeMemberPath(
                    gridFilter.getMemberPath()));
        }
        this.stateModule.getRequest().setAttribute("filterMemberPaths", filterMemberPaths);
        // 预警告警样式
        this.stateModule.getRequest().setAttribute("styleMap", getStyleMap());
        // The per-client configuration string goes along so the JSP can apply the client's
        // permissions and settings.
        this.stateModule.getRequest().setAttribute("ClientConfig",
                this.olapQueryService.getClientConfig(clientId));
        this.stateModule.getRequest().setAttribute("TableDefine",
                this.olapQueryService.getTableDefine(clientId));
        // 告警对齐方式设置
        this.stateModule.getRequest().setAttribute("WarningAlign",
                this.olapQueryService.getWarningAlign(clientId));
        this.stateModule.getRequest().setAttribute("frozenRowHeader",
                this.olapQueryService.isFrozenRowHeader(clientId));
        this.stateModule.getRequest().setAttribute("frozenColumnHeader",
                this.olapQueryService.isFrozenColumnHeader(clientId));
    }

    /**
     * 获取告警样式，按样式编号索引
     * @return Map<Integer, WarningStyle>
     */
    private Map<Integer, WarningStyle> getStyleMap() {
        Map<Integer, WarningStyle> styleMap = new HashMap<Integer, WarningStyle> ();
        // Reads styles through OlapMetadataService.getInstance(), not through the injected
        // olapMetadataService field.
        List<WarningStyle> warningStyleList = OlapMetadataService.getInstance().
                getAllWarningStyle();
        for (int i = 0; i < warningStyleList.size(); i++) {
            WarningStyle warningStyle = warningStyleList.get(i);
            // Keyed by style number. If two styles share a number, the later one in the list
            // replaces the earlier.
            styleMap.put(warningStyle.getNumber(), warningStyle);
        }
        return styleMap;
    }

    /**
     * 渲染表格JSP并返回其输出
     * @param stateModule IStateModule
     * @return String
     */
    private String loadTableJsp(IStateModule stateModule) {
        HttpServletRequest request = stateModule.getRequest();
        // Includes the table JSP into a fake response instead of forwarding, so the output is
        // captured as a string and the real response is left untouched.
        RequestDispatcher dispatcher = request.getRequestDispatcher(
                "/vision/js/bof/olapquery/olapquery/OlapTable.jsp");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        FakeHttpResponse fakeResponse = new FakeHttpResponse(
                        printWriter);
        try {
            // The JSP writes to the writer published as "ResponseOut", which feeds stringWriter.
            request.setAttribute("ResponseOut", fakeResponse.getJspWriter());
            // Any checked or runtime failure during the include is wrapped in a RuntimeException
            // with the message "loadJsp failed.", keeping the original as its cause.
            dispatcher.include(request, fakeResponse);
        } catch (Exception e) {
            throw new RuntimeException("loadJsp failed.", e);
        }
        // Closing ends capture before the buffer is read. On the exception path control leaves
        // before this line.
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * 渲染查询视图JSP并返回其输出
     * @param stateModule IStateModule
     * @return String
     */
    private String loadQueryJsp(IStateModule stateModule) {
        HttpServletRequest request = stateModule.getRequest();
        // Same capture technique as loadTableJsp, applied to the query view JSP. It is used by
        // create, openOlapReport and refreshDefine.
        RequestDispatcher dispatcher = request.getRequestDispatcher(
                "/vision/js/bof/olapquery/olapquery/OlapQueryView.jsp");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        FakeHttpResponse fakeResponse = new FakeHttpResponse(
                        printWriter);
        try {
            // "ResponseOut" is replaced on each render, so the JSP always writes to this call's
            // buffer.
            request.setAttribute("ResponseOut", fakeResponse.getJspWriter());
            dispatcher.include(request, fakeResponse);
        } catch (Exception e) {
            throw new RuntimeException("loadJsp failed.", e);
        }
        printWriter.close();
        return stringWriter.toString();
    }

    /*
     * 获取已经延展使用的自定义成员
     * @param clientId String
     * @return
     */
    public List<CustomMember> getUsedCustomMembers(String clientId) {
        // Used custom members are those already applied in the query, as opposed to all the
        // members defined through addCustomMember.
        return this.olapQueryService.getUsedCustomMembers(clientId);
    }

    /*
     * 更新使用后的自定义成员
     * @param clientId String
     */
    public void updateUsedCustomMember(String clientId, CustomMember cilentCustomMember) {
        this.olapQueryService.updateUsedCustomMember(clientId, cilentCustomMember);
    }

    /* 获取使用后的自定义成员 */
    public CustomMember getUsedCustomMemberById(String clientId, String customMemberId) {
        return this.olapQueryService.getUsedCustomMemberById(clientId, customMemberId);
    }

    /* 重新加载告警信息 */
    public void reloadWarnings(String clientId) {
        // Rebuilds the session's warnings from stored definitions, which picks up changes made
        // outside this session.
        this.olapQueryService.reloadWarnings(clientId);
    }

    /* 显示顺序管理 获取当前客户端的展示方式 */
    public String getParamLayout(String clientId) {
        return this.olapQueryService.getParamLayout(clientId);
    }

    /* 显示顺序管理 更新当前设置方式 */
    public void setParamLayout(String clientId, String paramLayout) {
        // The layout string is stored as given and returned by getParamLayout and in the beans.
        this.olapQueryService.setParamLayout(clientId, paramLayout);
    }

    /*
     * 获取当前查询的mdx
     * @param clientId String
     * @return
     */
    public String getMdx(String clientId) {
        return olapQueryService.getMdx(clientId);
    }

    /* 更新所有的前台属性 */
    public void setOutputParamInfos(String clientId, String paramId, String alias,
                                    String display,
                                    String noTitle, String componentDefine) {
        // Sets four fixed property names one at a time. Unlike setOutputParamInfo, it does not
        // call setUpdatedOlapParam afterwards.
        olapQueryService.setOutputParamInfo(clientId, paramId, "alias", alias);
        olapQueryService.setOutputParamInfo(clientId, paramId, "display", display);
        olapQueryService.setOutputParamInfo(clientId, paramId, "noTitle", noTitle);
        olapQueryService.setOutputParamInfo(clientId, paramId, "componentDefine",
                                            componentDefine);
    }

    /* 前台显示属性设置 */
    public void setOutputParamInfo(String clientId, String paramId, String propertyName,
                                   String propertyValue) {
        olapQueryService.setOutputParamInfo(clientId, paramId, propertyName, propertyValue);
        // Marks the parameter as changed after its property is written.
        olapQueryService.setUpdatedOlapParam(clientId, paramId);
    }

    /*
     * 修改当前查询来自olapReport的参数
     * @param clientId String
     * @param param OlapParameter
     */
    public void updateOutputParam(String clientId, OlapParameter param) {
        // Replaces the session's copy of a parameter that came from the report definition.
        olapQueryService.updateOutputParam(clientId, param);
    }

    /**
     * 设置自动刷新
     * @param clientId
     * @param autoRefresh
     */
    public void setAutoRefresh(String clientId, Boolean autoRefresh) {
        // A Boolean wrapper is accepted here, unlike the primitive flags elsewhere.
        olapQueryService.setAutoRefresh(clientId, autoRefresh);
    }

    /*
     * 根据客户端id替换所有的预定义常量
     * @param clientId String
     * @param orignalStr String 等待替换的字符串
     */
    public String replaceAllFunc(String clientId, String orignalStr) {
        // Constants are resolved in the context of this session, so the result can depend on its
        // parameter values.
        return olapQueryService.replaceAllFunc(clientId, orignalStr);
    }

    /* 向后 */
    public OlapTableBean goBackward(String clientId) {
        OlapTableBean bean = new OlapTableBean();
        // Steps the session's history back and renders the result. canGoBackward tells the front
        // end whether this is allowed.
        IResult olapResult = this.olapQueryService.goBackward(clientId);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /* 向前 */
    public OlapTableBean goForward(String clientId) {
        OlapTableBean bean = new OlapTableBean();
        // Steps the history forward. After goBackward, it replays the step that was undone.
        IResult olapResult = this.olapQueryService.goForward(clientId);
        // 设置OLAP查询参数
        this.setRequestClientId(clientId);
        //设置OLAP结果
        this.stateModule.getRequest().setAttribute("olapResult", olapResult);
        //是否显示父格
        this.stateModule.getRequest().setAttribute("showParent",
                this.olapQueryService.isShowParent(clientId));
        //解析报表模板文件
        bean.setHtml(loadTableJsp(this.stateModule));
        if (olapResult.getAxes().length > 0) {
            bean.setColumnPosition(olapResult.getAxes()[0].getPositions());
        }
        if (olapResult.getAxes().length > 1) {
            bean.setRowPosition(olapResult.getAxes()[1].getPositions());
        }
        return bean;
    }

    /* 能否前进 */
    public boolean canGoForward(String clientId) {
        int currentStep = this.olapQueryService.getCurrentStep(clientId);
        int stepCount = this.olapQueryService.getStepCount(clientId);
        // Forward is possible while the current step is below the count. For example, step 3 of 5
        // gives true, and step 5 of 5 gives false.
        return currentStep < stepCount;
    }

    /* 能否后退 */
    public boolean canGoBackward(String clientId) {
        int currentStep = this.olapQueryService.getCurrentStep(clientId);
        // Step 1 is treated as the earliest state. A current step of 1 gives false, and 2 gives
        // true.
        return currentStep > 1;
    }

    /* 高级模式下的MDX语言校验 */
    public boolean parseMDX(String mdx) {
        // Only checks an MDX string against the parser. It needs no session and changes no query.
        return olapQueryService.parseMDX(mdx);
    }

    /**
     * 在高级模式下对修改后的mdx语言进行解析，将转义后的MDX转变为最开始的MDX语言
     * @param mdxDefine
     * @param clientId
     * @return
     */
    public String parseMDXDefine(String mdxDefine, String clientId) {
        // Turns the escaped MDX used in advanced mode back into its plain form for this session.
        return olapQueryService.parseMDXDefine(mdxDefine, clientId);
    }

    /* 设置视图设置 */
    public void setViewSetting(String clientId, String viewSetting) {
        // The view setting is an opaque string stored per session and returned in both beans.
        this.olapQueryService.setViewSetting(clientId, viewSetting);
    }

    /* 获取视图设置 */
    public String getViewSetting(String clientId) {
        return this.olapQueryService.getViewSetting(clientId);
    }

    /* 设置当前每页显示记录数 */
    public void setPageRows(String clientId, int rows) {
        // Changes only the row count. Paging on or off is set through setClientSetting.
        this.olapQueryService.setPageRows(clientId, rows);
    }

    /* 获取配置的默认刷新情况 未配置时为true */
    public String getOlapAutoRefresh() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AUTO_REFRESH);
        // Returns the raw configured string, or "true" when the key is absent. The caller converts
        // it with Boolean.valueOf.
        return value == null ? "true" : value;
    }

    /* 获取新建/打开后是否使用默认值 未配置时为false */
    public String getOlapParamDefault() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
        // Same pattern as the other config getters, with "false" used when the key is missing.
        return value == null ? "false" : value;
    }

    /* 获取配置的分页情况 未配置时为true */
    public String getOlapPaging() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING);
        return value == null ? "true" : value;
    }

    /* 获取配置的分页默认值 未配置时为1000 */
    public String getOlapPagingRows() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_ROWS);
        // The row-count default is a string too. An empty configured value is returned as is and
        // later fails in Integer.valueOf.
        return value == null ? "1000" : value;
    }

    /* 获取配置的合并行 未配置时为false */
    public String getOlapCompressRow() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COMPRESS_ROW);
        // Missing key gives "false"; the value is converted with Boolean.valueOf in create.
        return value == null ? "false" : value;
    }

    /* 获取配置的合并列 未配置时为false */
    public String getOlapCompressColumn() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COMPRESS_COLUMN);
        return value == null ? "false" : value;
    }

    /* 获取配置的是否显示父格 未配置时为true */
    public String getOlapShowParent() {
        // Parent cells are shown by default, so only an explicit non-"true" value turns them off.
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_SHOW_PARENT);
        return value == null ? "true" : value;
    }

    /* 获取显示网格按钮 未配置时为false */
    public String getShowGridButton() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_SHOW_GRID_BUTTON);
        return value == null ? "false" : value;
    }

    /* 获取是否冻结行头 未配置时为false */
    public String getFrozenRowHeader() {
        // Frozen headers default to off. create reads this and getFrozenColumnHeader into the
        // setting.
        String value = ConfigService.getInstance().getConfigValue(SysParams.
                OLAP_FROZEN_ROW_HEADER);
        return value == null ? "false" : value;
    }

    /* 获取是否冻结列头 未配置时为false */
    public String getFrozenColumnHeader() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.
                OLAP_FROZEN_COLUMN_HEADER);
        return value == null ? "false" : value;
    }

    /* 重新加载全局命名集 */
    public void reloadGlobalNamedSet(String clientId) {
        // Reloads globally defined named sets into this session. Session-scoped sets are managed
        // through addNamedSet and related calls.
        this.olapQueryService.reloadGlobalNamedSet(clientId);
    }

    /* 重新加载全局自定义成员 */
    public void reloadGlobalCustomMember(String clientId) {
        this.olapQueryService.reloadGlobalCustomMember(clientId);
    }

    /* 设置过滤器是否启用 */
    public void setFilterEnable(String clientId, String filterId, boolean enable) {
        // Lets a filter be switched off without removing it, so it can be switched back on later.
        this.olapQueryService.setFilterEnable(clientId, filterId, enable);
    }

    /* 移除图表 */
    public void removeChart(String clientId, String chartClientId) {
        this.olapQueryService.removeChart(clientId, chartClientId);
    }

    /* 根据图表Id(图表在服务器端的唯一标识)设置图表数据提供者 */
    public void setChartDataProvider(String clientId, String chartClientId) {
        // Links the chart identified by chartClientId to this query so it takes its data from the
        // query.
        this.olapQueryService.setChartDataProvider(clientId, chartClientId);
    }

    /* 根据code获取当前区域下成员 */
    public IMember getMemberByMapCode(String chartClientId, String code) {
        // Works on a map chart's client id, not the query's, and resolves the area code to a
        // member.
        return this.olapQueryService.getMemberByMapCode(chartClientId, code);
    }

    /* 返回上一层级 */
    public void changeToParentMap(String chartClientId) {
        this.olapQueryService.changeToParentMap(chartClientId);
    }

    /* 进入一个地图区域 */
    public void changeToMap(String chartClientId, String code) {
        this.olapQueryService.changeToMap(chartClientId, code);
    }

    /**
     * 查看olap报表是否被修改
     * @param clientId
     * @return
     */
    public boolean isOlapQueryDirty(String clientId) {
        // Tells the front end whether the session has changes not yet saved to its report.
        return this.olapQueryService.isOlapQueryDirty(clientId);
    }

    /* 获取错误description列表 */
    public List<String> getErrorList(String clientId) {
        return this.olapQueryService.getErrorList(clientId);
    }

    /* 获取所有的过滤条件 */
    public List<GridFilter> getGridFilter(String clientId) {
        return this.olapQueryService.getGridFilters(clientId);
    }

    public void addGridFilter(String clientId, String[] memberPath, GridFilter gridFilter) {
        // memberPath identifies the header position the filter is attached to. setRequestClientId
        // later renders these paths as strings.
        this.olapQueryService.addGridFilter(clientId, memberPath, gridFilter);
    }

    /* 根据成员路径获取过滤条件 */
    public GridFilter getGridFilterByMemberPath(String clientId, String[] memberPath) {
        return this.olapQueryService.getGridFilterByMemberPath(clientId, memberPath);
    }

    /* 刷新OLAP查询定义 */
    public OlapQueryBean refreshDefine(String clientId) {
        // Rebuilds the view for an existing session. It sets neither clientId nor the panel id on
        // the bean, because the caller already holds them.
        OlapQueryBean bean = new OlapQueryBean();
        List<IParameter> params = this.olapQueryService.getOutputParamemters(clientId);
        bean.setParamLayout(this.olapQueryService.getParamLayout(clientId));
        bean.setParams(params);
        bean.setHtml(loadQueryJsp(this.stateModule));

        bean.setSetting(this.getClientSetting(clientId));
        bean.setOlapQueryDefine(this.olapQueryService.getCurrentQueryState(clientId));
        bean.setCanGoBackward(canGoBackward(clientId));
        bean.setCanGoForward(canGoForward(clientId));
        bean.setPaging(this.olapQueryService.isPaging(clientId));
        bean.setPageRows(this.olapQueryService.getPageRows(clientId));
        bean.setStartIndex(this.olapQueryService.getStartIndex(clientId));
        bean.setErrorList(olapQueryService.getErrorList(clientId));
        return bean;
    }

    /**
     * 根据OlapQuery的ID获取其内部的参数
     * @param reportId 报表ID
     * @return
     */
    public List<IParameter> loadOlapQueryParameter(String reportId) {
        // Reads parameters from a stored report by id, so no open session is needed.
        return this.olapQueryService.loadOlapQueryParameter(reportId);
    }

    /* getAxis0UsedHierarchize */
    public String getAxis0UsedHierarchize() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.
                OLAP_AXIS0_USED_HIERARCHIZE);
        // Hierarchize defaults to on for both axes when the key is missing.
        return value == null ? "true" : value;
    }

    /* getAxis1UsedHierarchize */
    public String getAxis1UsedHierarchize() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.
                OLAP_AXIS1_USED_HIERARCHIZE);
        return value == null ? "true" : value;
    }

    /* getAlignCenter */
    public String getAlignCenter() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_ALIGN_CENTER);
        return value == null ? "false" : value;
    }

    /* getViewAutoRefresh */
    public String getViewAutoRefresh() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_VIEW_AUTO_REFRESH);
        return value == null ? "true" : value;
    }

    /* getDiscoverAutoRefresh */
    public String getDiscoverAutoRefresh() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.
                OLAP_DISCOVER_AUTO_REFRESH);
        // Discovery auto-refresh defaults to off, while view auto-refresh defaults to on.
        return value == null ? "false" : value;
    }

    /* 根据ClientId 获取内部维护成员属性设置 */
    public List<MemberPropertySetting> getMemPropSettings(String clientId) {
        return this.olapQueryService.getMemPropSettings(clientId);
    }

    /* 设置所有变动的成员属性 */
    public void setMemPropSettings(String clientId,
                                   List<MemberPropertySetting> memPropSettings) {
        this.olapQueryService.setMemPropSettings(clientId, memPropSettings);
    }

    /* 设置全局的自定义成员的别名 */
    public void setGlobalCustomMemberAlias(String clientId, String customMemberId,
                                           String customMemberAlias) {
        this.olapQueryService.setGlobalCustomMemberAlias(clientId, customMemberId,
                customMemberAlias);
    }

    /* 获取全局的自定义成员的别名，每项为 [成员ID, 别名] */
    public List<List<String>> getGlobalCustomMembersAlias(String clientId) {
        // Turns the alias map into a list of [id, alias] pairs. For example, one entry mapping a
        // member with id "cm1" to "Total" gives [["cm1", "Total"]]. The list follows the map's
        // iteration order.
        List<List<String>> list = new ArrayList<List<String>> ();
        Map<CustomMember, String> map =
                this.olapQueryService.getModifiedGlobalCustomMemberAliasMap(clientId);
        for (Map.Entry<CustomMember, String> entry : map.entrySet()) {
            List<String> pair = new ArrayList<String> ();
            pair.add(entry.getKey().getId());
            pair.add(entry.getValue());
            list.add(pair);
        }
        return list;
    }

    /**
     * 获取客户端的操作权限和设置
     * @param clientId
     * @return
     */
    public String getClientConfig(String clientId) {
        // The same string is exposed to the JSP as the "ClientConfig" attribute during table
        // rendering.
        return this.olapQueryService.getClientConfig(clientId);
    }

    /* 设置客户端的操作权限和设置 */
    public void setClientConfig(String clientId, String clientSetting) {
        this.olapQueryService.setClientConfig(clientId, clientSetting);
    }

    /**
     * 获取图表的位置信息
     */
    public String getChartAlign(String clientId) {
        return this.olapQueryService.getChartAlign(clientId);
    }

    /* 设置图表的位置信息 */
    public void setChartAlign(String clientId, String chartAlign) {
        this.olapQueryService.setChartAlign(clientId, chartAlign);
    }

    /**
     * 增加扩展函数
     * */
    public void addExtendFunction(String clientId, String functionInfo) {
        this.olapQueryService.addExtendFunction(clientId, functionInfo);
    }

    /**
     * 根据维度移除扩展函数
     * */
    public void removeExtendFunctionByHierarchy(String clientId, String hierarchyName) {
        // Removes every extend function tied to the named hierarchy.
        this.olapQueryService.removeExtendFunctionByHierarchy(clientId, hierarchyName);
    }

    /**
     * 获取全部扩展函数信息
     * */
    public List<String> getAllExtendFunction(String clientId) {
        return this.olapQueryService.getAllExtendFunction(clientId);
    }

    /**
     * 根据设置，替换后台扩展函数信息
     * */
    public void setExtendFunction(String clientId, List<String> functionInfoList) {
        // Replaces the whole set of extend functions with the given list instead of adding to it.
        this.olapQueryService.setExtendFunction(clientId, functionInfoList);
    }

    /**
     * 获取表头对齐方式
     * @param clientId
     * @return
     */
    public boolean isAlignCenter(String clientId) {
        // Reads the session value, unlike getAlignCenter, which reads configuration.
        return olapQueryService.isAlignCenter(clientId);
    }

    /**
     * 设置表头对齐方式
     * @param alignCenter boolean
     */
    public void setAlignCenter(String clientId, boolean alignCenter) {
        this.olapQueryService.setAlignCenter(clientId, alignCenter);
    }

    /**
     * 获取视图刷新
     * @param clientId
     * @return
     */
    public boolean isViewAutoRefresh(String clientId) {
        return olapQueryService.isViewAutoRefresh(clientId);
    }

    /**
     * 设置视图刷新
     */
    public void setViewAutoRefresh(String clientId, boolean viewAutoRefresh) {
        this.olapQueryService.setViewAutoRefresh(clientId, viewAutoRefresh);
    }

    /**
     * 获取智我探索自动刷新
     */
    public boolean isDiscoverAutoRefresh(String clientId) {
        // Reads the session flag, which starts from getDiscoverAutoRefresh in create.
        return olapQueryService.isDiscoverAutoRefresh(clientId);
    }

    /**
     * 智我探索自动刷新
     */
    public void setDiscoverAutoRefresh(String clientId, boolean discoverAutoRefresh) {
        this.olapQueryService.setDiscoverAutoRefresh(clientId, discoverAutoRefresh);
    }

    /**
     * 获取告警对齐方式
     * @param clientId
     */
    public String getWarningAlign(String clientId) {
        return olapQueryService.getWarningAlign(clientId);
    }

    /**
     * 设置告警对齐方式
     */
    public void setWarningAlign(String clientId, String warningAlign) {
        // Changes the session's alignment. The next table render publishes it as "WarningAlign".
        this.olapQueryService.setWarningAlign(clientId, warningAlign);
    }

    /**
     * 获取配置的告警对齐方式，未配置时为right
     * @return
     */
    public String getConfigWarningAlign() {
        String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_WARNING_ALIGN);
        // Defaults to "right" when unset. Any other configured string is passed through unchecked.
        return value == null ? "right" : value;
    }

    public ExportStatus getExportStatus() {
        // Reads the "ExportStatus" session attribute through OlapQueryService's own state module,
        // not this class's field. The result is null when no export has stored one, and another
        // stored type throws ClassCastException.
        return (ExportStatus) OlapQueryService.getInstance().getStateModule().
                getSessionAttribute("ExportStatus");
    }

    /**
     * 中断当前会话中的导出
     */
    public void interruptExport() {
        ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule().
                getSessionAttribute(
                        "ExportStatus");
        // With no export in progress there is nothing to flag, so the call does nothing.
        if (status != null) {
            // Only sets a flag. Stopping is left to whatever code is running the export and checks
            // it.
            status.setInterrupted(true);
        }
    }
}
