/*
 * Clears an operator's password. It reads operatorid from the request's parameter command, writes
 * an empty string to that operator's password column in t_sys_operator, commits, and replies
 * "+OK". On any failure it rolls back, logs the error, adds a "-Error:" reply carrying the
 * message, and rethrows.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

public class OperatorClearPwdAction extends ServerAction {
	
	Category logger=Category.getInstance(this.getClass());
	private static final String action_name ="SYS:清空密码";
	
	public OperatorClearPwdAction()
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
			// The empty string is stored as is, not hashed. OperatorPwdAction skips the
			// original-password check when the stored value is empty, so the next change needs no
			// old password.
			onUpdatePwd(con,operatorid,"");
			
			con.commit();
			
			resp.addCommand(new StringCommand("+OK"));
			return 0;
		}catch(Exception e){
			con.rollback();
			logger.error(e);
			resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
			// Rethrowing after the error reply means the caller gets both the reply and the
			// exception.
			throw e;
		}
		
		
	}
	
	/**
	 * Builds an UPDATE on t_sys_operator that sets password to newpwd for the row matching
	 * operatorid. It does not commit; process does that.
	 */
	private void onUpdatePwd(Connection con,String operatorid,String newpwd) throws Exception{
		SqlUpdate update = new SqlUpdate();
		update.table = new SqlTable("t_sys_operator");
		
		update.addColumnvalue(new SqlUpdateColumnvalue("password",newpwd,1));
		update.where.addSubcond(new SqlWheresubcond("operatorid","=",operatorid,0));
		
		
		SqlapiFactory.getDefault().execUpdate(con, update);
	}
}
