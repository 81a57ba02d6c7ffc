/*
 * Loads one sheet of an Excel workbook into a per-operator table named t_sys_excel_template_
 * followed by the operator id, and reads that table back. onComparePlanTitle builds a map from
 * sheet titles to import-plan titles, and readexcel uses it to name the columns. readexcel takes
 * the sheet name and the title, begin and end rows from row 0 of the plan info model, then saves
 * all sheet rows it reads in one doSave call. getTemplateDbmodel returns the saved rows ordered by
 * sheet row number. Progress text goes to the console, and also to the transaction once
 * setTransactionid has set an id of 0 or more.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.log4j.Category;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ReadDataProc {
	
	Category logger = Category.getInstance(ReadDataProc.class);
		
	/**
	 * 建立Excel表头到导入方案表头的映射（仅记录两者不同的表头）
	 */
	public HashMap<String,String> onComparePlanTitle(Connection con,DBTableModel dbmodel) throws Exception
	{
		// Only pairs whose titles differ are kept, so readexcel leaves a title that is not in the
		// map unchanged. A repeated Excel title keeps the plan title of its last row.
		HashMap<String,String> titlemap = new HashMap();
		
		if(dbmodel.getRowCount()==0)
			return titlemap;
		
		appendTranscationmsg("正在匹配导入方案配置......");
		
		String exceltitle = null;
		String plantitle = null;
		
		for(int row=0;row<dbmodel.getRowCount();row++)
		{
			exceltitle = dbmodel.getItemValue(row, "exceltitle");
			plantitle = dbmodel.getItemValue(row, "plantitle");
			if(!exceltitle.equals(plantitle))
			{
				titlemap.put(exceltitle, plantitle);
			}
				
		}
		
		return titlemap;
		
	}
		
	public void onCreatTable(Connection con, DBTableModel dbmodel,String operatorid)throws Exception
	{
		appendTranscationmsg("开始创建导入临时表......");
		CreateTableHelper helper = new CreateTableHelper();
		helper.onCreateTemplateTable(con, dbmodel,operatorid);
	}
	
	/**
	 * 读取Excel数据，插入到Excel数据临时表中，并记录系统临时表行号
	 * @param con
	 * @param targetfile
	 * @param planname
	 * @param infodm
	 * @param operatorid
	 * @param titlemap
	 * @throws Exception
	 */
	public void readexcel(Connection con, File targetfile,String planname,DBTableModel infodm,String operatorid,HashMap<String,String> titlemap) throws Exception
	{
		
		appendTranscationmsg("开始读取EXCEL数据......");

		String filename = targetfile.getPath();				

		Workbook workbook=null;
		// If opening or reading the file throws FileNotFoundException or IOException, the failure
		// is reported and logged, and the method returns without an exception and saves nothing.
		try (InputStream inp = new FileInputStream(filename)) {
			workbook = WorkbookFactory.create(inp);
		} catch (FileNotFoundException e) {
			appendTranscationmsg("读取EXCEL数据失败");
			e.printStackTrace();
			logger.error(e.getMessage());
			return;
		} catch (IOException e) {
			appendTranscationmsg("读取EXCEL数据失败");
			e.printStackTrace();
			logger.error(e.getMessage());
			return;
		}
		
		// Only row 0 of infodm is read. titlerow must hold a number, while beginrow and endrow may
		// be blank.
		String sheetname = infodm.getItemValue(0,"sheettitle");
		String titlerow = infodm.getItemValue(0,"titlerow");
		String beginrow = infodm.getItemValue(0,"beginrow");
		String endrow = infodm.getItemValue(0,"endrow");
		
		Sheet sheet = workbook.getSheet(sheetname);
		
		
		int rows = sheet.getLastRowNum()+1;
		
		// endrow only lowers the limit. For example, endrow "50" on a sheet whose rows end at index 79
		// reads indexes below 50; a blank endrow keeps 80.
		if(endrow.length()>0)
		{
			int er = Integer.parseInt(endrow);
			if(er<rows)
				rows = er;
		}
		
		int cells;
		Row row = null;
		Cell cell = null;
		String s = null;
		int tr = Integer.parseInt(titlerow)-1;
		
		row = sheet.getRow(tr);
		
		
		if(row==null)
			throw new Exception("没有找到标题行！");
		
		
		// The title row's last cell bounds every data row, so data columns to the right of it are
		// never read.
		cells = row.getLastCellNum();
		
		HashMap<Short,String> cellmap = new HashMap();
		// Column names come from the title cells with all spaces removed and then mapped through
		// titlemap. A blank title cell gets no entry.
		for(short c=0;c<cells;c++){
			cell = row.getCell(c);
			if(cell==null || cell.getCellType()==Cell.CELL_TYPE_BLANK) continue;
			
			s = cell.getStringCellValue();
			s = s.replaceAll(" ", "");
			if(titlemap.containsKey(s))
			{
				s = titlemap.get(s);
			}
				
			cellmap.put(c, s);
		}
		
		String tablename = "t_sys_excel_template_"+operatorid;
		
		// The resulting model carries the template table's columns, and the rows read from the
		// sheet are appended to it.
		SqlSelect select = new SqlSelect(tablename );
		select.addSelectcolumn("*");
		select.where("1", "2");
		DBTableModel excelmodel = SqlExecHelper.doSelect(con, select);
		
		excelmodel.getDBColumnDisplayInfo("pkid").setIspk(true);
		
		
		int excelrow = 0;
		
		int r = 0;
		// titlerow and beginrow are 1-based: a beginrow of "3" starts at index 2, and a blank
		// beginrow starts at index 0. The title row is skipped wherever it falls.
		if(beginrow.length()>0)
		{
			int br = Integer.parseInt(beginrow);
			if(br>=0) r = br-1;
		}
		appendTranscationmsg("正在读取EXCEL数据");
		int cnt=0;
		
		for(;r<rows;r++){
			if(r==tr) continue; //如果是标题行，则继续执行下一个
			row = sheet.getRow(r);
			if(row==null) continue;
			excelrow = excelmodel.getRowCount();
			excelmodel.appendRow();

			for(short c=0;c<cells;c++){
				cell = row.getCell(c);
				// A blank or absent cell leaves that column unset in the new row.
				if(cell==null || cell.getCellType()==Cell.CELL_TYPE_BLANK) continue;
				s = null;
				// Cells become text as follows. Date-formatted numbers use yyyy-MM-dd HH:mm:ss.
				// Whole numbers drop ".0", so 3.0 gives "3", and other numbers go through
				// DecimalHelper. Formulas give their cached string or numeric result. Booleans,
				// errors and other formula results give null.
				switch (cell.getCellType()) {
				case Cell.CELL_TYPE_BOOLEAN:
					s = null;
					break;
				case Cell.CELL_TYPE_NUMERIC:
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						s = dateformat.format(cell.getDateCellValue());
					}
					else{
						s = String.valueOf(cell.getNumericCellValue());
				  		if (s!=null && !s.equals("")){
				  			  if (s.endsWith(".0")){                                  	  
				  				 s = s.substring(0, s.lastIndexOf("."));
				  			  }
				  			  else {                                
				  				  s = DecimalHelper.toDec(s).toString();
				  			  }
				  	        }
					}
					break;
				case Cell.CELL_TYPE_STRING:
					s = cell.getStringCellValue();
					break;
				case Cell.CELL_TYPE_FORMULA:
					if(cell.getCachedFormulaResultType()==Cell.CELL_TYPE_STRING)
						s = cell.getStringCellValue();
					else if(cell.getCachedFormulaResultType()==Cell.CELL_TYPE_NUMERIC)
						s = String.valueOf(cell.getNumericCellValue());
					break; 
				case Cell.CELL_TYPE_ERROR:
					s = null;
					break;
				}

				if(s!=null && s.length()>0)
					s = s.trim();
				
				
				excelmodel.setItemValue(excelrow, cellmap.get(c), s);
			}
			// pkid is the row's index in the model. Each row is marked as waiting for import and
			// keeps its 1-based sheet row number, which getTemplateDbmodel sorts on.
			excelmodel.setItemValue(excelrow, "pkid", excelrow+"");
			excelmodel.setItemValue(excelrow, "导入标记", "待导入");
			excelmodel.setItemValue(excelrow, "EXCEL行号", (r+1)+"");
			cnt++;
			
			if(cnt%30==0)
				appendTranscationmsg("成功读取" +cnt+"条EXCEL数据");

		}
		cellmap.clear();
		appendTranscationmsg("EXCEL数据读取完成，共"+cnt+"条EXCEL数据");

		appendTranscationmsg("正在保存EXCEL数据临时表");
		SqlExecHelper.doSave(con, excelmodel, tablename, null);
		appendTranscationmsg("正在保存EXCEL数据保存完成");
	}
	


	/**
	 * 获取导入表模板的数据对象
	 * @param con
	 * @param operatorid
	 * @return
	 * @throws Exception 
	 */
	public  DBTableModel getTemplateDbmodel(Connection con,String operatorid) throws Exception {
		
		String tablename = "t_sys_excel_template_"+operatorid;
		SqlSelect select = new SqlSelect(tablename);
		select.addSelectcolumn("*");
		select.orderAsc("EXCEL行号");
		
		return SqlExecHelper.doSelect(con,select);
		
	}
	
	/**
	 * Stays -1 until setTransactionid is called, and while it is negative messages go only to the
	 * console.
	 */
	int transactionid = -1;

	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}
	
	void appendTranscationmsg(String msg)
	{
		System.out.println(msg);
		
		if(transactionid<0) return;
		
		TransactionManager.getInstance().appendMessage(transactionid,msg);
		
	}

}
