/*
 * Builds and runs SQL inserts for one spreadsheet row of an import. An import plan drives it: each
 * plan row maps a sheet title to a database column, a value type and optional lookup rules.
 * onInsertData walks the plan rows in order and turns each cell into a column value through
 * genvalue, which translates fixed dictionary words, searches a lookup table, or keeps the text.
 * Each resolved value is recorded in tvmap by sheet title, so later plan rows can filter their
 * lookups on values resolved earlier in the same row. getdocpkid supplies the header key
 * beforehand, hasDuplicate checks key columns, and onLoadExttypemodel must run before ext-column
 * lookups take effect.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * tvmap is reset by each onInsertData call, while unmap and exttypemodel persist across calls on
 * the same instance.
 */
public class ImportInsertHelper {
	Category logger=Category.getInstance(ImportInsertHelper.class);
	public void onInsertData(Connection con,DBTableModel datamodel,int row,
			String insertdoctable,String docpk,String docpkid,String insertdtltable,String dtlpk,
			String dtlseq,
			String docundtlcol,
			String accountsetflag,
			DBTableModel plandetail,
			boolean impDocinsert,
			boolean impDtlinsert,
			TUserinfo userinfo
			) throws Exception
	{
		SqlInsert insertdoc=null;
		SqlInsert insertdtl=null;
		// tvmap must only hold values of the current row; clearing it keeps a previous row's
		// values out of this row's lookups.
		tvmap.clear();
		if(impDocinsert){
			insertdoc= new SqlInsert();
			insertdoc.table=new SqlTable(insertdoctable);
			// The header key docpkid is written here, and again later as the link column of the
			// detail row.
			insertdoc.columnvalue(docpk, docpkid, 3);
			if(accountsetflag.equals("1")){
				insertdoc.columnvalue("accountsetid", userinfo.getAccountsetid(), 0);
			}
		}

		if(impDtlinsert){
			insertdtl = new SqlInsert();
			insertdtl.table=new SqlTable(insertdtltable);
			insertdtl.columnvalue(dtlpk, dtlseq, 3);
			if(accountsetflag.equals("1")){
				insertdtl.columnvalue("accountsetid", userinfo.getAccountsetid(), 0);
			}
		}
		//遍历方案明细中的每一列
		String titlecolname=null;
		String titlevalue=null;
		// Plan rows are processed in order, so a lookup condition can only reference titles
		// resolved by earlier plan rows.
		for(int dtlrow=0;dtlrow<plandetail.getRowCount();dtlrow++){
			titlecolname = plandetail.getItemValue(dtlrow, "exceltitle");
			titlevalue=datamodel.getItemValue(row,titlecolname);
			if(titlevalue!=null&&titlevalue.length()>0){
				titlevalue=titlevalue.trim();
			}
			// A null cell is treated as the title being absent from the sheet, and the whole row
			// fails; an empty cell is allowed and is skipped further down.
			if(titlevalue==null){
				throw new Exception("没有找到列名："+titlecolname);
			}
			//数据库里的列名
			String colname = plandetail.getItemValue(dtlrow, "colname");
			String uniontable = plandetail.getItemValue(dtlrow, "uniontable");
			String wheres = plandetail.getItemValue(dtlrow, "wheres");
			String unioncol = plandetail.getItemValue(dtlrow, "unioncol");
			String getcol = plandetail.getItemValue(dtlrow, "getcol");
			String impflag = plandetail.getItemValue(dtlrow, "impflag");
			String docflag = plandetail.getItemValue(dtlrow, "docflag");
			String dtlflag = plandetail.getItemValue(dtlrow, "dtlflag");
			String initvalue = plandetail.getItemValue(dtlrow, "initvalue");
			String coltype = plandetail.getItemValue(dtlrow, "coltype");
			String ifaccountset=plandetail.getItemValue(dtlrow, "ifaccountset");
			// Only plan rows flagged impflag "1" are imported; a fixed initvalue takes priority
			// over the cell and is not recorded in tvmap.
			if(impflag.equals("1")){
				if(initvalue!=null&&!initvalue.equals("")){
					//如果是初始内容，交给关键字显示处理
					initvalue=InitvalueSplitHelper.getInitvalue(con, initvalue, userinfo.getAccountsetid());
					if(docflag.equals("1")&&impDocinsert){
						// coltype codes 1, 2 and 3 are passed to columnvalue as 0, 1 and 2; any
						// other coltype adds no column.
						if(coltype.equals("1")){
							insertdoc.columnvalue(colname, initvalue, 0);
						}else if(coltype.equals("2")){
							insertdoc.columnvalue(colname, initvalue, 1);
						}else if(coltype.equals("3")){
							insertdoc.columnvalue(colname, initvalue, 2);
						}
					}
					if(dtlflag.equals("1")&&impDtlinsert){
						if(coltype.equals("1")){
							insertdtl.columnvalue(colname, initvalue, 0);
						}else if(coltype.equals("2")){
							insertdtl.columnvalue(colname, initvalue, 1);
						}else if(coltype.equals("3")){
							insertdtl.columnvalue(colname, initvalue, 2);
						}
					}
				}else{
					String value="";
						if (titlevalue != null && titlevalue.length() > 0) {
							value = genvalue(con, titlevalue, uniontable,
									wheres, unioncol, getcol, ifaccountset,
									tvmap, titlecolname, dtlrow,
									userinfo.getAccountsetid(), colname);
							// A non-empty cell whose lookup yields nothing stops the row with an
							// error instead of inserting a blank.
							if (value == null || value.length() == 0) {
								throw new Exception( "列"+titlecolname+"对应值："
												+ titlevalue + " 的关联列的值没有找到");
							}
						}
					// Empty cells leave the column out of both inserts and out of tvmap.
					if( value==null||value.length()==0 ){
						continue;
					}

					//日期截取前10位
					if (coltype.equals("3") && value.length() >= 10) {
						value = value.substring(0, 10);
					}
					// 将值存入上下文map
					tvmap.put(titlecolname, colname + ":"
							+ value);
					if (docflag.equals("1") && impDocinsert) {
						if (coltype.equals("1")) {
							insertdoc.columnvalue(colname, value, 0);
						} else if (coltype.equals("2")) {
							insertdoc.columnvalue(colname, value, 1);
						} else if (coltype.equals("3")) {
							insertdoc.columnvalue(colname, value, 2);
						}
					}
					if (dtlflag.equals("1") && impDtlinsert) {
						if (coltype.equals("1")) {
							insertdtl.columnvalue(colname, value, 0);
						} else if (coltype.equals("2")) {
							insertdtl.columnvalue(colname, value, 1);
						} else if (coltype.equals("3")) {
							insertdtl.columnvalue(colname, value, 2);
						}
					}
				}
			}
		}
		if(impDocinsert){
			SqlapiFactory.getDefault().execInsert(con, insertdoc);
		}
		if(impDtlinsert){
			// The detail row is linked to its header by setting docundtlcol to the header key,
			// whether or not the header was inserted in this call.
			insertdtl.columnvalue(docundtlcol, docpkid, 0);
			SqlapiFactory.getDefault().execInsert(con, insertdtl);
		}
	}
	
