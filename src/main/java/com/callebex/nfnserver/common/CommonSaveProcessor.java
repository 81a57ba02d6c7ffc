/*
 * Serves the generic save command. The parameter command in slot 1 gives the target table and view
 * names, and the data model in slot 2 is passed whole to the default SQL API's saveDbmodel on the
 * callback's connection. The response carries a status string followed by the ResultCommand
 * itself.
 */
package com.callebex.nfnserver.common;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CallbackIF;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;

public class CommonSaveProcessor extends RequestProcessorAdapter {
    
    String CMD = "通用保存";
    
      public int process(TUserinfo userinfo,ClientRequest req,final ServerResponse resp) throws Exception{
            if(!req.getCommand().equals(CMD)) return -1;
            final ParamCommand pc = (ParamCommand) req.commandAt(1);
            final DataCommand dc = (DataCommand) req.commandAt(2);
            exec(new CallbackIF(){
                public void exec(Connection con) throws Exception {
                    String tablename = pc.getValue("tablename");
                    String viewname = pc.getValue("viewname");
                    DBTableModel dbmodel = dc.getDbmodel();
                    ResultCommand rc = SqlapiFactory.getDefault().saveDbmodel(con,dbmodel, tablename, viewname);
                    // A result of 0 means success; otherwise the message is appended right after
                    // -ERROR with no separator, so a message "duplicate key" yields
                    // -ERRORduplicate key.
                    if(rc.getResult() != 0){
                        resp.addCommand(new StringCommand("-ERROR"+rc.getMessage()));
                    }else{
                        resp.addCommand(new StringCommand("+OK"));
                    }
                    // The ResultCommand is added in both cases, always after the status string.
                    resp.addCommand(rc);
                }
            },resp);
            return super.process(userinfo, req, resp);
    }
      
}
