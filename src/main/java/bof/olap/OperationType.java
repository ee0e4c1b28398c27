/*
 * Kinds of operation written to the operation log, each with a display message. getMsg gives the
 * text that is logged, and getDetail gives name and message together.
 */
package bof.olap;

public enum OperationType {
	OLAP_REPORT_CREATE("新建多维分析"),
	OLAP_REPORT_UPDATE("修改多维分析"), 
	OLAP_REPORT_DELETE("删除多维分析"),
	OLAP_REPORT_OPEN("浏览多维分析"),
	OLAP_REPORT_DISCOVER("探索多维分析"),
	OLAP_DATASOURCE_CREATE("新建多维数据源"),
	OLAP_DATASOURCE_UPDATE("修改多维数据源"),
	OLAP_DATASOURCE_DELETE("删除多维数据源"),
	OLAP_CUBE_ADD("添加多维数据集"),
	OLAP_CUBE_DELETE("删除多维数据集"),
	OLAP_CUBE_SYNCHRONIZATION("同步多维数据集"),
	OLAP_CUSTOM_MEMBER_CREATE("新建全局自定义成员"),
	OLAP_CUSTOM_MEMBER_UPDATE("修改全局自定义成员"),
	OLAP_CUSTOM_MEMBER_DELETE("删除全局自定义成员"),
	OLAP_NAMED_SET_CREATE("新建全局命名集"),
	OLAP_NAMED_SET_UPDATE("修改全局命名集"),
	OLAP_NAMED_SET_DELETE("删除全局命名集"),
	OLAP_PARAM_CREATE("新建参数"),
	OLAP_PARAM_UPDATE("修改参数"),
	OLAP_PARAM_DELETE("删除参数"),
	OLAP_WARNING_STYLE_CREATE("新建告警格式");

	private final String msg;
	/**
	 * Leaves msg null; none of the listed constants use it, and getMsg then falls back to the
	 * constant's name.
	 */
	private OperationType(){
		this.msg = null;
	}
	private OperationType(String msg){
		this.msg = msg;
	}
	public String getMsg() {
		return msg == null ? name() : msg;
	}
	public String getDetail(){
		// OLAP_PARAM_CREATE gives its name, a colon and its message; a constant with a null
		// message gives only its name, with no colon.
		return name() + (msg==null?"":":" + msg);
	}
}
