<%-- The result table of an analysis: renders the result that OlapQueryClientService put on the request. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,bof.olap.OlapQueryService,bof.olap.query.IResult,bof.olap.query.client.OlapTableCell,bof.olap.query.client.OlapTableRenderer" %><%
	JspWriter o = (JspWriter) request.getAttribute("ResponseOut");
	IResult olapResult = (IResult) request.getAttribute("olapResult");
	Boolean showParent = (Boolean) request.getAttribute("showParent");
	String clientId = (String) request.getAttribute("clientId");
	OlapTableRenderer renderer = new OlapTableRenderer(OlapQueryService.getInstance().getOlapQueryBO(clientId));
	o.print("<table class=\"olap-grid\" clientId=\"" + clientId + "\">");
	for (List<OlapTableCell> row : renderer.renderMatrix(olapResult, showParent != null && showParent)) {
		o.print("<tr>");
		for (OlapTableCell cell : row) {
			if (cell == null) {
				continue;
			}
			o.print("<td bofclass=\"" + cell.getBofclass() + "\" rowspan=\"" + cell.getRowSpan() + "\" colspan=\""
					+ cell.getColSpan() + "\">" + cell.getHtmlTextContent() + "</td>");
		}
		o.print("</tr>");
	}
	o.print("</table>");
%>
