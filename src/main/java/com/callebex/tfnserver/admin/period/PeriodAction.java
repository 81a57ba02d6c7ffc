/*
 * Initializes the accounting periods of one account set that is not yet in use, all within one
 * transaction on the given connection. process reads the client's settings row and the account set
 * id. It refuses to run when the account set is missing, already in use or already has period
 * years. Otherwise it generates ten consecutive years of period-year and period rows, copies the
 * settings into the account set and parameter tables, and creates the set's currency rows. It
 * replies with "+OK", all period years of the account set and the periods of the start year, and
 * commits at the end or rolls back, reports and rethrows on any failure.
 */
package com.callebex.tfnserver.admin.period;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 会计期间生成Action
 * 
 *1.接收用户选择的开始年份，期间类型，期间数量，是否按普通定义期间
 *2.按照普通定义期间实现/不按普通定义期间实现期间生成功能
 *3.生成期间后修改账套的参数表，往会计期间表中插入期间记录,返回request到客户端
 * 
 */
public class PeriodAction extends ServerAction {

	private static final String action_name = "系统.会计期间初始化";
	Category logger = Category.getInstance(getClass());

	//构造函数
	public PeriodAction() {
		super(action_name);
	}

	//Action函数
	public int process(Connection con, TUserinfo userinfo,
			ClientRequest req, ServerResponse resp, String tablename,
			ServerEvent svrevent) throws Exception {

		//接收参数，并转化
		DataCommand dataCmd = (DataCommand)req.commandAt(1);
		// The settings are read from row 0 only: startyear, startdate, iscommonperiod,
		// isthirteenperiod and startmonth.
		DBTableModel dm = dataCmd.getDbmodel();
		
		ParamCommand paramCmd = (ParamCommand)req.commandAt(2);
		String accountsetid = paramCmd.getValue("accountsetid");
		
		try {
			// A value of "1" in usestatus makes the check below refuse the account set, and
			// onUpdate writes that value at the end of a successful run, so a set can be
			// initialized only once.
			DBTableModel accountsetdm = getAccountsetDbmodel(con,accountsetid);
            if(accountsetdm==null||accountsetdm.getRowCount()==0){
				throw new Exception("没有找到账套信息！");	
            }
            String usestatus = accountsetdm.getItemValue(0,"usestatus");
            if(usestatus.equals("1")){
				throw new Exception("账套已经启用！");	
            }
            
            // Kept as a string for the final query, which returns only the periods of the start
            // year even though ten years are generated.
            String accyear = dm.getItemValue(0, "startyear");
            
            // onCheck has to run before genPeriodm, because once period years for this account set
            // are inserted, the check would fail on this same run.
            onCheck(con,accountsetid);
			genPeriodm(con,dm,accountsetid);
			onUpdate(con,dm,accountsetid);
			onGenfm(con,accountsetdm);

		   //查询返回数据
    		DBTableModel yearDm = getPeriodYearDbmodel(con,accountsetid);
    		DBTableModel periodDm = getPeriodDbmodel(con,accyear,accountsetid);
    		DataCommand yearCmd = new DataCommand();
    		DataCommand periodCmd = new DataCommand();
    		
    		yearCmd.setDbmodel(yearDm);
    		periodCmd.setDbmodel(periodDm);
    		//给用户反馈返回信息				
    	    resp.addCommand(new StringCommand("+OK"));
    	    resp.addCommand(yearCmd);
    	    resp.addCommand(periodCmd);
			// Nothing is committed before this point, so a failure in any step rolls back the
			// generated periods and updates as well, including the final queries, which throw when
			// they find no rows.
			con.commit();
		 	return 0;
		} catch (Exception e) {
			con.rollback();
			// The message is added to the response as a StringCommand before the exception is
			// rethrown to the caller.
			logger.error(e);
			//向客户端传输异常信息
			resp.addCommand(new StringCommand(e.getMessage()));
			throw e;
		}			

	}//end method
	
