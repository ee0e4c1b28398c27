/*
 * Writes an OLAP query result into an HSSF (.xls) workbook: parameter rows at the top, then the
 * rendered table grid with merged spans, then chart pictures placed below the table or to its
 * right. The servlet entry point opens the response stream and passes it to the stream overload,
 * which builds a one-sheet workbook and writes it only when the session's ExportStatus exists and
 * is not interrupted. The core overload turns paging off so the whole result is rendered, and
 * restores it in finally. Row positions are passed along as return values: generateParameters
 * returns the next free row, and fillData returns a row past the table. An IntObj carries the
 * table's column count out of fillData, which is used to size columns and to place charts on the
 * right. Another overload adds a uniquely named sheet to a workbook supplied by the caller.
 */
package bof.olap.export;

import bof.chart.IChartBO;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

public class OlapReportExcelExporter implements OlapReportExporter
{
    public void export(HttpServletRequest request,HttpServletResponse response,OlapQueryBO olapQueryBO) throws IOException
    {
        // The response stream is closed in finally, so it is closed even when building or writing
        // the workbook throws.
        OutputStream os = response.getOutputStream();
        try
        {
            // clientId names the client-side view; it is used later for the chart alignment and
            // for the chart data providers.
            String clientId = request.getParameter("clientId");
            export(os, clientId, olapQueryBO);
        }
        finally
        {
            os.close();
        }
    }

    public void export(OutputStream os, String clientId, OlapQueryBO olapQueryBO) throws IOException
    {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        export(workbook, sheet, clientId, olapQueryBO);
        // With no ExportStatus in the session, or an interrupted one, the workbook is built but
        // nothing is written to os.
        ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        if(status!=null&&!status.isInterrupted())
        {
            workbook.write(os);
        }
    }

