/*
 * Streams a CSV export of an OLAP query to the HTTP response. export turns paging off for one
 * unpaged execute and writes the parameter lines. It then renders the result into a row matrix
 * with OlapTableRenderer and prints each row. The finally block restores paging and closes the
 * stream even when execution throws. The last flush happens only if the session's ExportStatus is
 * not interrupted.
 */
package bof.olap.export;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapQueryService;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.IResult;
import bof.olap.query.OlapQueryBO;
import bof.olap.query.client.OlapTableCell;
import bof.olap.query.client.OlapTableRenderer;
import bof.olap.util.ExportType;
import bof.param.IParameter;
import bof.util.StringUtil;

import com.galtanor.export.ExportStatus;
import com.galtanor.report.ReportParameterBO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the parameter block and then the full, unpaged result matrix as comma-separated,
 * double-quoted cells, a quote inside a cell doubled.
 */
public class OlapReportCSVExporter implements OlapReportExporter {
	/**
	 * Export to CSV
	 */
	public void export(HttpServletRequest request, HttpServletResponse response,
			OlapQueryBO olapQueryBO) throws IOException {
		// The caller's paging flag is saved so the finally block can put it back on the query
		// object after the unpaged run.
		OutputStream os = response.getOutputStream();
		boolean isPaging = olapQueryBO.isPaging();
		try {
			olapQueryBO.setPaging(false);
			IResult result = olapQueryBO.execute();
			int printLineCount = 0;
			String delimiter = getDelimiter(request);
			
			PrintWriter pw = new PrintWriter(os);
			//print parameters
			printParameter(pw, olapQueryBO); 
			
			OlapTableRenderer olapTableRenderer = new OlapTableRenderer(olapQueryBO);
			List<List<OlapTableCell>> matrix = olapTableRenderer.renderMatrix(result, false);

			for (List<OlapTableCell> cellList : matrix) {

				// A newline is written before each row rather than after, which also separates the
				// first row from the parameter block.
				printNewLine(printLineCount++, pw, response);
				int cellCount = 0;
				for (OlapTableCell cell : cellList) {
					// A delimiter is written before every cell except the first.
					if ((cellCount++) != 0) {
						pw.print(delimiter);
					}
					//if the cell has props, output to "$444(ABC:123,DEF:456)"
					int propsCounts = cell.getPropsMap().keySet().size();
					// A cell without props prints its text quoted, with inner quotes doubled: a"b
					// becomes "a""b".
					if (propsCounts == 0) {
						pw.print("\"" + StringUtil.replace(cell.getTextContent(), "\"", "\"\"") + "\"");
					} else {
						// A cell with props prints its text followed by name:value pairs in the
						// map's iteration order, joined by commas in parentheses, such as
						// ABC(x:1,y:2). The result is then quoted the same way.
						StringBuffer sub = new StringBuffer();
						int i=0;
						for (Iterator<String> it = cell.getPropsMap().keySet()
								.iterator(); it.hasNext();) {
							if (i++ != 0) {
								sub.append(",");
							}
							String propName = it.next();
							sub.append(propName).append(":").append(
									cell.getPropsMap().get(propName));
						}
						StringBuffer sb = new StringBuffer();
						sb.append(cell.getTextContent()).append("(").append(
								sub.toString()).append(")");
						pw.print("\"" + StringUtil.replace(sb.toString(), "\"", "\"\"") + "\"");
					}
				}
			}
			
			// only flush the output if the export has not been interrupted
			ExportStatus status = (ExportStatus) OlapQueryService
					.getInstance().getStateModule().getSessionAttribute(
							"ExportStatus");
			// When the export is interrupted, content still buffered in the PrintWriter is not
			// flushed before the stream closes. Rows already sent by printNewLine's periodic
			// flushes have reached the response.
			if (!status.isInterrupted()) {
				pw.flush();
			}
		} finally {
			olapQueryBO.setPaging(isPaging);
			os.close();
		}
	}
	
	/**
	 * Walks the same row and cell layout as the HTML parameter block. Each shown parameter prints
	 * caption:value, or only the value when noTitle is set, followed by two tabs. Only rows that
	 * printed something end with a newline.
	 */
	private void printParameter(PrintWriter pw, OlapQueryBO report){
		String paramLayout = report.getParamLayout();
		JSONArray rows = JSONArray.fromString(paramLayout);
		
		for(int i=0; i<rows.length(); i++){
			boolean isBlankRow = true;
			JSONArray cols = rows.getJSONArray(i);
			
			for(int j=0; j<cols.length();j++){
				JSONObject cell = cols.getJSONObject(j);
				String paramId = cell.getString("id");
				if(!("EMPTY".equals(paramId))){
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
						JSONObject jObj = JSONObject.fromString(componentDefine);
						if (jObj.getBoolean("noTitle"))
							noTitle = true;
					}

					if(isBlankRow) 
						isBlankRow = false;
					
					if (!noTitle){
						pw.print(caption+":"+value+"\t\t");
					}
					else
						pw.print(value+"\t\t");
				}
			}
			
			if(!isBlankRow){
				pw.println();
			}
		}
	
	}

	/**
	 * Returns a comma whatever the request holds.
	 */
	String getDelimiter(HttpServletRequest request) {
		return ",";
	}


	/**
	 * Flushes the writer and the response buffer when count is a multiple of 1000, that is at rows
	 * 0, 1000, 2000 and so on. The first flush therefore sends the parameter block before row 0's
	 * text.
	 */
	private void printNewLine(int count, PrintWriter pw,HttpServletResponse response) throws IOException {
		pw.println();
		if (count % 1000 == 0) {
			pw.flush();
			response.flushBuffer();
		}
	}

	public ExportType getExportType() {
		return ExportType.CSV;
	}

}
