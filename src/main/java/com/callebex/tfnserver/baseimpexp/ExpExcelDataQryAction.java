/*
 * Builds and runs a select over a main table, optionally joined to a detail table, and returns the
 * rows to the client. The column model in request command 1 drives it: row 0 holds the table
 * names, key and join columns, account-set flag and filter text, and every row says whether a
 * column is exported and from which table. An optional "pkids" parameter in command 2 limits the
 * main-table keys. On success the reply is "+OK" and then a DataCommand with the result; on
 * failure the connection is rolled back, "-Error:" plus the message is sent, and -1 is returned.
 */
package com.callebex.tfnserver.baseimpexp;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.sqlserver.sqlapi.SqlWhereORsubcond;
import com.callebex.sqlserver.sqlapi.SqlWherecolumn;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlwhereCondgroup;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfnserver.common.SysparamHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

public class ExpExcelDataQryAction extends ServerAction {

	Category logger = Category.getInstance(this.getClass());
	private static final String action_name="SYS:基础资料导出数据查询";
	public ExpExcelDataQryAction (){
		super(action_name);
	}
	@Override
	public int process(Connection con, TUserinfo userinfo, ClientRequest req,
			ServerResponse resp ,String tablename,ServerEvent svrevent) throws Exception {
		// Command 1 must be a DataCommand and command 2 a ParamCommand, or these casts throw
		// ClassCastException.
		DataCommand dc=(DataCommand) req.commandAt(1);
		DBTableModel rdm=dc.getDbmodel();
		
		ParamCommand pc=(ParamCommand) req.commandAt(2);
		String pkids=pc.getValue("pkids");
		
		
		// These settings come only from row 0; the flags and the main table name are compared with
		// equals below, so they must not be null.
		String ifdocdtl=rdm.getItemValue(0, "ifdocdtl");//是否分表
		String inserttoctable=rdm.getItemValue(0, "inserttoctable");//主表
		String docpk=rdm.getItemValue(0, "docpk");//主表 主键
		//分录部分
		String insertdtltable=rdm.getItemValue(0, "insertdtltable");//分录表
		String docundtlcol=rdm.getItemValue(0, "docundtlcol");//主表关联字段
		String accountsetflag=rdm.getItemValue(0, "accountsetflag"); //是否按账取
		//过滤条件
		String docwheres=rdm.getItemValue(0, "docwheres");
		/***** 可动态附加查询条件；(动态参数如下:)
		[初始年] :替换为系统参数 GL.01 的值*/
		if(inserttoctable.equals("T_GL_ACCOUNTBALANCE_TEMP"))inserttoctable="T_GL_ACCOUNTBALANCE";
		//组合sql语句
		SqlJoinSelect sc=new SqlJoinSelect();
		sc.addTable(new SqlTable(inserttoctable));
		// Only the value "1" adds the detail table, joined on main.docpk = detail.docundtlcol.
		if(ifdocdtl.equals("1")){//如果有分录部分
			sc.addTable(new SqlTable(insertdtltable));//添加表
			//条件
			sc.where.addJoincond(new SqlWhereJoincond(new SqlWherecolumn(inserttoctable+"."+docpk)
					, new SqlWherecolumn(insertdtltable+"."+docundtlcol), true));
		}
		//添加导出列
		for(int i=0;i<rdm.getRowCount();i++){
			String colname=rdm.getItemValue(i, "colname");
			String expflag=rdm.getItemValue(i, "expflag");
			String docflag=rdm.getItemValue(i, "docflag");
			String dtlflag=rdm.getItemValue(i, "dtlflag");
			if(expflag.equals("1")){
				//主表列别名加前缀D，分录列别名加前缀T
				if(docflag.equals("1"))
					sc.addSelectcolumn(inserttoctable+"."+colname+" D"+colname);
				if(dtlflag.equals("1"))
					sc.addSelectcolumn(insertdtltable+"."+colname+" T"+colname);
			}
		}
		//按账套过滤
		if(accountsetflag.equals("1")){
			// The account-set filter always uses the main table's accountsetid column.
			sc.where.addSubcond(new SqlWheresubcond(inserttoctable+".accountsetid","=",userinfo.getAccountsetid(),0));
		}
		//动态过滤条件，替换[]中的参数
		if(docwheres!=null&&!docwheres.equals("")){
			docwheres=onDocwhereSplit(con,docwheres,userinfo.getAccountsetid());
			// The filter text goes where a column name would, with " and 1" appended; if the three
			// parts are joined in order, it reads as "<filter> and 1 = 1".
			sc.where.addSubcond(new SqlWheresubcond(docwheres+" and 1","=","1",0));
		}
		//条件：pkids 为 (主键,主键,...)，每个主键作为参数
		if(pkids!=null&&!pkids.equals("")){
			SqlwhereCondgroup pkconds=new SqlwhereCondgroup();
			// "(101, 102)" becomes "101" and "102", and each id adds an OR condition on the main
			// key within one group; a value of "()" gives one empty id.
			for(String pkid:pkids.replaceAll("[()\\s]","").split(","))
				pkconds.addCond(new SqlWhereORsubcond(inserttoctable+"."+docpk,"=",pkid,0));
			sc.where.addSubcond(pkconds);
		}
		//排序(特殊情况处理)
		if(inserttoctable.equalsIgnoreCase("T_GL_ACCOUNT"))
			sc.orderAsc("accountcode");
		else if(inserttoctable.equalsIgnoreCase("T_FA_CARD")){
			sc.orderAsc("gdzccode");
		}
		DBTableModel datadm=null;
		try{
			datadm=SqlExecHelper.doSelect(con, sc);
			DataCommand retdc=new DataCommand();
			retdc.setDbmodel(datadm);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(retdc);
			// The commit follows the select even though nothing is written.
			con.commit();
		}catch (Exception e) {
			con.rollback();
			logger.error(e);
			resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
			return -1;
		}
		return 0;
	}
	/**
	 * Copies text outside brackets and swaps each bracketed name for onReplaceWheres' result, e.g.
	 * "y>=[初始年]" becomes "y>=" plus the GL.01 value. Text after an unclosed '[' is dropped, a
	 * stray ']' adds nothing, and a second '[' keeps adding to the same name.
	 */
	private String onDocwhereSplit(Connection con,String docwheres,String accountsetid) throws Exception{
		String wheres="";
		String paramname="";
		boolean isreplace=false;
		for(int i=0;i<docwheres.length();i++){
			char c=docwheres.charAt(i);
			if(c=='['){
				isreplace=true;
			}else if(c==']'){
				wheres+=onReplaceWheres(con,paramname,accountsetid);
				isreplace=false;
				paramname="";
			}else if(isreplace)paramname+=c;
			else
				wheres+=c;
		}
		return wheres;
	}
	private String onReplaceWheres(Connection con,String paramname,String accountsetid) throws Exception{
		if(paramname.equals("初始年")){
			return SysparamHelper.getParamValue(con, "GL.01", accountsetid);
		}
		// Any unrecognised parameter name is replaced with nothing.
		return "";
	}
}
