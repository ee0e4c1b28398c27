<%-- The frame of an analysis view; the result table is filled in by OlapTable.jsp. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%
	JspWriter o = (JspWriter) request.getAttribute("ResponseOut");
	o.print("<div class=\"olap-query-view\"><div class=\"olap-table\"></div></div>");
%>
