/*
 * Deletes a user group along with its memberships and authorisations. Using grpid from the
 * parameter command, it removes rows from the operator-to-group link table, the group table and
 * nfn_group_auth. It then commits once and answers "+OK". Exceptions are not caught here and pass
 * out of onProcess.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.smartserver.processor.SmartBaseProcessor;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;

public class OperatorGrpDelDbprocess extends SmartBaseProcessor {
	
    protected String getSmartCommand() {
        return "SYS:删除用户组相关信息";
    }

    protected void onProcess(Connection con,
                             TUserinfo userinfo,
                             ClientRequest req,
                             ServerResponse resp) throws Exception {
        ParamCommand pc = (ParamCommand)req.commandAt(1);       
        String grpid = pc.getValue("grpid");
        
    	// All three deletes share this connection and the single commit below.
    	onDelAuth(con, grpid);
    	con.commit();
        resp.addCommand(new StringCommand("+OK"));
		
	}

	/**
	 * Deletes run in order: memberships, the group row, then authorisations. nfn_group_auth
	 * matches the same id through its groupid column instead of grpid.
	 */
	private void onDelAuth(Connection con, String grpid) throws Exception {
		
		SqlDelete delop = new SqlDelete();
		delop.table = new SqlTable("t_sys_operator_to_grp");
		delop.where("grpid",grpid);
		SqlapiFactory.getDefault().execDelete(con, delop);
		
		
		SqlDelete delgrp = new SqlDelete();
		delgrp.table = new SqlTable("t_sys_operator_grp");
		delgrp.where("grpid",grpid);
		SqlapiFactory.getDefault().execDelete(con, delgrp);		
		
		SqlDelete delgrpauth = new SqlDelete();
		delgrpauth.table = new SqlTable("nfn_group_auth");
		delgrpauth.where("groupid",grpid);
		SqlapiFactory.getDefault().execDelete(con, delgrpauth);		
		
	}

}
