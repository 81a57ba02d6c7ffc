/*
 * Carries one server event: its name, the table it concerns, named parameter values, the ordered
 * names of the server actions to run, and a result command filled in after a save. Being
 * Serializable lets it travel inside a client request, which requires every parameter value stored
 * in it to be serializable as well.
 */
package com.callebex.tpexp.tpclient.actionsetup;

import com.callebex.np.communicate.ResultCommand;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * 服务器事件：事件名(如 保存前、保存后)、表名、参数，要执行的服务器动作名，以及保存结果
 */
public class ServerEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String eventname;
    /**
     * Empty rather than null, so ServertranManager.runAction passes "" as the table name for an
     * event that never set one.
     */
    private String tablename = "";
    private HashMap<String, Object> params = new HashMap<String, Object>();
    /**
     * Insertion order is kept, and ServertranManager runs the actions in this order twice: once
     * before the save and once after it.
     */
    private Vector<String> actions = new Vector<String>();
    private ResultCommand resultcommand;

    public ServerEvent(String eventname) {
        this.eventname = eventname;
    }

    public String getEventname() {
        return eventname;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Returns the live map, not a copy; ServertranManager.phaseEvent copies it with putAll, so
     * phase parameters do not leak back into the request's event.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }

    public void addAction(String actionname) {
        actions.add(actionname);
    }

    public Vector<String> getActions() {
        return actions;
    }

    /**
     * Stays null until ServertranManager.save sets it on the 保存后 event.
     */
    public ResultCommand getResultcoCommand() {
        return resultcommand;
    }

    public void setResultcoCommand(ResultCommand resultcommand) {
        this.resultcommand = resultcommand;
    }
}
