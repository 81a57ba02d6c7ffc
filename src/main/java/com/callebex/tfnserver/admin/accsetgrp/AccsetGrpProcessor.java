/*
 * Handles the "SYS:帐套组命令处理" command by making one operator the administrator of an account-set
 * group. The group and operator ids come from the ParamCommand at request index 1. Current admins
 * of the group are demoted first, then the chosen operator is moved into the group and flagged
 * admin, and "+OK" is returned.
 */
package com.callebex.tfnserver.admin.accsetgrp;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.smartserver.processor.SmartBaseProcessor;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

public class AccsetGrpProcessor extends SmartBaseProcessor {

	protected String getSmartCommand() {
		return "SYS:帐套组命令处理";
	}

	protected void onProcess(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pc = (ParamCommand)req.commandAt(1);
		String accgrpid = pc.getValue("accgrpid");
		String operatorid = pc.getValue("operatorid");
		
		SqlSelect se = new SqlSelect();
		se.table("t_sys_operator");
		se.addSelectcolumn("*");
		se.where("accgrpid", accgrpid);
		// nvl counts a null flag as 0, so only rows explicitly set to 1 match.
		se.where("nvl(isaccgrpadmin,0)","1");
		DBTableModel dm = SqlExecHelper.doSelect(con, se);
		
		//先用一条sql把相同账套下面的帐套组管理员置为非管理员
		if (dm.getRowCount()!=0){
			SqlUpdate up = new SqlUpdate();
			up.table("t_sys_operator");
			up.where("accgrpid",accgrpid);
			up.where("nvl(isaccgrpadmin,0)","1");
			up.columnvalue("isaccgrpadmin", "0", 0);
			SqlapiFactory.getDefault().execUpdate(con, up);
		}
		//然后把选择的操作员设为帐套组管理员
		SqlUpdate up = new SqlUpdate();
		up.table("t_sys_operator");
		up.where("operatorid",operatorid);
		// The operator's group is overwritten as well, so an operator from another group can be
		// chosen.
		up.columnvalue("accgrpid", accgrpid, 0);
		up.columnvalue("isaccgrpadmin", "1", 0);
		SqlapiFactory.getDefault().execUpdate(con, up);
		resp.addCommand(new StringCommand("+OK"));
	}

}
