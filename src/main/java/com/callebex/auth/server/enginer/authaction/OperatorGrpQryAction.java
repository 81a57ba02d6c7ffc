/*
 * Returns every row and column of t_sys_operator_grp, unfiltered, as one data command after "+OK";
 * none of the request's commands are read.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

public class OperatorGrpQryAction extends ServerAction{
    private static final String action_name="系统.查询所有用户组的信息";
    public OperatorGrpQryAction(){
        super(action_name);
    }
    @Override
    public int process(Connection con, TUserinfo userinfo,
                       ClientRequest req, ServerResponse resp, String tablename,
                       ServerEvent svrevent) throws Exception {
        SqlSelect select = new SqlSelect("t_sys_operator_grp");
        select.addSelectcolumn("*");
        //执行sql，返回DBTableModel
        try{
            DBTableModel groupdm = SqlExecHelper.doSelect(con, select);

            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(groupdm);

            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);

            // The read-only query is still committed. On failure the rollback runs and "-ERROR:"
            // plus the message is sent instead. The method returns 0 in both cases, so a failure
            // shows only in the response.
            con.commit();
        }catch(Exception e){
            //如果err ，必须con.rollback
            con.rollback();
            resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
        }
        return 0;
    }

}
