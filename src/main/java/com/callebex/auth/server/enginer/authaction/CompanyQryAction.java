/*
 * Answers a query for every pub_company row of the requested account set, sorted by companycode
 * ascending. The rows are returned in a DataCommand after "+OK", and the read is then committed.
 * If the select or commit throws, the connection is rolled back and "-ERROR:" with the message is
 * added instead.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

public class CompanyQryAction extends ServerAction{
	private static final String action = "SYS:查询所有单位信息";
	public CompanyQryAction() {
		super(action);
		
	}

	@Override
	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename,
			ServerEvent svrevent) throws Exception {
		// Command 1 must be a ParamCommand carrying accountsetid; the select is built outside the
		// try block, so a bad request fails before any rollback.
		ParamCommand pc = (ParamCommand)req.commandAt(1);
		String accountsetid = pc.getValue("accountsetid");
		SqlSelect select =new SqlSelect("pub_company");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		select.orderAsc("companycode");
		// The response commands are added before the commit, so a commit failure is followed by an
		// error line appended after them.
		try{
			DBTableModel companydm = SqlExecHelper.doSelect(con, select);
			DataCommand dcmd = new DataCommand();
			dcmd.setDbmodel(companydm);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dcmd);
			con.commit();
		}catch(Exception e){			
			con.rollback();
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
		}		
		
		return 0;
	}

}
