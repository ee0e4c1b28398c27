<%-- The result table of an analysis: renders the result that OlapQueryClientService put on the request. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,bof.olap.OlapQueryService,bof.olap.meta.WarningStyle,bof.olap.query.AbstractRenderableText,bof.olap.query.IResult,bof.olap.query.client.OlapTableCell,bof.olap.query.client.OlapTableRenderer" %><%
	JspWriter o = (JspWriter) request.getAttribute("ResponseOut");
	IResult olapResult = (IResult) request.getAttribute("olapResult");
	Boolean showParent = (Boolean) request.getAttribute("showParent");
	String clientId = (String) request.getAttribute("clientId");
	Map<Integer, WarningStyle> styleMap = (Map<Integer, WarningStyle>) request.getAttribute("styleMap");
	String warningAlign = (String) request.getAttribute("WarningAlign");
	OlapTableRenderer renderer = new OlapTableRenderer(OlapQueryService.getInstance().getOlapQueryBO(clientId));
	o.print("<table class=\"olap-grid\" clientId=\"" + clientId + "\">");
	for (List<OlapTableCell> row : renderer.renderMatrix(olapResult, showParent != null && showParent)) {
		o.print("<tr>");
		for (OlapTableCell cell : row) {
			if (cell == null) {
				continue;
			}
			String text = cell.getHtmlTextContent();
			String style = "";
			// A DATA cell that an alert gave a style number is drawn in that style.
			WarningStyle ws = styleMap != null && OlapTableCell.DATA.equals(cell.getBofclass()) && cell.getData() instanceof AbstractRenderableText
					? styleMap.get(((AbstractRenderableText) cell.getData()).getStyleNo()) : null;
			if (ws != null && "IMAGE".equals(ws.getType())) {
				text = "<img src=\"" + ws.getImageURL() + "\" align=\"" + warningAlign + "\">" + text;
			} else if (ws != null) {
				style = " style=\"" + (ws.getFontColor() == null ? "" : "color:" + ws.getFontColor() + ";")
						+ (ws.getBackgroundColor() == null ? "" : "background-color:" + ws.getBackgroundColor()) + "\"";
			}
			o.print("<td bofclass=\"" + cell.getBofclass() + "\" rowspan=\"" + cell.getRowSpan() + "\" colspan=\""
					+ cell.getColSpan() + "\"" + style + ">" + text + "</td>");
		}
		o.print("</tr>");
	}
	o.print("</table>");
%>
