/*
 * Replaces the stored rows in t_Sys_Printtopage for one print plan. It first deletes every row
 * whose planname equals the request parameter, then saves the client's table model into the same
 * table, then commits. The request carries a DataCommand at index 1 and a ParamCommand holding
 * planname at index 2. On failure both steps are rolled back and -1 is returned with the error
 * text. The connection comes from the caller and is not closed here.
 */
package com.callebex.tfnserver.print;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

public class SavePrintplanToOpAction extends ServerAction{
	Category logger = Category.getInstance(this.getClass());
	/**
	 * This command name is handed to the superclass constructor.
	 */
	private static final String action_name = "SYS:保存打印方案所属功能";

	public SavePrintplanToOpAction()
	{
		super(action_name);
	}
	
	public int process(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
			String tablename,ServerEvent svrevent) throws Exception{
		
		// The casts run before the try block, so a failure here propagates with no rollback and no
		// -Error reply.
		DataCommand dc = (DataCommand) req.commandAt(1);
		ParamCommand pc = (ParamCommand) req.commandAt(2);
		String planname = pc.getValue("planname");
		DBTableModel dbmodel = dc.getDbmodel();
		
		try{
			SqlDelete	delete=new SqlDelete();
				delete.table=new SqlTable("t_Sys_Printtopage");
				// Clears every existing row for this plan before the model is saved.
				delete.where.addSubcond(new SqlWheresubcond("planname","=",planname,1));
				SqlapiFactory.getDefault().execDelete(con, delete); 
			
		
				// Writes the client's model on the same connection, so the delete and the save are
				// committed together.
				SqlapiFactory.getDefault().saveDbmodel(con, dbmodel, "t_Sys_Printtopage","t_Sys_Printtopage");
		
		
		
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
		
		return 0;
		}catch(Exception e)
        	{
			// Rolling back also undoes the delete when the save fails.
			con.rollback();
			logger.error(e);
			resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
			return -1;
        	}
	}

}
