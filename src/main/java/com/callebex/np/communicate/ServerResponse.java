/*
 * Ordered list of response commands; unlike ClientRequest, commandAt throws for an out-of-range
 * index instead of returning null.
 */
package com.callebex.np.communicate;

import java.io.Serializable;
import java.util.Vector;

/**
 * 服务器应答：第一条命令是 +OK 或 -ERROR: 开头的状态，其后为数据
 */
public class ServerResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private Vector<Command> commands = new Vector<Command>();

    public void addCommand(Command cmd) {
        commands.add(cmd);
    }

    public int getCommandCount() {
        return commands.size();
    }

    public Command commandAt(int i) {
        return commands.elementAt(i);
    }

    /**
     * 后台事务：立即应答 +OK 与事务号，进度和结果由客户端按事务号查询
     */
    public static void respTranscation(ServerResponse resp, int transactionid) {
        // Appends rather than sets, so +OK is the first command only when resp starts empty. The
        // transaction number follows as a string parameter.
        resp.addCommand(new StringCommand("+OK"));
        ParamCommand pcmd = new ParamCommand();
        pcmd.addParam("transactionid", String.valueOf(transactionid));
        resp.addCommand(pcmd);
    }
}
