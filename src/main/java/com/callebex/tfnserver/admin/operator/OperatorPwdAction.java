/*
 * Changes an operator's password. It reads operatorid, oripwd and newpwd, then loads the operator
 * row with a for-update select. If a password is stored, MD5(oripwd) must equal it before
 * MD5(newpwd) is written. The read and the update run on one connection under one commit. Any
 * exception rolls back, is logged, is answered with "-Error:" and the message, and is rethrown.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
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

import org.apache.log4j.Category;

public class OperatorPwdAction extends ServerAction {
	
	Category logger=Category.getInstance(this.getClass());
	private static final String action_name ="系统.用户密码设置";
	
	public OperatorPwdAction()
	{
		super(action_name);
	}
	
	public int process(Connection con, TUserinfo userinfo,
			ClientRequest req, ServerResponse resp, String tablename,
			ServerEvent svrevent) throws Exception
	{
		ParamCommand pc = (ParamCommand)req.commandAt(1);
		try{
			String operatorid = pc.getValue("operatorid");
			String oripwd = pc.getValue("oripwd");
			String newpwd = pc.getValue("newpwd");
			
			DBTableModel operatordm = getOperatorDbmodel(con, operatorid);
			// Only row 0 is read. getOperatorDbmodel has already thrown if no row matched, so row
			// 0 exists.
			String password = operatordm.getItemValue(0, "password");
			// the old password is only checked when one is set
			if(password!=null&&password.length()>0)
			{
				// The stored column is compared with the hash of the typed original, so the column
				// holds MD5 output. An empty or null stored password, as left by
				// OperatorClearPwdAction, lets any original pass.
				oripwd = MD5Helper.MD5(oripwd);
				if (!oripwd.equals(password))
					throw new Exception("原密码输入错误！");
			}
			
			// The new password is hashed before storing, whatever the outcome of the check above.
			newpwd = MD5Helper.MD5(newpwd);
			onUpdatePwd(con,operatorid,newpwd);
			
			con.commit();
			
			resp.addCommand(new StringCommand("+OK"));
			return 0;
		}catch(Exception e){
			con.rollback();
			logger.error(e);
			resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
			throw e;
		}
		
		
	}
	
	/**
	 * Selects every column of the row for this operatorid, with setForupdate(true) on the select.
	 * It throws when the result is null or has no rows, so callers can read row 0 without
	 * checking.
	 */
	private	DBTableModel getOperatorDbmodel(Connection con,String operatorid)throws Exception
	{
		SqlSelect select = new SqlSelect("t_sys_operator");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("operatorid", "=", operatorid, 0));
		select.setForupdate(true);
		
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm==null||dm.getRowCount()==0)
			throw new Exception("没有找到对应的用户！");
		return dm;
	}
	
	/**
	 * The same UPDATE as in OperatorClearPwdAction, but given the hashed value. The commit is left
	 * to process.
	 */
	private void onUpdatePwd(Connection con,String operatorid,String newpwd) throws Exception{
		SqlUpdate update = new SqlUpdate();
		update.table = new SqlTable("t_sys_operator");
		
		update.addColumnvalue(new SqlUpdateColumnvalue("password",newpwd,1));
		update.where.addSubcond(new SqlWheresubcond("operatorid","=",operatorid,0));
		
		
		SqlapiFactory.getDefault().execUpdate(con, update);
	}
}
