/*
 * Sets one column of one row to a given status value, used for turning records on and off. process
 * takes the table, the column, the value, the key column and the key value from the request's
 * second command. It checks the names, runs one UPDATE keyed on the primary key and commits. It
 * replies "+OK", or rolls back and replies "-ERROR:" with the message and returns -1.
 */
package com.callebex.tfnserver.action;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * <p>Title: 设置表的使用状态</p>
 * <p>Description:
 * 按主键把指定字段置为传入的状态值</p>
 */

public class UsestatusAction extends ServerAction {
    Category logger = Category.getInstance(UsestatusAction.class);

    private static final String action_name = "产品:设置启用停用状态";

    public UsestatusAction() {
        super(action_name);
    }

    /**
     * This constructor lets the same logic be registered under another action name.
     */
    public UsestatusAction(String actionname) {
        super(actionname);
    }

    public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename, ServerEvent svrevent)
            throws Exception {
        // A non-parameter command at index 1 makes this cast throw outside the try, so there is no
        // rollback or error reply.
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
        String tname = pcmd.getValue("tablename");
        String colname = pcmd.getValue("colname");//要置的字段名
        String status = pcmd.getValue("status");//状态值
        String pkcol = pcmd.getValue("pkcol");//主键名
        String pkvalue = pcmd.getValue("pkvalue");//主键值
        String cachename = pcmd.getValue("cachename");//是否要置缓存
        try {
            // 表名与列名不能作为参数传入，只接受普通的标识符
            for (String name : new String[] {tname, colname, pkcol}) {
                // The same identifier pattern as the invalidation action is used. For example
                // "t_dept" passes, and null or "a b" throws before any SQL is built.
                if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$#.]*"))
                    throw new Exception("表名或列名不合法：" + name);
            }
            SqlUpdate update = new SqlUpdate();
            update.table = new SqlTable(tname);
            // The status string is written as given. A null status or pkvalue is passed through to
            // the update unchanged.
            update.addColumnvalue(new SqlUpdateColumnvalue(colname, status, 0));
            update.where.addSubcond(new SqlWheresubcond(pkcol, "=", pkvalue, 0));
            SqlapiFactory.getDefault().execUpdate(con, update);
            resp.addCommand(new StringCommand("+OK"));
            // The "+OK" is queued before the commit. If the commit throws, the catch adds
            // "-ERROR:" as well, so the reply can hold both.
            con.commit();
            return 0;
        } catch (Exception e) {
            con.rollback();
            logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
            return -1;
        }
    }


}
