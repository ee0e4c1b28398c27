package bof.olap.export;

import bof.olap.query.OlapQueryBO;
import bof.olap.util.ExportType;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OlapReportExporter
{
    /**
     * @return {@link ExportType}
     */
    public ExportType getExportType();
    /**
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param olapQueryBO OlapQueryBO
     * @throws IOException
     */
    public void export(HttpServletRequest request,HttpServletResponse response, OlapQueryBO olapQueryBO) throws IOException;
}
