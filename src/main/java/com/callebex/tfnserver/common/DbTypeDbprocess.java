/*
 * Answers the "SYS:查询数据库类型" command by adding the configured database type string to the response.
 * Every request, matched or not, then goes on to the base adapter's process, whose result is
 * returned.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

public class DbTypeDbprocess extends RequestProcessorAdapter{

	@Override
	public int process(
		final TUserinfo ui,
		ClientRequest cr,
		ServerResponse sr)
		throws Exception {
		 String cmd=cr.getCommand();
		 if(cmd.equals("SYS:查询数据库类型")){
		 	sr.addCommand(new StringCommand(SqlapiFactory.defaultdb));
		 }
		 
		return super.process(ui, cr, sr);
	}
}
