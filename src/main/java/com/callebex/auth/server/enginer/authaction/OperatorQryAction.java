/*
 * Lists the operators of one account set: it selects all columns of t_sys_operator_accountset_v
 * where accountsetid equals the value in the ParamCommand at request index 1, and returns them as
 * a data command after "+OK".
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
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

public class OperatorQryAction extends ServerAction{
    private static final String action_name="系统.查询所有操作员的信息";
    public OperatorQryAction(){
        super(action_name);
    }
    @Override
    public int process(Connection con, TUserinfo userinfo, ClientRequest req,
                ServerResponse resp, String tablename, ServerEvent svrevent)
                throws Exception {
        ParamCommand pc = (ParamCommand) req.commandAt(1);
        // The ParamCommand is read before the try block, so a missing command or one of another
        // type throws out of process instead of producing an "-ERROR:" response.
        String accountsetid =pc.getValue("accountsetid");
        SqlSelect select = new SqlSelect("t_sys_operator_accountset_v");
        select.where("accountsetid",accountsetid);
        select.addSelectcolumn("*");
        //执行sql，返回DBTableModel
        try{
            DBTableModel operatordm = SqlExecHelper.doSelect(con, select);

            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(operatordm);

            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);

            // The read is committed. A failure is rolled back and answered with "-ERROR:", while
            // process still returns 0.
            con.commit();
        }catch(Exception e){
            //如果err ，必须con.rollback
            con.rollback();
            resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
        }
        return 0;
    }

}
