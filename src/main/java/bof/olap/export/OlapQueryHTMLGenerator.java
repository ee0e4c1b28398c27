/*
 * Builds one standalone HTML page for an OLAP query client: a title, then a left- or
 * center-aligned layout table whose rows hold a header, the parameter values, the result grid, the
 * charts and a tail. Settings are read through OlapQueryClientService for the given clientId. The
 * view setting is a JSON array of {bofId, display} entries, and isDisplay checks it for each row.
 * Grid HTML comes from refreshData, and charts come from generateCharts, which embeds one Flash
 * object per chart id in the query status. Captions, values and the title pass through escapeHtml,
 * while head and tail HTML are inserted as given.
 */
package bof.olap.export;

import bof.chart.IChartBO;
import bof.chart.chartdefine.FlashInfo;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
import bof.olap.client.OlapQueryClientSetting;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.OlapQueryBO;
import bof.param.IParameter;
import bof.util.StringUtil;

import com.galtanor.report.ReportParameterBO;

public class OlapQueryHTMLGenerator {

	public String generate(String clientId, OlapQueryBO report,String headHTML,String tailHTML){
		OlapQueryClientSetting setting = OlapQueryClientService.getInstance().getClientSetting(clientId);
		String reportHeader;
		// A null or empty headHTML falls back to the client's stored format head; the tail below
		// follows the same rule.
		if(StringUtil.isNullOrEmpty(headHTML)){
			reportHeader = setting.getFormatHead();
		}else{
			reportHeader = headHTML;
		}
		// An empty view setting gives an empty array, for which isDisplay answers true for every
		// bofId, so every section is shown.
		String viewSettings = OlapQueryClientService.getInstance().getViewSetting(clientId);
		JSONArray jArray;
		if(StringUtil.isNullOrEmpty(viewSettings)){
			jArray = new JSONArray();
		}else{
			jArray = JSONArray.fromString(viewSettings);
		}
		// The parameter block is rendered before any layout is written, by parsing the report's
		// param layout JSON.
		String parameters = generateParameters(report);
		String reportTail;
		if(StringUtil.isNullOrEmpty(tailHTML)){
			reportTail = setting.getFormatTail();
		}else{
			reportTail = tailHTML;
		}
		
		StringBuilder buff = new StringBuilder();
		// A report with no id always gets the default title; a report with an id uses its alias,
		// and falls back to the same default when the alias is empty.
		String alias = "新建报表";
		if(!StringUtil.isNullOrEmpty(report.getId())){
			alias = report.getAlias();
			if(StringUtil.isNullOrEmpty(alias)){
				alias = "新建报表";
			}
		}
		buff.append(generateHTMLHeader(alias));
		buff.append("<div id='container'>");
		
		buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");
		
		String align = "left";
		if(OlapQueryClientService.getInstance().isAlignCenter(clientId)){
			align = "center";
		}
		// add distance from the left side.
		String paddingLeft = OlapQueryClientService.getInstance().getClientSetting(clientId).getTableDefine().getLeftPadding();
		// The padding is written as a pixel count, so an empty setting becomes "PADDING-LEFT:
		// 12px".
		if(StringUtil.isNullOrEmpty(paddingLeft)) paddingLeft = "12";
		
		buff.append("<table width=\"100%\" border=\"0\"><tr>");
		buff.append("<td align=\"" + align + "\" style=\"PADDING-LEFT: " + paddingLeft + "px\">");
		
		buff.append("<table><tbody>");
		
		//add report header table row.
		if(isDisplay(jArray,"reportHeaderTr")){
			buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>");
			buff.append(reportHeader);
			buff.append("</div></td></tr>");
		}
		
		//add parameters
		if(isDisplay(jArray,"paramDivTr")){
			buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>");
			buff.append(parameters);
			buff.append("</div></td></tr>");
		}

		String chartAlign = OlapQueryClientService.getInstance().getChartAlign(clientId);
		
		// With chartAlign "bottom", the grid and the charts sit in separate full-width rows. Any
		// other value, null included, puts them side by side in one row when both are shown.
		if(StringUtil.equals(chartAlign, "bottom")){
			//bottom
			//add grid
			if(isDisplay(jArray,"olapTableTr")){
				buff.append("<tr class='_trGrid'><td colSpan='2'><div class='_grid'>");
				// Only one branch of this if/else runs, so refreshData is called at most once per
				// page.
				buff.append(OlapQueryClientService.getInstance().refreshData(clientId).getHtml());
				buff.append("</div></td></tr>");
			}
			
			
			//add charts
			if(isDisplay(jArray,"chartTr")){
				buff.append("<tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
				buff.append(generateCharts(clientId, report));
				buff.append("</div></td></tr>");
			}
			
		}else{
			//right/center
			if(isDisplay(jArray,"olapTableTr") && isDisplay(jArray,"chartTr")){
				
				// When both sections are shown, the grid goes in the left cell and the charts in
				// the right, and an empty _trGraph row is still appended after them.
				buff.append("<tr class='_trGrid'><td valign='top'><div class='_grid'>");
				buff.append(OlapQueryClientService.getInstance().refreshData(clientId).getHtml());
				buff.append("</div></td><td valign='top'><div class='_graph'>");
				buff.append(generateCharts(clientId, report));
				buff.append("</div></td></tr>");
				
				buff.append("<tr class='_trGraph'></tr>");
			}else if(isDisplay(jArray,"olapTableTr")){

				buff.append("<tr class='_trGrid'><td valign='top' colSpan='2'><div class='_grid'>");
				buff.append(OlapQueryClientService.getInstance().refreshData(clientId).getHtml());
				buff.append("</div></td></tr>");
				
				buff.append("<tr class='_trGraph'></tr>");
			}else if(isDisplay(jArray,"chartTr")){

				// When only charts are shown, the chart div sits in the _trGrid row and spans both
				// columns. When neither section is shown, no grid or chart row is written.
				buff.append("<tr class='_trGrid'><td valign='top' colSpan='2'><div class='_graph'>");
				buff.append(generateCharts(clientId, report));
				buff.append("</div></td></tr>");
				buff.append("<tr class='_trGraph'></tr>");
			}
			
		}
		
		//add report tail table row.
		if(isDisplay(jArray,"reportTailTr")){
			buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>");
			buff.append(reportTail);
			buff.append("</div></td></tr>");
		}
		// Closes in reverse order of opening: the inner table, the outer table's cell, row and
		// table, then the content div and the container div.
		buff.append("</tbody></table>");
		buff.append("</td></tr></table>");
		buff.append("</div>");
		buff.append("</div>");
		
		buff.append("<script type='text/javascript'>");
		buff.append("</script>");
		
		//add HTML tail
		buff.append(generateHTMLTail());
		return buff.toString();
	}
	/**
	 * For each chart client id, the data provider is pointed at this query client before the chart
	 * is read, and the Flash object is wrapped in a span sized from the chart define. A <br>
	 * follows every second chart, so with 5 charts breaks come after the 2nd and the 4th.
	 */
	private String generateCharts(String clientId, OlapQueryBO report){
		StringBuilder buff = new StringBuilder();
		int count = 0;
		for(String chartClientId : report.getQueryStatus().getChartClientIdList()){
			OlapQueryClientService.getInstance().setChartDataProvider(clientId, chartClientId);
			IChartBO chart = OlapQueryService.getInstance().getChartService().getChartBO(chartClientId);
			
			buff.append("<span id='");
			buff.append(chartClientId);
			buff.append("' style='width:");
			buff.append(chart.getChartDefine().getWidth());
			buff.append("px;height:");
			buff.append(chart.getChartDefine().getHeight());
			buff.append("px'>");
			buff.append(generateChart(chartClientId));
			buff.append("</span>");
				
			count ++;
			// Each line displays 2 charts
			if(count%2 == 0)
				buff.append("<br>");
		}
		return buff.toString();
	}
	/**
	 * Scans for the first entry whose bofId matches and returns its display flag. Later entries
	 * with the same bofId are ignored. A bofId missing from the array, or an empty array, counts
	 * as shown.
	 */
	private boolean isDisplay(JSONArray jArray, String bofId) {
		for (int i = 0; i < jArray.length(); ++i) {
			JSONObject jObj = jArray.getJSONObject(i);
			if (StringUtil.equals(bofId, jObj.getString("bofId"))) {
				return jObj.getBoolean("display");
			}
		}
		return true;
	}

	/**
	 * Returns a Flash <object> sized from the chart's FlashInfo, with the param tags from
	 * getChartParam nested inside it.
	 */
	private String generateChart(String clientId)
	{
		FlashInfo info= OlapQueryService.getInstance().getChartService().getFlashInfo(clientId);

		return new StringBuilder()
				.append("<object class=\"_fusionChartClass\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"")
				.append("\twidth=\"").append(info.getWidth()).append("\" height=\"").append(info.getHeight()).append("\" ")
				.append("codebase=\"flash/swflash.cab#version=8,0,0,0\">")
				.append(getChartParam(clientId))
				.append("</object>").toString();
	}

	/**
	 * Emits three param tags: movie, naming the chart's swf file; FlashVars, holding texts, size
	 * and the chart XML; and WMode set to transparent.
	 */
	private String getChartParam(String clientId) {
		FlashInfo info= OlapQueryService.getInstance().getChartService().getFlashInfo(clientId);
		StringBuffer sb = new StringBuffer();

		sb.append("<param name=\"movie\" ");
		sb.append("value=\"http://localhost:8080/bioffice/vision/chartflashs/");
		String swfName = info.getSwfFileName();
		sb.append(swfName);
		sb.append("\">");

		sb.append("<param name=\"FlashVars\" ");
		// The FlashVars value is a single-quoted attribute holding &-separated name=value pairs.
		// The loading and error message texts come first, then size, and dataXML comes last so it
		// can run to the closing quote.
		sb.append("value='&PBarLoadingText=加载图形中…");
		sb.append("&XMLLoadingText=获取数据中…");
		sb.append("&ParsingDataText=读取数据中…");
		sb.append("&ChartNoDataText=没有数据…");
		sb.append("&RenderingChartText=正在绘图中…");
		sb.append("&LoadDataErrorText=读取数据错误…");
		sb.append("&InvalidXMLText=数据格式错误");

		sb.append("&chartWidth=");
		sb.append(info.getWidth());
		sb.append("&registerWithJS=0");
		sb.append("&chartHeight=");
		sb.append(info.getHeight());
		sb.append("&dataXML=");

		String xml= OlapQueryService.getInstance().getChartService().getFalshXml(clientId);
		// The order matters. "%" is encoded first so the "%26" added next is not turned into
		// "%2526". For example, a%&quot;b becomes a%25%26quot;b. "&quot;" loses its bare "&",
		// which would otherwise start a new FlashVars pair. "'" is encoded because the value
		// attribute is single-quoted.
		xml= StringUtil.replace(xml, "%", "%25");
		xml= StringUtil.replace(xml, "&quot;", "%26quot;");
		xml= StringUtil.replace(xml, "'", "&#39;");
		sb.append(xml);

		sb.append("'>");
		sb.append("<param name=\"WMode\" value=\"Transparent\">");

		return sb.toString();

	}

	/**
	 * paramLayout is a JSON array of rows, each an array of cells with an id and an optional
	 * colspan. Cells with id "EMPTY", and OutputOlapParameter cells whose display flag is false,
	 * write nothing. A row left with no cells is dropped, so no empty <tr> appears.
	 */
	private String generateParameters(OlapQueryBO report) {
		StringBuilder buff = new StringBuilder();
		
		String paramLayout = report.getParamLayout();
		JSONArray rows = JSONArray.fromString(paramLayout);
		buff.append("<table class='layoutTable' cellSpacing='0' cellPadding='0' border='0'><tbody>");
		
		for(int i=0, ii=rows.length(); i<ii; i++){
			boolean isBlankRow = true;
			JSONArray cols = rows.getJSONArray(i);
			// A row's cells are gathered here and appended to buff only once the row is known to
			// hold at least one shown cell.
			StringBuffer sb = new StringBuffer();
			
			for(int j=0, jj=cols.length(); j<jj;j++){
				JSONObject cell = cols.getJSONObject(j);
				String paramId = cell.getString("id");
				if(!"EMPTY".equals(paramId)){
					IParameter param = report.getOutputParameterById(paramId);
					String caption = param.getAlias();
					if(StringUtil.isNullOrEmpty(caption))
						caption = param.getName();
					
					String value = null;
					boolean noTitle = false;
					if (param instanceof OutputOlapParameter) {
						OutputOlapParameter apParam = (OutputOlapParameter) param;
						if (!apParam.isDisplay())
							continue;

						// An empty display value falls back to the raw current value; report
						// parameters below use the same fallback.
						value = apParam.getCurrentDisplayValue();
						if (StringUtil.isNullOrEmpty(value))
							value = apParam.getCurrentValue();
						
						if (apParam.isNoTitle())
							noTitle = true;
					} else if (param instanceof ReportParameterBO) {
						ReportParameterBO tpParam = (ReportParameterBO) param;
						value = tpParam.getDisplayValue();
						if (StringUtil.isNullOrEmpty(value))
							value = tpParam.getValue();

						String componentDefine = tpParam.getComponentDefine();
						// For report parameters, noTitle is read from the "noTitle" key of the
						// component-define JSON.
						JSONObject jObj = JSONObject.fromString(componentDefine);
						if (jObj.getBoolean("noTitle"))
							noTitle = true;
					}

					if(isBlankRow) 
						isBlankRow = false;
					
					//create cell
					int colspan = 1;
					// A missing or unreadable colspan leaves 1, and only values above 1 are
					// written as an attribute.
					try{
						colspan = cell.getInt("colspan");
					}catch(Exception e){ }
					sb.append("<td class=' _mt_cell'");
					if(colspan>1)
						sb.append(" colspan='").append(colspan).append("'");
					sb.append(">");
				
					sb.append("<table class='cellTable' style='width:100%'><tbody><tr>");
					if (!noTitle){
						sb.append("<td class='cellAlias' style='width:50%'><span class='aliasSpan'>");
						sb.append(escapeHtml(caption));
						sb.append("</span></td>");
					}
					sb.append("<td class='cellControl'><div class='combobox-panel' style='width:150px;height:16px'>");
					sb.append("<input class='combobox-edit' style='width:100%;height:20px' readOnly=true value='");
					// The value attribute is single-quoted, and escapeHtml turns ' into &#39;, so
					// a quote in a value cannot end the attribute.
					sb.append(StringUtil.nullToEmpty(escapeHtml(value)));
					sb.append("'/></div></td>");
					sb.append("</tr></tbody></table></td>");
				}
			}
			
			if(!isBlankRow){
				buff.append("<tr>").append(sb).append("</tr>");
			}
		}
		
		buff.append("</tbody></table>");
		return buff.toString();
	}
	
	/**
	 * Opens html and head, sets the escaped title, links the stylesheets and chart script, and
	 * opens body; generateHTMLTail closes body and html.
	 */
	private String generateHTMLHeader(String alias) {
		StringBuilder buff = new StringBuilder();
		buff.append("<html>");
		buff.append("<head>");
		buff.append("<title>").append(escapeHtml(alias)).append("</title>");
		buff.append("<link href='css/base.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/OlapQuery.css' type=text/css rel=stylesheet>");
		buff.append("<meta http-equiv=Content-Type content='text/html; charset=GBK'>");
		buff.append("<style>body,td{font-size:12px;}</style>");
		buff.append("<script src='js/galtanor/chart/FusionCharts.js' type=text/javascript></script>");
		buff.append("</head>");
		buff.append("<body>");
		return buff.toString();
	}
	
	/**
	 * Replaces & < > " ' with entities in a single pass, so no entity produced here is escaped
	 * again: a<b&'c becomes a&lt;b&amp;&#39;c. A null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private String generateHTMLTail() {
		StringBuilder buff = new StringBuilder();
		buff.append("</body>");
		buff.append("</html>");
		return buff.toString();
	}
}