	/**
	 * 计算表格项的实际值
	 * @param value
	 * @param uniontable
	 * @param wheres
	 * @param unioncol
	 * @param tvmap
	 * @return
	 * @throws Exception
	 */
	private String genvalue(
			Connection con,
			String value,
			String uniontable,
			String wheres,
			String unioncol,
			String getcol,
			String ifaccountset,
			HashMap<String, String> tvmap,
			String exceltitle,
			int row,
			String accountsetid,
			String colname
			) throws Exception
	{
		if(value.equals("0")){
			logger.info("");
		}
		// With no lookup table and no condition, the trimmed cell text is returned as is.
		// Otherwise the cell is matched against unioncol, and the getcol value of the first
		// matching row is returned, or an empty string when nothing matches.
		if((uniontable!=null&&!uniontable.equals(""))
				||(wheres!=null&&!wheres.equals("")) 
				){
			// Fixed dictionary keywords are translated directly and skip the table lookup.
			if(!getcommonkey(wheres,value).equals("")){
				//处理特约字典
				return getcommonkey(wheres,value);
			}
			String unkey = uniontable + wheres;
			// A model held in unmap under the table-plus-condition key is searched in memory
			// instead of querying again.
			if (unmap.containsKey(unkey)) {
				// 缓存中，检索
				DBTableModel tmpdm = unmap.get(unkey);
				String parms = getparam(wheres, tvmap);
				String[] coldex = null;
				String[] valdex = null;
				// With a context parameter such as "typeid:40001", the index covers unioncol and
				// typeid, and the search uses the cell text and 40001.
				if (parms != null && !parms.equals("")) {
					int dex = parms.indexOf(":");
					String parmcol = parms.substring(0, dex);
					String parmval = parms.substring(dex + 1);
					coldex = new String[] { unioncol, parmcol };
					valdex = new String[] { value, parmval };
				} else {
					coldex = new String[] { unioncol };
					valdex = new String[] { value };
				}
				tmpdm.createIndex(coldex);
				int[] tr = tmpdm.searchByindex(valdex);
				if (tr != null && tr.length > 0) {
					value = tmpdm.getItemValue(tr[0], getcol);
				} else {
					value = "";
				}
			} else {
				// 通过数据库检索
				SqlSelect sc = new SqlSelect(uniontable);
				sc.addSelectcolumn("*");
				//加上账套之分=是 的保护性
				if(ifaccountset.equals("1")){
					sc.where.addSubcond(new SqlWheresubcond(
							"accountsetid","=",accountsetid,0)
					);
				}
				//如果条件中是普通表达式。而不是引用.则直接加入条件
					if(wheres!=null&&!wheres.equals("")
							&&wheres.indexOf("[")<0
							&&wheres.indexOf("]")<0
							&&wheres.indexOf("$")<0
							&&wheres.indexOf("{")<0
							){
						sc.where.addSubcond(new SqlWheresubcond(
								wheres+" and 1","=","1",0));
					}
				//设置扩展列的关联条件
				onExtWheres(colname, sc);
				//设置条件中是特殊表达式的条件
				onSpecialWheres(wheres,sc);
				DBTableModel dm = SqlExecHelper.doSelect(con, sc);
				if (dm != null && dm.getRowCount() > 0) {
					// 根据传过来的参数去中检索
					String parms = getparam(wheres, tvmap);
					String[] coldex = null;
					String[] valdex = null;
					if (parms != null && !parms.equals("")) {
						int dex = parms.indexOf(":");
						String parmcol = parms.substring(0, dex);
						String parmval = parms.substring(dex + 1);
						coldex = new String[] { unioncol, parmcol };
						valdex = new String[] { value, parmval };
					} else {
						coldex = new String[] { unioncol };
						valdex = new String[] { value };
					}
					dm.createIndex(coldex);
					int[] tr = dm.searchByindex(valdex);
					if (tr != null && tr.length > 0) {
						value = dm.getItemValue(tr[0], getcol);
					} else {
						value = "";
					}
				} else {
					value = "";
				}
			}
		}
		return value;
	}
	/**
	 * 
	 * @param wheres 关联的条件
	 * @param tvmap 取上下文的信息
	 * @return 上下文中的取值值 返回值为 top_type:40001
	 * @throws Exception
	 */
	private String getparam(String wheres,HashMap<String, String> tvmap) throws Exception
	{
		// Only the first bracketed title is read: for "[Type]" and a tvmap entry "typeid:40001"
		// the result is "typeid:40001". A title not yet resolved in this row gives an empty
		// string, so the lookup runs on unioncol alone.
		if(wheres.indexOf("[")>=0&&wheres.indexOf("]")>=0){
			int spos=wheres.indexOf("[");
			int epos = wheres.indexOf("]");
			String paramtitle = wheres.substring(spos+1, epos);
			String parmstr=tvmap.get(paramtitle);
			if(parmstr==null){
				return "";
			}
			int dex=parmstr.indexOf(":");
			String parmcol=parmstr.substring(0,dex);
			String parmval=parmstr.substring(dex+1);
			if(parmval!=null&&!parmval.equals("")
					&&parmcol!=null&&!parmcol.equals("")
			){
				return parmcol+":"+parmval;
			}else{
				// An entry with an empty column or value part is treated as a configuration error.
				throw new Exception("读取信息列的关联取值的wheres条件的参数出错");
			}
		}else{
			return "";
		}
	}
	/**
	 * 特约字典处理 SYS_LOTMGR="是/否" GL_CASHBANK="现金/银行/现金等价物"
	 * GL_DIRECTION="借/贷" SYS_SEX="男/女"
	 * 当出现以上单词时，要直接转换为数据库中的编码。不能在数据字典中进行查询，会导致重名重值出现
	 */
	private String getcommonkey(String wheres,String cellvalue)
	{
		String value="";
		if(wheres!=null&&!wheres.equals("")){
			//sql=select data_value from t_sys_datadicts 
			//     where keyword='SYS_LOTMGR'
			if(wheres.equalsIgnoreCase("keyword='SYS_LOTMGR'")){
				if(cellvalue==null||cellvalue.equals("")||cellvalue.equals("否")){
					value="0";
				}
				if(cellvalue!=null&&!cellvalue.equals("")&&cellvalue.equals("是")){
					value="1";
				}
			}
			//sql=select data_value from t_sys_datadicts 
			//     where keyword='GL_CASHBANK'
			if(wheres.equalsIgnoreCase("keyword='GL_CASHBANK'")){
				if(cellvalue.equals("现金")){
					value="1";
				}else if(cellvalue.equals("银行")){
					value="2";
				}else if(cellvalue.equals("现金等价物")){
					value="3";
				}else{
					value="";
				}
			}
			
			//sql=select data_value from t_sys_datadicts 
			//     where keyword='GL_DIRECTION'
			if(wheres.equalsIgnoreCase("keyword='GL_DIRECTION'")){
				if(cellvalue.equals("借")){
					value="1";
				}else if(cellvalue.equals("贷")){
					value="2";
				}else{
					value="";
				}
			}
			
			//系统字典中的性别.data_value
			//直接判断字符
			if(wheres.equalsIgnoreCase("keyword='SYS_SEX'")){
				if(cellvalue.equals("男")){
					value="1";
				}else if(cellvalue.equals("女")){
					value="2";
				}else{
					value="";
				}
			}
		}
		return value;
	}
	/**
	 * Maps sheet titles of the current row to "colname:value".
	 */
	HashMap<String, String> tvmap = new HashMap<String, String>();
	/**
	 * Lookup models keyed by table name followed by condition text.
	 */
	HashMap<String, DBTableModel> unmap = new HashMap<String, DBTableModel>();
	
