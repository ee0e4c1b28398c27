/*
 * Packages the rendered OLAP report as an MHT file, a MIME multipart/related message. The HTML
 * part comes from OlapQueryHTMLGenerator. It is followed by stylesheet, icon, Flash and
 * warning-image parts read from the web application's /vision/ directory. Every part gets a
 * Content-Location under one shared base, so the HTML's relative references resolve inside the
 * archive. Paging and the grid button are turned off while the HTML is generated and restored in
 * finally. The message is written to the response only when the session's ExportStatus is not
 * interrupted, and a MessagingException is rethrown as a BOFException with the export error code.
 */
package bof.olap.export;

import bof.BOFException;
import bof.chart.chartdefine.FlashInfo;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
import bof.olap.meta.WarningStyle;
import bof.olap.query.OlapQueryBO;
import bof.olap.util.ExportType;
import bof.util.StringUtil;

import com.galtanor.export.ExportStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class OlapReportMHTExporter implements OlapReportExporter
{

    public void export(HttpServletRequest request, HttpServletResponse response, OlapQueryBO report) throws IOException
    {
        boolean isPaging = report.isPaging();
        boolean isShowGridButton = report.isShowGridButton();
        try
        {
            // Paging is turned off so the whole result is rendered, and the grid button is hidden
            // because the exported page is static.
            report.setPaging(false);
            report.setShowGridButton(false);

            // A null Session is enough because the message is only serialized to the response and
            // never sent.
            MimeMessage msg = new MimeMessage((Session)null);
            MimeMultipart content = new MimeMultipart("related");
            msg.setContent(content);

            //Add HTML Part
            MimeBodyPart part = new MimeBodyPart();
            part.setHeader("Content-Type","text/html;charset=GBK");
            // This base location is shared with importFile, so the resource parts resolve as
            // siblings of the HTML.
            part.setHeader("Content-Location","http://localhost:8080/bioffice/vision/Export.html");

            String clientId = request.getParameter("clientId");
            // The optional headerHTML and tailHTML request values are passed to the generator
            // along with the report.
            String html = new OlapQueryHTMLGenerator().generate(clientId, report, request.getParameter("headerHTML"), request.getParameter("tailHTML"));
            part.setContent(html,"text/html;charset=GBK");
            content.addBodyPart(part);

            //Add CSS, image and flash files
            importFile(content,"css/dropdowncontrol.css","text/css;charset=GBK");
            importFile(content,"css/OlapQuery.css","text/css;charset=GBK");
            importFile(content,"css/base.css","text/css;charset=GBK");
            importFile(content,"css/login.css","text/css;charset=GBK");
            importFile(content,"css/tree.css","text/css;charset=GBK");
            importFile(content,"css/gridtree.css","text/css;charset=GBK");
            importFile(content,"css/popupmenu.css","text/css;charset=GBK");
            importFile(content,"css/mainview.css","text/css;charset=GBK");
            importFile(content,"css/businessview.css","text/css;charset=GBK");
            importFile(content,"css/permission.css","text/css;charset=GBK");
            importFile(content,"css/banner.css","text/css;charset=GBK");
            importFile(content,"css/querygrid.css","text/css;charset=GBK");

            importFile(content,"css/dragTable.css","text/css;charset=GBK");
            importFile(content,"css/listview.css","text/css;charset=GBK");
            importFile(content,"css/PropertyPanel.css","text/css;charset=GBK");
            importFile(content,"css/relationpane.css","text/css;charset=GBK");
            importFile(content,"css/codePress.css","text/css;charset=GBK");
            importFile(content,"css/dpChart.css","text/css;charset=GBK");

            importFile(content,"css/querygrid.css","text/css;charset=GBK");
            importFile(content,"css/pagepanel.css","text/css;charset=GBK");
            importFile(content,"css/tabpages.css","text/css;charset=GBK");
            importFile(content,"css/dialog.css","text/css;charset=GBK");
            importFile(content,"css/tabpanel.css","text/css;charset=GBK");
            importFile(content,"css/common.css","text/css;charset=GBK");
            importFile(content,"css/lwtab.css","text/css;charset=GBK");
            importFile(content,"css/blackbird.css","text/css;charset=GBK");
            importFile(content,"css/portal.css","text/css;charset=GBK");
            importFile(content,"css/FormatEditor.css","text/css;charset=GBK");
            importFile(content,"css/dpChart.css","text/css;charset=GBK");

            importFile(content,"img/querygrid/OrderBy.gif","image/gif");
            importFile(content,"img/queryview/OlapOrderAsc.gif","image/gif");
            importFile(content,"img/queryview/OlapOrderDesc.gif","image/gif");
            importFile(content,"img/queryview/OlapOrderBAsc.gif","image/gif");
            importFile(content,"img/queryview/OlapOrderBDesc.gif","image/gif");
            importFile(content,"img/querygrid/opFilter.gif","image/gif");
            importFile(content,"img/queryview/opFilter_gray.gif","image/gif");
            importFile(content,"img/queryview/opFilter2.gif","image/gif");

            importFile(content,"chartflashs/maps/china/Flags.swf","application/x-shockwave-flash");

            // One Flash movie is embedded per chart, named by that chart's FlashInfo.
            for(String chartClientId:report.getQueryStatus().getChartClientIdList())
            {
                FlashInfo info = OlapQueryService.getInstance().getChartService().getFlashInfo(chartClientId);
                String swfName = info.getSwfFileName();
                importFile(content,"chartflashs/"+swfName,"application/x-shockwave-flash");
            }

            // Warning-style images are tracked by URL so that a URL shared by several styles is
            // embedded only once.
            Set<String> importImgs = new HashSet<String>();
            List<WarningStyle> warningStyles = OlapMetadataService.getInstance().getAllWarningStyle();
            for(WarningStyle warningStyle:warningStyles)
            {
                if(StringUtil.equals(warningStyle.getType(),"IMAGE")&&!importImgs.contains(warningStyle.getImageURL()))
                {
                    importFile(content,warningStyle.getImageURL(),"image/gif");
                    importImgs.add(warningStyle.getImageURL());
                }
            }

            ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
            if(!status.isInterrupted())
            {
                 msg.writeTo(response.getOutputStream());
            }

        }
        catch (MessagingException e)
        {
            throw new BOFException(OlapErrorCode.EXPORT_ERROR,e);
        }
        finally
        {
            report.setPaging(isPaging);
            report.setShowGridButton(isShowGridButton);
        }
    }

    /**
     * Adds one resource file as a body part, with its given content type and a Content-Location
     * under the shared base.
     */
    private void importFile(MimeMultipart content,String fileName,String contentType) throws MessagingException, IOException
    {
        MimeBodyPart part = new MimeBodyPart();
        part.setHeader("Content-Type",contentType);
        part.setHeader("Content-Location","http://localhost:8080/bioffice/vision/"+fileName);
        // The resource is read through the servlet context of the current session, from the
        // /vision/ path.
        InputStream is = OlapQueryClientService.getInstance().getStateModule().getSession().getServletContext().getResourceAsStream("/vision/"+fileName);
        if(is == null)
            throw new IllegalArgumentException("Stream is null "+fileName);
        // Files ending in "css" are decoded as GBK, have tabs replaced by four spaces, and are
        // encoded back to GBK before being embedded.
        if(fileName.endsWith("css"))
        {
            String css = IOUtils.toString(is, "GBK");
            is.close();
            css = css.replaceAll("\t","    ");
            is = new ByteArrayInputStream(css.getBytes("GBK"));
        }
        // ByteArrayDataSource reads the whole stream into memory here, so closing the stream
        // straight after is fine.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(is,contentType)));
        is.close();
        content.addBodyPart(part);
    }



    public ExportType getExportType()
    {
        return ExportType.MHT;
    }
}
