/*
 * Serves report exports over POST: it binds the session and request to the query service's state
 * module, rejects users not logged in, refuses to start while an ExportStatus session attribute is
 * present, checks the user's export function, then picks an exporter from the type parameter and
 * writes the session's report as a download. The busy case and thrown errors are answered with a
 * small GBK HTML script that calls alert in the parent frame instead of a file.
 */
package bof.olap.export;

import bof.BOFException;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.query.OlapQueryBO;
import bof.olap.util.ExportType;
import bof.user.IFunction;
import bof.util.StringUtil;

import com.galtanor.export.ExportStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OlapExportServlet extends HttpServlet {
	
	private static final Logger		log;
	static {
		log	= Logger.getLogger(OlapExportServlet.class);
	}
	
	private Map<ExportType, OlapReportExporter>	map	= new HashMap<ExportType, OlapReportExporter>();

	/**
	 * Optional init parameters; when either is empty, that step of the file name conversion falls
	 * back to the platform default charset.
	 */
	private String	fromEncoding;
    private String	toEncoding;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		map.put(ExportType.CSV, new OlapReportCSVExporter());
		map.put(ExportType.EXCEL, new OlapReportExcelExporter());
		map.put(ExportType.TXT, new OlapReportTXTExporter());
		map.put(ExportType.MHT, new OlapReportMHTExporter());
		fromEncoding = config.getInitParameter("From-Encoding");
		toEncoding = config.getInitParameter("To-Encoding");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Has to run before any getParameter call, since the container decodes request parameters
		// with the charset in force at first read.
		request.setCharacterEncoding("GBK");
		ServletOutputStream os = null;
		os = response.getOutputStream();
		String clientId = request.getParameter("clientId");
		String type = request.getParameter("type");
		OlapQueryBO report	= null;
		ExportStatus status = null;
		try {
			// The user check, the status lookup and the report lookup below all go through this
			// module, so it is bound to the current session and request first.
			OlapQueryService.getInstance().getStateModule().setSession(request.getSession());
			OlapQueryService.getInstance().getStateModule().setRequest(request);
			if (OlapQueryService.getInstance().getStateModule().getCurrentUser() == null) {
				throw new BOFException(OlapErrorCode.CLIENT_USER_NOT_LOGIN);
			}
			// In this case status stays null, so the finally block leaves the existing attribute
			// in place.
			if (OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus") != null) {
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/html; charset=GBK");
				os.write("<script>parent.alert('上次导出没有完成', '导出失败');</script>".getBytes("GBK"));
				response.flushBuffer();
				return;
			}
			status = new ExportStatus();
			OlapMetadataService.getInstance().getStateModule().setSessionAttribute("ExportStatus", status);
			
			// Check for "BROWSE_ANALYSISREPORT_EXPORT" Role {begin}
			List<? extends IFunction> functions = OlapMetadataService.getInstance().getUserManagerModule().getAllFunctionsOfCurrentUser();
			// An empty function list leaves this false and the export is refused; a null list
			// would throw and reach the general Exception handler.
			boolean hasExportRole = false;
			for (IFunction function : functions) {
				if (StringUtil.equals(function.getId(), "BROWSE_ANALYSISREPORT_EXPORT")) {
					hasExportRole = true;
					break;
				}
			}
			if (!hasExportRole) throw new BOFException(OlapErrorCode.NOT_HAVE_EXPORT_ROLE);
			// Check for "BROWSE_ANALYSISREPORT_EXPORT" Role {end}
			
			ExportType exportType = null;
			OlapReportExporter exporter = null;
			try {
				// A null or unknown type makes valueOf throw; the request then returns with an
				// empty body and no alert.
				exportType = ExportType.valueOf(type);
			} catch (Exception e) {
				return; // 不是想要的类型，忽略
			}
			switch (exportType) {
				case CSV:
					exporter = new OlapReportCSVExporter();
					break;
				case EXCEL:
					exporter = new OlapReportExcelExporter();
					break;
				case TXT:
					exporter = new OlapReportTXTExporter();
					break;
				case MHT:
					exporter = new OlapReportMHTExporter();
					break;
				default:
					response.flushBuffer();
					return;
			}
			// A missing entry gives EXPORT_REPORT_NOT_FOUND; an entry of another type fails the
			// cast and reaches the general handler.
			report = (OlapQueryBO) OlapQueryService.getInstance().getStateModule().getSessionAttribute(clientId);
			if (report == null) throw new BOFException(OlapErrorCode.EXPORT_REPORT_NOT_FOUND);
			// Example: a report with an empty id is named 新建报表 whatever its alias; one with an id
			// uses its alias, or 新建报表 again when the alias is empty.
			String name = "新建报表";
			if (!StringUtil.isNullOrEmpty(report.getId())) {
				name = report.getAlias();
				if (StringUtil.isNullOrEmpty(name)) name = "新建报表";
			}			
			// Bytes taken in fromEncoding are read back as toEncoding; with From-Encoding GBK and
			// To-Encoding ISO-8859-1, each GBK byte of the name becomes one header character.
			byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);
			name = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);
			response.setContentType(exportType.getContentType());
			response.setHeader("Content-Disposition", "attachment;filename=" + name + "." + exportType.getExtension());
			request.setAttribute("toEncoding", toEncoding);
			exporter.export(request, response, report);
			response.flushBuffer();
		} catch (BOFException e1) {
			log.error("Error in export", e1);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=GBK");
			String msg = e1.getMsg();
			// Each single quote or newline gets a backslash in front so the text stays inside the
			// quoted alert argument; a null message prints as null.
			if (msg != null) msg = msg.replaceAll("('|\n)", "\\\\$0");
			os.write(("<script>parent.alert('导出失败：" + msg + "', '导出失败');</script>").getBytes("GBK"));
			return;
		} catch (Exception e) {
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=GBK");
			String msg = e.getMessage();
			if (msg != null) msg = msg.replaceAll("('|\n)", "\\\\$0");
			os.write(("<script>parent.alert('导出失败：" + msg + "', '导出失败');</script>").getBytes("GBK"));
			return;
		} catch (NoClassDefFoundError e) {
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=GBK");
			String msg = e.getMessage();
			if (msg != null) msg = msg.replaceAll("('|\n)", "\\\\$0");
			os.write(("<script>parent.alert('导出失败，可能是所需要的类未找到：" + msg + "', '导出失败');</script>").getBytes("GBK"));
			return;
		} finally {
			// Runs on every exit, early returns included, so the in-progress marker this request set
			// never outlives it; another export's marker stays.
			if (status != null) OlapMetadataService.getInstance().getStateModule().removeSessionAttribute("ExportStatus");
		}
	}

}
