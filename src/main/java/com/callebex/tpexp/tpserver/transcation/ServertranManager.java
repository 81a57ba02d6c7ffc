/*
 * Runs server actions and the tpexp:保存 command inside one connection transaction. The constructor
 * scans the command registry and maps each ServerAction subclass's action name to its class.
 * process either runs the action named by the request command or performs a save. It commits when
 * the result is 0 or more, and rolls back when the result is negative or an exception is thrown. A
 * save runs the event's actions with a 保存前 event, writes the model through SqlExecHelper.doSave,
 * then runs the same actions again with a 保存后 event that carries the save result.
 */
package com.callebex.tpexp.tpserver.transcation;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CommandDispatcher;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器动作的管理：按名称登记命令注册表中的动作，在一个事务中执行一个动作，
 * 或执行 tpexp:保存(保存前动作、保存、保存后动作)
 */
public class ServertranManager extends RequestProcessorAdapter {
    static String SAVECOMMAND = "tpexp:保存";
    /**
     * Static and replaced as a whole by each constructor, so every instance looks up the map from
     * the most recent scan.
     */
    private static Map<String, Class<?>> actions = new HashMap<String, Class<?>>();

    /**
     * 重新登记命令注册表中所有的服务器动作
     */
    public ServertranManager() {
        HashMap<String, Class<?>> loaded = new HashMap<String, Class<?>>();
        for (String classname : CommandDispatcher.getRegistry().values()) {
            try {
                Class<?> c = Class.forName(classname);
                if (ServerAction.class.isAssignableFrom(c)) {
                    // A throwaway instance is built only to read its action name, so each action
                    // class needs an accessible no-argument constructor; if two classes share a
                    // name, the one seen later in the scan wins.
                    loaded.put(((ServerAction) c.newInstance()).getActionname(), c);
                }
            } catch (Exception e) {
                // A class that cannot be loaded or instantiated is logged and skipped, so the
                // other actions still register.
                logger.error("不能登记服务器动作" + classname, e);
            }
        }
        // The new map replaces the old one only after the whole registry has been scanned.
        actions = loaded;
    }

    private static ServerAction newAction(String name) throws Exception {
        Class<?> c = actions.get(name);
        if (c == null) throw new Exception("没有服务器动作:" + name);
        // Each run gets a fresh instance, so parameter values from one request or phase do not
        // carry over to another.
        return (ServerAction) c.newInstance();
    }

    /**
     * 请求带的事件，没有时以命令名新建
     */
    private static ServerEvent requestEvent(ClientRequest req) {
        ServerEvent event = req.getServerEvent();
        // Without a client event, a plain action still receives one named after the command, with
        // an empty table name and no parameters.
        return event == null ? new ServerEvent(req.getCommand()) : event;
    }

    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
        Connection con = null;
        try {
            con = getConnection();
            // A result of 0 or more commits; a result below 0 rolls back without adding an error
            // reply.
            int r = SAVECOMMAND.equals(req.getCommand()) ? save(con, userinfo, req, resp)
                    : runAction(con, newAction(req.getCommand()), userinfo, req, resp, requestEvent(req));
            if (r >= 0) {
                con.commit();
                // +OK is added only when nothing has been written to the response, so an action's
                // own reply is left as it is.
                if (resp.getCommandCount() == 0) resp.addCommand(new StringCommand("+OK"));
            } else {
                con.rollback();
            }
        } catch (Exception e) {
            logger.error("error", e);
            rollback(con);
            // An exception rolls back and reports -ERROR with its message unless the response
            // already has commands; process returns 0 in every case.
            if (resp.getCommandCount() == 0) resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        } finally {
            close(con);
        }
        return 0;
    }

    private static int runAction(Connection con, ServerAction action, TUserinfo userinfo, ClientRequest req,
                                 ServerResponse resp, ServerEvent event) throws Exception {
        action.setParamvalues(event);
        return action.process(con, userinfo, req, resp, event.getTablename(), event);
    }

    /**
     * 保存前动作、按行状态保存、保存后动作，应答 +OK 与保存结果
     */
    private int save(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
        // The save request must hold a ParamCommand at index 1 with tablename and viewname, and a
        // DataCommand at index 2 with the rows to save.
        ParamCommand pc = (ParamCommand) req.commandAt(1);
        String tablename = pc.getValue("tablename");
        DBTableModel dm = ((DataCommand) req.commandAt(2)).getDbmodel();
        ServerEvent event = requestEvent(req);
        ServerEvent before = phaseEvent("保存前", event, tablename, dm);
        for (String name : event.getActions()) {
            // Any before-save action returning below 0 stops here before doSave runs, and process
            // then rolls back.
            if (runAction(con, newAction(name), userinfo, req, resp, before) < 0) return -1;
        }
        ResultCommand rc = SqlExecHelper.doSave(con, dm, tablename, pc.getValue("viewname"));
        ServerEvent after = phaseEvent("保存后", event, tablename, dm);
        after.setResultcoCommand(rc);
        for (String name : event.getActions()) {
            // An after-save action returning below 0 comes after the rows were written; the
            // rollback in process undoes those writes.
            if (runAction(con, newAction(name), userinfo, req, resp, after) < 0) return -1;
        }
        resp.addCommand(new StringCommand("+OK"));
        resp.addCommand(rc);
        return 0;
    }

    private static ServerEvent phaseEvent(String eventname, ServerEvent event, String tablename, DBTableModel dm) {
        ServerEvent phase = new ServerEvent(eventname);
        // Each phase gets its own event: the client parameters are copied first, then dbmodel and
        // the table name are set, so a client parameter named dbmodel is overwritten and the
        // request's event stays unchanged.
        phase.getParams().putAll(event.getParams());
        phase.setParam("dbmodel", dm);
        phase.setTablename(tablename);
        return phase;
    }
}