	/**
	 * 根据参数分别生成期间和期间年
	 * @param con
	 * @param dm
	 * @throws Exception
	 */
	private void genPeriodm(Connection con,DBTableModel dm,String accountsetid)
	   throws Exception {
        // startyear, startdate and isthirteenperiod must parse as integers, or a
        // NumberFormatException aborts the whole run; isthirteenperiod is passed on as the
        // per-year period count.
        int accyear = Integer.parseInt(dm.getItemValue(0, "startyear")); //开始年
 		int date = Integer.parseInt(dm.getItemValue(0,"startdate"));   //开始时间
		String iscommonperiod = dm.getItemValue(0, "iscommonperiod");    //是否符合普通期间
		int cnt = Integer.parseInt(dm.getItemValue(0, "isthirteenperiod")); //每年会计期间个数

		// Years are generated from the start year onward, so a start year of 2020 yields 2020
		// through 2029, each with one period-year row and its own period rows.
		int defcnt = 10;  //默认生成年个数是10
		DBTableModel mdm = null;
		ResultCommand rc = null;
		
		for(int k=0;k<defcnt;k++){
		   //生成单个年期间
		   mdm = GenPeriodHelper.genPeriodYearDbmodel(accyear,cnt,iscommonperiod,accountsetid);
		   //保存主记录
		   rc = SqlExecHelper.doSave(con,mdm,"t_sys_period_grp","t_sys_period_grp");
		   int idx = mdm.getColumnindex("masterid");   
		   String masterid = rc.getLineresult(0).elementAt(idx);
		    //生成单级期间
		   DBTableModel ddm = GenPeriodHelper.genPeriodDbmodel(accyear,date,iscommonperiod,cnt,masterid,accountsetid);
		    //保存期间
		   rc = SqlExecHelper.doSave(con,ddm,"t_sys_period",null);
		    //年度加1
		   accyear++;
		}
	  }
	/**
	 * 更新账套表和参数表
	 * @param con
	 * @param dm
	 * @param accountsetid
	 * @throws Exception
	 */
    private void onUpdate(Connection con,DBTableModel dm,String accountsetid)throws Exception{
     	
    	//更新账套表
    	SqlUpdate update = new SqlUpdate();
		// Writes the chosen start year, start month, period settings and usestatus "1" onto the
		// account set row; process checks that usestatus value to refuse a second initialization.
		update.table = new SqlTable("t_sys_accountset");
		
		//更新字段
		update.addColumnvalue(new SqlUpdateColumnvalue("startyear",dm.getItemValue(0, "startyear"),0));
		update.addColumnvalue(new SqlUpdateColumnvalue("startmonth",dm.getItemValue(0, "startmonth"),0));
		update.addColumnvalue(new SqlUpdateColumnvalue("iscommonperiod",dm.getItemValue(0, "iscommonperiod"),0));
		update.addColumnvalue(new SqlUpdateColumnvalue("isthirteenperiod",dm.getItemValue(0, "isthirteenperiod"),0));
		update.addColumnvalue(new SqlUpdateColumnvalue("usestatus","1",0));
		
		update.where.addSubcond(new SqlWheresubcond("accountsetid","=", accountsetid, 0));
		SqlapiFactory.getDefault().execUpdate(con, update);
 		
		//更新参数
    	//更新参数表中会计年
		update = new SqlUpdate();
		// The start year and start month are also copied, each by its own update, into this
		// account set's parameter rows with paramcode GL.01 and GL.02 respectively.
		update.table = new SqlTable("t_sys_param");
		
		update.addColumnvalue(new SqlUpdateColumnvalue("paramvalue",dm.getItemValue(0, "startyear"),0));
		update.where.addSubcond(new SqlWheresubcond("paramcode","=", "GL.01", 1));
		update.where.addSubcond(new SqlWheresubcond("accountsetid","=", accountsetid, 0));
		SqlapiFactory.getDefault().execUpdate(con, update);
		
		//更新参数表中会计月
		update = new SqlUpdate();
		update.table = new SqlTable("t_sys_param");
		
		update.addColumnvalue(new SqlUpdateColumnvalue("paramvalue",dm.getItemValue(0, "startmonth"),0));
		update.where.addSubcond(new SqlWheresubcond("paramcode","=", "GL.02", 1));
		update.where.addSubcond(new SqlWheresubcond("accountsetid","=", accountsetid, 0));
		SqlapiFactory.getDefault().execUpdate(con, update);
		
    }
    
    /**
     * 查询会计期间年的记录
     * @param con
     * @param accountsetid
     * @return
     */
    private DBTableModel getPeriodYearDbmodel(Connection con,String accountsetid)
    throws Exception{
   	 // Returns every period year of the account set ordered by accyear; an empty result throws, so
   	 // process rolls back instead of replying with nothing.
   	 SqlSelect select = new SqlSelect("t_sys_period_grp");
   	 select.addSelectcolumn("*");
   	 select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
   	 select.orderAsc("accyear");
   	 DBTableModel dm = SqlExecHelper.doSelect(con,select);
   	 if(dm!=null && dm.getRowCount()!=0){
   		return dm;
   	 }else{
   		throw new Exception("没有找到生成的会计年，期间初始化失败！"); 
   	 }
    }
    
    /**
     * 查询会计期间月的记录
     * @param con
     * @param accountsetid
     * @return
     */
    private DBTableModel getPeriodDbmodel(Connection con,String accyear,String accountsetid)
    throws Exception{
   	 // Returns the periods of one accounting year of the account set and throws when there are
   	 // none.
   	 SqlSelect select = new SqlSelect("t_sys_period");
   	 select.addSelectcolumn("*");
   	 select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
   	 select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
   	 DBTableModel dm = SqlExecHelper.doSelect(con,select);
   	 if(dm!=null && dm.getRowCount()!=0){
   		return dm;
   	 }else{
   		throw new Exception("没有找到生成的会计期，期间初始化失败！"); 
   	 }
    }
    
