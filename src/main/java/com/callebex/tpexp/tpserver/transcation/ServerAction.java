/*
 * Base class for server actions that ServertranManager instantiates by class and runs. Parameters
 * declared with addParam must be added before the manager calls setParamvalues. That call copies
 * the event's value for each declared name into paramvalues, which subclasses read through
 * getParamvalue. The int returned by process decides whether the transaction is committed.
 */
package com.callebex.tpexp.tpserver.transcation;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

/**
 * 服务器动作：按名称由 ServertranManager 在一个事务中执行
 */
public abstract class ServerAction {
    private String actionname;
    private Vector<ActionParam> params = new Vector<ActionParam>();
    private HashMap<String, String> paramvalues = new HashMap<String, String>();

    public ServerAction(String actionname) {
        this.actionname = actionname;
    }

    public String getActionname() {
        return actionname;
    }

    protected void addParam(ActionParam param) {
        params.add(param);
    }

    /**
     * 参数值，取自事件的同名参数
     */
    protected String getParamvalue(String name) {
        return paramvalues.get(name);
    }

    void setParamvalues(ServerEvent event) {
        // The cast expects string values, so a non-string event value throws ClassCastException; a
        // declared name that the event lacks maps to null, and getParamvalue then returns null.
        for (ActionParam p : params) paramvalues.put(p.getName(), (String) event.getParam(p.getName()));
    }

    /**
     * 返回0或以上时提交，否则回滚
     */
    public abstract int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp,
                                String tablename, ServerEvent svrevent) throws Exception;
}
