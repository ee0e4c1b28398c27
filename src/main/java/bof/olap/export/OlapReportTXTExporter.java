/*
 * A delimited-text export that inherits the CSV exporter's output and reports its type as TXT,
 * taking the delimiter from the request.
 */
package bof.olap.export;

import bof.olap.util.ExportType;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

public class OlapReportTXTExporter extends  OlapReportCSVExporter
{
    @Override
    String getDelimiter(HttpServletRequest request)
    {
        try
        {
            String delimiter = request.getParameter("delimiter");
            // A missing delimiter defaults to a comma. A given one has its ISO-8859-1 bytes
            // decoded again as GBK, so multibyte delimiters survive request decoding.
            return delimiter == null ? "," : new String(delimiter.getBytes("iso8859-1"), "GBK");
        }
        catch (UnsupportedEncodingException e)
        {
            return ",";
        }
    }
    /* (non-Javadoc)
     * @see bof.olap.export.OlapReportExporter#getExportType()
     */
    @Override
    public ExportType getExportType()
    {
        return ExportType.TXT;
    }
}