    /**
     * 检查账套的期间是否已经初始化
     * @param con
     * @param accountsetid
     * @throws Exception
     */
    private void onCheck(Connection con,String accountsetid)
    throws Exception{
    	
   	 // Any period-year row already present for the account set means its periods were initialized,
   	 // so the run stops here.
   	 SqlSelect select = new SqlSelect("t_sys_period_grp");
   	 select.addSelectcolumn("*");
   	 select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
  	 select.setForupdate(true);
   	 DBTableModel dm = SqlExecHelper.doSelect(con,select);
   	 if(dm!=null && dm.getRowCount()>0){
   		throw new Exception("期间已经初始化，请重新登录功能！"); 
   	 }
    }
	
 
	//根据账套id，查询账套信息数据
	private DBTableModel getAccountsetDbmodel(Connection con,String accountsetid)
	throws Exception{
		
		SqlSelect select = new SqlSelect("t_sys_accountset");
		select.addSelectcolumn("*");
		select.setForupdate(true);
		select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		// process treats a null result and an empty one alike, as a missing account set.
		return SqlExecHelper.doSelectOne(con,select);
		
	}	
	
	/**
	 * 创建三个币别到公共币别表中
	 * 
	 * */
	private void onGenfm(Connection con,DBTableModel accountsetdm)throws Exception{
	
		String symbol = accountsetdm.getItemValue(0,"symbol");
	    String fmname = accountsetdm.getItemValue(0,"fmname");
	    String accountsetid = accountsetdm.getItemValue(0,"accountsetid");
	    
		// A blank symbol or fmname on the account set falls back to a fixed default for the first
		// currency row.
		if(symbol==null||symbol.length()==0){
	    	 symbol="RMB";
	     }
	     if(fmname==null||fmname.length()==0){
	    	 fmname="人民币";
	     }
	     // Three currency rows are built: the account set's own currency and two fixed rows, told
	     // apart by fmflag "0", "2" and "3"; all three get extype "0", convertype "0" and exchange
	     // "1".
	     String[] symbolcols={symbol,"综合本位币","所有币别"};
	     String[] fmnamecols={fmname,"综合本位币","所有币别"};
	     String[] fmflagcols={"0","2","3"};
	     
	    DBTableModel fmdm = createForeignDbmodel();
	    for(int k=0;k<3;k++){
	    	// Row k is the row just appended, because the model starts empty.
	    	fmdm.appendRow();
			fmdm.setItemValue(k,"symbol",symbolcols[k]);
	        fmdm.setItemValue(k,"fmname",fmnamecols[k]);
	        fmdm.setItemValue(k,"extype","0");
	        fmdm.setItemValue(k,"convertype","0");
	        fmdm.setItemValue(k,"exchange","1");
	        fmdm.setItemValue(k,"fmflag",fmflagcols[k]);
	        fmdm.setItemValue(k,"accountsetid",accountsetid);
	     }
	    ResultCommand rc = SqlExecHelper.doSave(con,fmdm,"pub_formoney","pub_formoney");
	    //获取本位币回写账套
	    int idIndex = fmdm.getColumnindex("fmid");
	    int flagIndex = fmdm.getColumnindex("fmflag");
	    
	    // Only the result line with fmflag "0" supplies the fmid written back to the account set;
	    // if no line carries that flag, an empty string is written.
	    String cur_fmid = "";
	    
	    for(int i=0;i<rc.getLineresultCount();i++){
	    	String fmflag = rc.getLineresult(i).elementAt(flagIndex);
	    	if(fmflag.equals("0")){
	    		cur_fmid = rc.getLineresult(i).elementAt(idIndex);
	    		break;
	    	}
	    }
	    
	    SqlUpdate update = new SqlUpdate();
	    update.table = new SqlTable("t_sys_accountset");
	    update.addColumnvalue(new SqlUpdateColumnvalue("fmid", cur_fmid, 0));
	    update.where.addSubcond(new SqlWheresubcond("accountsetid","=", accountsetid, 0));
        SqlapiFactory.getDefault().execUpdate(con, update);
	}

    /**
     * Builds the empty column layout onGenfm fills for pub_formoney, with fmid marked as the
     * primary key and given the sequence pub_formoney_seq.
     */
    static DBTableModel createForeignDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo info = null;

		info = new DBColumnDisplayInfo("fmid","number");
		info.setIspk(true);
        info.setSeqname("pub_formoney_seq");
		cols.add(info);

		info = new DBColumnDisplayInfo("symbol","varchar");
		cols.add(info);

		info = new DBColumnDisplayInfo("fmname","varchar");
		cols.add(info);

		info = new DBColumnDisplayInfo("extype","number");
		cols.add(info);

		info = new DBColumnDisplayInfo("convertype","number");
		cols.add(info);

		info = new DBColumnDisplayInfo("exchange","number");
		cols.add(info);

		info = new DBColumnDisplayInfo("fmflag","number");
		cols.add(info);

		info = new DBColumnDisplayInfo("accountsetid","number");
		cols.add(info);

		return new DBTableModel(cols);
	}
}
