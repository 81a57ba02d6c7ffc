/*
 * Returns every authorization row for one operator (source "1") or group (source "2") in one
 * account set. Source selects the table and id column, the rows are selected without any
 * authitemname filter, and they are returned as a DataCommand after "+OK" before the commit. If
 * the query or commit fails, the connection is rolled back, the error is logged, and "-ERROR:"
 * with the message is returned.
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

import org.apache.log4j.Category;

public class OperateauthQryAction extends ServerAction{
	protected Category logger=Category.getInstance(OperateauthQryAction.class);
	private static final String acionname = "SYS:查询设置的操作授权";
	public OperateauthQryAction() {
		super(acionname);
		
	}

	@Override
	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename,
			ServerEvent svrevent) throws Exception {
		ParamCommand pcmd = (ParamCommand)req.commandAt(1);
		String source =  pcmd.getValue("source");
		String sourceid = pcmd.getValue("sourceid");
		String accountsetid = pcmd.getValue("accountsetid");
		String sqltable="";
		String colname = "";
		// source must be "1" or "2"; other values leave both the table name and the column name
		// empty.
		if(source.equals("1")){
			sqltable ="t_operator_auth";
			colname ="operatorid";
		}else if(source.equals("2")){
			sqltable ="nfn_group_auth";
			colname ="groupid";
		}
		SqlSelect select =new SqlSelect(sqltable);
		select.addSelectcolumn("*");
		// Unlike the copy action, no authitemname condition is added, so operation rights and data
		// rights of all categories come back together for the client to split.
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		select.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));		
		try{
			DBTableModel authdm = SqlExecHelper.doSelect(con, select);
			DataCommand dcmd = new DataCommand();
			dcmd.setDbmodel(authdm);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dcmd);
			con.commit();
		}catch(Exception e){
			con.rollback();
			logger.error("error",e);
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
		}		
		return 0;
	}

}
