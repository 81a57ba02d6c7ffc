/*
 * Serializable request in which element 0 of commands is always the StringCommand made by the
 * constructor. addCommand appends parameter commands after it, and context values and a server
 * event travel alongside.
 */
package com.callebex.np.communicate;

import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * 客户端请求：第0条命令是命令串本身，其后为各参数命令；另带上下文值(authstring, localip)
 * 及服务器事件
 */
public class ClientRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private Vector<Command> commands = new Vector<Command>();
    private HashMap<String, String> contextvalues = new HashMap<String, String>();
    private ServerEvent serverevent;

    public ClientRequest(String command) {
        commands.add(new StringCommand(command));
    }

    public String getCommand() {
        // The cast holds because only the constructor places a command at index 0.
        return ((StringCommand) commands.elementAt(0)).getString();
    }

    public void addCommand(Command cmd) {
        commands.add(cmd);
    }

    /**
     * 没有该命令时返回null
     */
    public Command commandAt(int i) {
        // An index past the end yields null, but a negative index still throws from Vector.
        return i < commands.size() ? commands.elementAt(i) : null;
    }

    public String getContextvalue(String key) {
        return contextvalues.get(key);
    }

    /**
     * Setting a key that already exists replaces its value.
     */
    public void setContextvalue(String key, String value) {
        contextvalues.put(key, value);
    }

    public ServerEvent getServerEvent() {
        return serverevent;
    }

    public void setServerEvent(ServerEvent serverevent) {
        this.serverevent = serverevent;
    }
}