    /**
     * Stacks every chart of the query vertically from (startRow, startCol). ExportStatus is
     * checked before each chart, and the method returns at the first interruption, keeping the
     * pictures already placed. A chart whose image cannot be saved is skipped and takes no rows,
     * and an exception on one chart is printed before the loop moves on to the next.
     */
    private void generateCharts(OlapQueryBO report,String clientId, HSSFWorkbook workbook, HSSFSheet sheet,int startRow,int startCol)
    {
        int returnStartRow = startRow;
        // One drawing patriarch per sheet holds all the chart pictures.
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        int i =0;
        for(String chartClientId:report.getQueryStatus().getChartClientIdList())
        {  
            ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
            if(status!=null&&!status.isInterrupted())
            {
                // The chart's data provider is bound to this client before the chart is fetched
                // and rendered, so the image reflects the current query.
                OlapQueryClientService.getInstance().setChartDataProvider(clientId, chartClientId);
                IChartBO chart = OlapQueryService.getInstance().getChartService().getChartBO(chartClientId);
                ByteArrayOutputStream os = null;
                try
                {         
                  os =new ByteArrayOutputStream();
                  boolean success=OlapQueryService.getInstance().getChartService().saveAsImage(os, chartClientId);
                  if(!success){
                      // continue still runs the finally block, so the buffer is closed for skipped
                      // charts too.
                      continue;
                  }
                  int width =chart.getChartDefine().getWidth();
                  int height = chart.getChartDefine().getHeight();
                  //计算一下 需要实际占用几个单元格 (20px  70px 作为一个单元格)
                  int fixRow = 0;
                  int fixCol = 0;
                  if(height%20==0){
                      fixRow=0;
                  }else{
                      fixRow=1;
                  }
                  if(width%70==0){
                      fixCol=0;
                  }else{
                      fixCol=1;
                  }
                  // Each size is rounded up to whole 20px rows and 70px columns. For example, a
                  // 500x300 chart gives 300/20 = 15 rows with no remainder, and 500/70 = 7 with
                  // remainder 10, so 8 columns.
                  int rowL =height/20 + fixRow;
                  int colL = width/70 + fixCol;
                  // The anchor runs from (startCol, current row) to (startCol+colL, current
                  // row+rowL) with zero offsets, so the picture is stretched over exactly those
                  // cells and added as JPEG data.
                  HSSFClientAnchor anchor = new HSSFClientAnchor(0,0,0,0,(short)(0+startCol),returnStartRow,(short)(colL+startCol),returnStartRow+rowL);
                  patriarch.createPicture(anchor,workbook.addPicture(os.toByteArray(),HSSFWorkbook.PICTURE_TYPE_JPEG));
                  // The next chart starts directly under this one.
                  returnStartRow+=rowL;
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                   if(os!=null){
                       try{
                           os.close();
                       }catch(Exception x){}
                   }
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * @param workbook HSSFWorkbook
     * @param sheet HSSFSheet
     * @throws IOException
     */
    public void export(HSSFWorkbook workbook, HSSFSheet sheet,String clientId,OlapQueryBO olapQueryBO) throws IOException
    {
        boolean isPaging = olapQueryBO.isPaging();
        try
        {
            // Paging is turned off so execute returns the full result rather than one page; the
            // saved flag is restored in finally even on failure.
            olapQueryBO.setPaging(false);

            OlapTableRenderer olapTableRenderer = new OlapTableRenderer(olapQueryBO);
            IResult result = olapQueryBO.execute();
            int startRow = 0;
            // Parameters always start at row 0, and the returned row is the first one after them.
            startRow = generateParameters(sheet, olapQueryBO,startRow);
            // Right-aligned charts start at this row, level with the top of the table.
            int paramEndRow = startRow;
            IntObj intObj = new IntObj();//excel由于无法确知宽度  只能通过获得列数
            // fillData sets intObj.count to the table's column count, which is why the width loop
            // can only run after it.
            startRow = fillData(olapTableRenderer, result, olapQueryBO.isShowParent(), workbook, sheet, startRow, intObj);
            for(int i=0;i<intObj.count;i++)
            {
                // 4000 is in 1/256-character units, about 15.6 characters per table column.
                sheet.setColumnWidth((short)i, (short)4000);
            }
            String chartAlign = OlapQueryClientService.getInstance().getChartAlign(clientId);
            ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
            if(status != null){
            	// Half of the progress is reported once the table is written; the charts take the
            	// rest.
            	status.setProgress(0.5);
            }
            // Any value other than "bottom", including null, places the charts to the right.
            if(StringUtil.equals(chartAlign, "bottom"))
            {
                generateCharts(olapQueryBO, clientId, workbook, sheet, startRow, 0);
            }
            else//right
            {
                // The charts start one column past the table, leaving a single empty column
                // between them.
                generateCharts(olapQueryBO, clientId, workbook, sheet, paramEndRow, intObj.count+1);
            }
        }
        finally
        {
            olapQueryBO.setPaging(isPaging);
        }
    }


    /**
     * Adds the report as a new sheet to a shared workbook. It returns silently when the query is
     * null or when the object is not an HSSFWorkbook.
     */
    public void export(Object workbook,String clientId, OlapQueryBO olapQueryBO)
            throws IOException
    {
        if(olapQueryBO == null)
            return;
        String name = olapQueryBO.getAlias();
        if(StringUtil.isNullOrEmpty(name))
        {
            name = "多维分析报表";
        }
        HSSFWorkbook wb = null;
        HSSFSheet sheet = null;
        int count = 1;
        try
        {
            if(!(workbook instanceof HSSFWorkbook))
                return;
            wb = (HSSFWorkbook)workbook;
            Random random = new Random();

            // Each clash appends "_" and a random 0–100 number, and suffixes pile up on repeated
            // clashes, e.g. "Sales" becomes "Sales_42", then "Sales_42_7".
            while(wb.getSheetIndex(name)!=-1){
               name = name+"_"+Math.round(random.nextFloat()*100);
            }
            sheet = wb.createSheet(name);
        }
        catch(RuntimeException e)//如果报表名称有特殊字符 创建Sheet会失败
        {
           e.printStackTrace();
           return;
        }
        // A sheet exists only if the try block finished, so a failed sheet creation writes
        // nothing.
        if(wb != null && sheet != null)
            export(wb, sheet,clientId,olapQueryBO);
    }


    /**
     * paramLayout is a JSON array of rows, each an array of cell objects with an "id" and an
     * optional "colspan". Every layout row creates one sheet row even if all its cells are
     * skipped, so the return value is startRow plus the number of layout rows. Layout cell j
     * writes its label at column 2j and its value at column 2j+1. For example, [[{id:a},{id:b}]]
     * fills columns 0–3 of one row and returns startRow+1.
     */
    private int generateParameters(HSSFSheet sheet,OlapQueryBO report,int startRow)
    {
        int returnStartRow = startRow;
        String paramLayout = report.getParamLayout();
        JSONArray rows = JSONArray.fromString(paramLayout);
        for (int i = 0; i < rows.length(); i++)
        {
            boolean isBlankRow = true;
            JSONArray cols = rows.getJSONArray(i);
            HSSFRow row = sheet.createRow(returnStartRow++);
            for (int j = 0; j < cols.length(); j++)
            {
               JSONObject cell = cols.getJSONObject(j);
               String paramId = cell.getString("id");
               // "EMPTY" placeholders and skipped cells leave their two columns blank, so later
               // parameters keep their layout position.
               if("EMPTY".equals(paramId))
                    continue;
               IParameter param = report.getOutputParameterById(paramId);
               String caption = param.getAlias();
               if(StringUtil.isNullOrEmpty(caption))
                   caption = param.getName();
               String value = null;
               boolean noTitle = false;
               if(param instanceof OutputOlapParameter)
               {
                   OutputOlapParameter apParam = (OutputOlapParameter)param;
                   // Hidden OLAP parameters are skipped. For the others, the display value is
                   // preferred and the raw current value is used when it is empty.
                   if(!apParam.isDisplay())
                       continue;
                   value = apParam.getCurrentDisplayValue();
                   if(StringUtil.isNullOrEmpty(value))
                       value = apParam.getCurrentValue();
                   if(apParam.isNoTitle())
                      noTitle = true;

               }
               else if(param instanceof ReportParameterBO)
               {
                   ReportParameterBO tpParam = (ReportParameterBO)param;
                   value = tpParam.getDisplayValue();
                   if(StringUtil.isNullOrEmpty(value))
                       value = tpParam.getValue();
                   String componentDefine = tpParam.getComponentDefine();
                   // For report parameters, title suppression is read from the "noTitle" flag of
                   // the component-definition JSON.
                   JSONObject jObj = JSONObject.fromString(componentDefine);
                   if(jObj.getBoolean("noTitle"))
                      noTitle = true;
               }
               if(isBlankRow)
               {
                    isBlankRow = false;
               }
               int colspan = 1;
               try
               {
                    // A missing or non-integer "colspan" throws, which is swallowed so the value
                    // stays 1.
                    colspan = cell.getInt("colspan");
               }
               catch(Exception x){}
               //参数的排版是紧凑的
               HSSFCell paramLabel = row.createCell((short)(j*2), HSSFCell.CELL_TYPE_STRING);
               String alias = null;
               if(!noTitle)
               {
                   // The label is the alias, falling back to the name, and is blank when the title
                   // is suppressed.
                   alias = !StringUtil.isNullOrEmpty(param.getAlias()) ? param.getAlias() : param.getName();
               }
               else
               {
                   alias = "";
               }
               paramLabel.setCellValue(new HSSFRichTextString(alias));
               HSSFCell paramValue = row.createCell((short)(j*2+1), HSSFCell.CELL_TYPE_STRING);
               paramValue.setCellValue(new HSSFRichTextString(value));
            }
        }
        return returnStartRow;
    }

    /**
     * Places the renderer's cells in reading order. Each cell goes into the first free column of
     * the current sheet row, skipping cells already taken by row spans from above, and spanned
     * areas are merged. Table row r is written to sheet row r+1, so one blank row separates the
     * table from the parameters.
     */
    private int fillData(OlapTableRenderer olapTableRenderer, IResult result, boolean showParent, HSSFWorkbook workbook,HSSFSheet sheet, int startRow, IntObj intObj)
    {
        int returnStartRow = startRow;
        Iterator<OlapTableCell> iter = olapTableRenderer.render(result, showParent);
        int row = startRow;
        short column = 0;
        // The first table row is startRow+1, which leaves one empty row below the parameters.
        HSSFRow headRow = sheet.createRow(row+1);
        ++returnStartRow;
        HSSFCellStyle centered = workbook.createCellStyle();
        centered.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        centered.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        while(iter.hasNext())
        {
            OlapTableCell tableCell = iter.next();
            int colSpan = tableCell.getColSpan();
            int rowSpan = tableCell.getRowSpan();
            // A row-header cell starts a new table row, so the row advances and the column resets
            // to 0.
            if(tableCell.isRowHeader())
            {
                ++row;
                // The first time a row header arrives after cells have been placed, column holds
                // the width of the first row. For example, five one-column header cells give a
                // count of 5.
                if(intObj.count==0&&column!=0)//设置一行的最后一列的列号 即为总列数
                    intObj.count = column;
                column=0;
                // Rows for the span are created only when the next row is missing; rows created
                // earlier by another span are reused.
                if(sheet.getRow(row+1)==null)
                {
                    for(int i=0;i<rowSpan;i++)
                    {
                        sheet.createRow(row+i+1);
                        ++returnStartRow;
                    }
                }
                headRow = sheet.getRow(row+1);
            }
            // For a cell spanning several rows, colSpan placeholder cells are created at the first
            // free column of each later row it covers. This lets the free-column search on those
            // rows skip past the span. For example, rowSpan 3 and colSpan 1 reserve one cell on
            // each of the next two rows.
            for(int i=1;i<rowSpan;i++)
            {
                HSSFRow temp = sheet.getRow(row+i+1);
                if(i!=0)
                {
                    short tempColumn = 0;
                    while(temp.getCell(tempColumn) != null){
                        ++tempColumn;
                    }
                    for(int j=0;j<colSpan;j++){
                        short cellColumn = (short)(tempColumn+j);
                        HSSFCell cell = temp.createCell(cellColumn,HSSFCell.CELL_TYPE_STRING);
                    }
                }
            }
            //找到header行中的下一个列号
            while(headRow.getCell(column) != null)
            {
                ++column;
            }
            // The cell goes into the first column of this row not already taken by a span
            // placeholder.
            HSSFCell cell = headRow.createCell(column, HSSFCell.CELL_TYPE_STRING);
            if(rowSpan>1||colSpan>1)
            {
                int toRow = row + rowSpan -1;
                short toCol = (short)(column + colSpan -1);
                // Region takes (fromRow, fromCol, toRow, toCol) with the +1 sheet offset. For
                // example, a cell at table row 2, column 1 with rowSpan 2 and colSpan 3 merges
                // sheet rows 3–4 and columns 1–3.
                Region region = new Region(row+1,column,toRow+1,toCol);
                sheet.addMergedRegion(region);
            }
            // Skipping colSpan columns keeps the next cell beside the merged area rather than
            // inside it.
            column+=colSpan;
            
            String bofclass = tableCell.getBofclass();
            if(StringUtil.equals(bofclass, "DATA"))
            {
                String content = tableCell.getTextContent();
                cell.setCellStyle(centered);
                cell.setCellValue(new HSSFRichTextString(content));
            }
            else if(StringUtil.equals(bofclass, "MEMBER"))
            {
                int propsCounts = tableCell.getPropsMap().keySet().size();
                String content;
                if(propsCounts == 0)
                {
                    content = tableCell.getTextContent();
                }
                else
                {
                    StringBuffer sub = new StringBuffer();
                    int i=0;//表示是第几个属性
                    for(Iterator<String> it = tableCell.getPropsMap().keySet().iterator();it.hasNext();)
                    {
                        // A comma goes before every property except the first.
                        if(i++!=0)
                            sub.append(",");
                        String propName = it.next();
                        sub.append(propName);
                        sub.append(":");
                        sub.append(tableCell.getPropsMap().get(propName));
                    }
                    StringBuffer sb = new StringBuffer();
                    sb.append(tableCell.getTextContent());
                    sb.append("(");
                    sb.append(sub.toString());
                    sb.append(")");
                    content = sb.toString();
                }
                cell.setCellStyle(centered);
                cell.setCellValue(new HSSFRichTextString(content));
            }
            else
            {
                cell.setCellStyle(centered);
                cell.setCellValue(new HSSFRichTextString(tableCell.getTextContent()));
            }
        }
        // Two extra rows go into the running row count, so charts aligned at the bottom start
        // below the table.
        returnStartRow +=2;
        return returnStartRow;
    }

    public ExportType getExportType()
    {
        return ExportType.EXCEL;
    }
    /**
     * A mutable int holder that lets fillData report the column count alongside the row it
     * returns.
     */
    class IntObj{
        int count = 0;

        public int getCount()
        {
            return count;
        }

        public void setCount(int count)
        {
            this.count = count;
        }
    }

}