	public String getdocpkid(Connection con,String inserttoctable,String docseq,String docpk) throws Exception{
		
		SqlSelect sc=null;
		String pkid ="";

		// On Oracle the next sequence value is selected from dual, and on SQL Server the key comes
		// from SequenceService; any other database type gets an empty key.
		if(SqlapiFactory.defaultdb.equals("oracle")){
			sc=new SqlSelect("dual");
			sc.addSelectcolumn(docseq + ".nextval docpk");
			DBTableModel dm=null;
			try {
				dm = SqlExecHelper.doSelect(con,sc);	
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw new Exception(e.getMessage());
			}

			// An empty sequence result also gives an empty key.
			if(dm==null||dm.getRowCount()==0){
				return "";
			}else{
				pkid=dm.getItemValue(0, "docpk");
			}
		}else if (SqlapiFactory.defaultdb.equals("sqlserver")){
			pkid= SequenceService.genSqlserverSequence(con,docseq,inserttoctable,docpk);	
		}			
		return pkid;
	}
	
	/**
	 * 判断是否重名 key不允许重名 类似名称代码等
	 * @param tablename
	 * @param pkname
	 * @param colnames
	 * @param coltypes
	 * @param values
	 * @param accountsetid
	 * return 0 没有重复 -1 有重复
	 */
	public int hasDuplicate(
			Connection con,
			String tablename,
			String pkname,
			String accountsetflag,
			Vector<String> colnames,
			HashMap<String,String> coltypes,
			HashMap<String,String> values,
			String accountsetid
			) {
		// No key columns means there is nothing to check.
		if(colnames==null||colnames.size()==0){
			//不需要判断重名 返回无重名
			return 0;
		}
		SqlSelect sc = new SqlSelect(tablename);
		sc.addSelectcolumn(pkname);
		if(accountsetflag.equals("1")){
			sc.where("accountsetid", accountsetid);
		}
		String colname=null;
		String coltype=null;
		String colvalue=null;
		// Each key column adds an equality on its value, with coltype 1, 2, 3 mapped to 0, 1, 2.
		// Only rows matching all key columns, within the account set when flagged, count as
		// duplicates.
		for(int i=0;i<colnames.size();i++){
			colname=colnames.get(i);
			coltype=coltypes.get(colname);
			colvalue=values.get(colname);
			if(coltype.equals("1")){
				sc.where.addSubcond(new SqlWheresubcond(colname,"=",colvalue,0));
			}else if(coltype.equals("2")){
				sc.where.addSubcond(new SqlWheresubcond(colname,"=",colvalue,1));
			}else if(coltype.equals("3")){
				sc.where.addSubcond(new SqlWheresubcond(colname,"=",colvalue,2));
			}
		}
		DBTableModel dm=null;
		// A failed query is logged and leaves dm null, which returns 0 like no match.
		try {
			dm = SqlExecHelper.doSelect(con, sc);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		if(dm==null||dm.getRowCount()==0){
			//没有重名 返回无重名
			return 0;
		}
		
		return -1;
	}
	
	//附加字典
	private DBTableModel exttypemodel = null;
	/**
	 * Loads the ext-column bindings for one table and account set; onExtWheres reads only the
	 * first row.
	 */
	public void onLoadExttypemodel(Connection con,String accountsetid,String tablename) throws Exception
	{
		SqlSelect select = new SqlSelect("t_sys_ext_bind");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		select.where("tablename", "=", tablename,1);
		exttypemodel = SqlExecHelper.doSelect(con, select);
	}
	private void onExtWheres(String extcolname,SqlSelect sc) throws Exception
	{
		if(exttypemodel==null||exttypemodel.getRowCount()==0) return;
		// Columns ext1id to ext6id map to type1 to type6, so ext3id adds typeid equal to the type3
		// value of the binding; other columns add nothing.
		for(int i=1;i<=6;i++){
			if(extcolname.equalsIgnoreCase("ext"+i+"id")){
				String typeid = exttypemodel.getItemValue(0, "type"+i);
				sc.where("typeid",typeid);
				return;
			}
		}
	}
	/**
	 * 新增对表格中特殊表达式的处理
	 * 目前支持计量单位组根据物料关联
	 * @param wheresexpr $计量单位组:物料$
	 * @param sc
	 */
	private void onSpecialWheres(String wheresexpr,SqlSelect sc) throws Exception
	{
		// "$name:relate$" is stripped of its dollar signs and split on colons; only the unit group
		// name is recognized, and it filters by the goods resolved under relate.
		if(wheresexpr.startsWith("$")&&wheresexpr.endsWith("$")){

			wheresexpr = wheresexpr.substring(1, wheresexpr.length()-1);
			String[] exprparts = wheresexpr.split(":");
			if(exprparts.length<2) return;
			String queryname = exprparts[0];
			String relatename = exprparts[1];
			if(queryname.equals("计量单位组")){
				buildUnitsWheres(sc,relatename);
			}

		}
		// Braces are checked on the text after any dollar stripping, so one condition can carry
		// both forms.
		if((wheresexpr.indexOf("{")>-1)&&((wheresexpr.indexOf("}"))>0)){
			buildOthersWheres(wheresexpr,sc);
		}
	}
	/**
	 * 设置类似{物料}的逻辑 直接生成where sql
	 * @param wheresexpr
	 * @param sc
	 */
	private void buildOthersWheres(String wheresexpr,SqlSelect sc) {

		// For "{Goods}" with a tvmap entry "goodsid:1001", this adds goodsid = 1001; an unresolved
		// title adds nothing.
		wheresexpr = wheresexpr.substring(wheresexpr.indexOf("{")+1, wheresexpr.indexOf("}"));
		if(wheresexpr.length()==0)
			return;
		String value = tvmap.get(wheresexpr);
		if(value==null || value.length()==0) return;
		String[] vs = value.split(":");
		sc.where(vs[0],vs[1]);
		
	}
	private void buildUnitsWheres(SqlSelect sc, String relatename) {
		String value = tvmap.get(relatename);
		if(value==null || value.length()==0) return;
		String[] vs = value.split(":");
		// The goods value is reparsed as a number, so "1E3" enters the subquery as "1000", and
		// non-numeric text throws NumberFormatException.
		String goodsid = new BigDecimal(vs[1].trim()).toPlainString();
		// Restricts lookup rows to the unitsid values listed for that goods in pub_goods.
		sc.where("unitsid in (select unitsid from pub_goods where goodsid =" +
				goodsid +" ) and 1","1");
		
	}
}
