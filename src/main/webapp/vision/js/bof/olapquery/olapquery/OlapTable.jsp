<%-- The result table of an analysis: renders the result that OlapQueryClientService put on the request. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,java.util.Map,bof.olap.OlapQueryService,bof.olap.meta.WarningStyle,bof.olap.query.AbstractRenderableText,bof.olap.query.IResult,bof.olap.query.client.OlapTableCell,bof.olap.query.client.OlapTableRenderer" %><%
	JspWriter o = (JspWriter) request.getAttribute("ResponseOut");
	IResult olapResult = (IResult) request.getAttribute("olapResult");
	Boolean showParent = (Boolean) request.getAttribute("showParent");
	String clientId = (String) request.getAttribute("clientId");
	Map<Integer, WarningStyle> styleMap = (Map<Integer, WarningStyle>) request.getAttribute("styleMap");
	String warningAlign = (String) request.getAttribute("WarningAlign");
	OlapTableRenderer renderer = new OlapTableRenderer(OlapQueryService.getInstance().getOlapQueryBO(clientId));
	o.print("<table class=\"olap-grid\" clientId=\"" + clientId + "\">");
	// Each cell comes once, from the slot of its own row and column; the first cell of a row opens it.
	Iterator<OlapTableCell> cells = renderer.render(olapResult, showParent != null && showParent);
	boolean open = false;
	while (cells.hasNext()) {
		OlapTableCell cell = cells.next();
		if (cell.isRowHeader()) {
			o.print(open ? "</tr><tr>" : "<tr>");
			open = true;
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
	o.print(open ? "</tr></table>" : "</table>");
%>
