/*
 * Serves the generic delete command. Each row of the data model in request slot 1 names a table
 * and one condition, and a DELETE is run for each row in order through the default SQL API. All
 * deletes share the callback's connection and are committed together once the loop finishes, after
 * which +OK is added.
 */
package com.callebex.nfnserver.common;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CallbackIF;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;

import java.sql.Connection;

public class CommonDeleteProcessor extends RequestProcessorAdapter {
    
    String CMD = "通用删除";
    
    public int process(TUserinfo userinfo,ClientRequest req,final ServerResponse resp) throws Exception{
        if(!req.getCommand().equals(CMD)) return -1;
        final DataCommand dc = (DataCommand) req.commandAt(1);
        exec(new CallbackIF(){
            public void exec(Connection con) throws Exception {
                DBTableModel paramdm = dc.getDbmodel();
                SqlapiIF sqlapi = SqlapiFactory.getDefault();
                for(int i=0;i<paramdm.getRowCount();i++){
                    String colname = paramdm.getItemValue(i, "colname");
                    String op = paramdm.getItemValue(i, "op");
                    String value = paramdm.getItemValue(i, "value");
                    String datatype = paramdm.getItemValue(i, "datatype");
                    // The table is read for each row, so one request can delete from several
                    // tables.
                    String tablename = paramdm.getItemValue(i, "tablename");
                    SqlDelete del = new SqlDelete();
                    del.table(tablename);
                    // Each row produces exactly one condition, and its datatype must parse as an
                    // integer.
                    del.where(colname, op, value,Integer.valueOf(datatype).intValue());
                    sqlapi.execDelete(con, del);
                }
                // The commit is reached only after every row has been deleted; an exception from
                // any delete skips both the commit and the +OK.
                con.commit();
                resp.addCommand(new StringCommand("+OK"));
            }
        },resp);
        return super.process(userinfo, req, resp);
    }
}
