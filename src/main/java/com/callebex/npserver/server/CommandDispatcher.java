/*
 * Routes each deserialized client request to a handler and returns a response holding at least one
 * command. It checks the session from the authstring context value, answers transaction progress
 * queries itself, and otherwise instantiates the class the registry names for the command. Any
 * exception replaces the whole response with one -ERROR: line.
 */
package com.callebex.npserver.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.tpexp.tpserver.transcation.ServerAction;
import com.callebex.tpexp.tpserver.transcation.ServertranManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * 按命令注册表 WEB-INF/npserver/commands.txt (每行：命令串、TAB、类名) 把请求交给处理类的新实例；
 * 服务器动作交给 ServertranManager。未登录的请求只能是登录命令。
 */
public class CommandDispatcher {
    static Category logger = Category.getInstance(CommandDispatcher.class);
    static String[] LOGINCOMMANDS = {"tfn:操作员登录", "系统管理员登陆"};
    static String QUERYTRANSACTION = "npserver:查询事务";
    /**
     * Loaded once and never reset in this class, so edits to the file need a restart.
     */
    private static Map<String, String> registry;

    /**
     * 命令串对应的类名
     */
    public static synchronized Map<String, String> getRegistry() {
        if (registry == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            File f = new File(CurrentappHelper.guessAppdir(), "WEB-INF/npserver/commands.txt");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.split("\t");
                        // Requiring exactly two fields skips blank and malformed lines; the #
                        // check is still needed because a comment line can contain a tab. A line
                        // ending in a tab gives one field, since split drops trailing empty
                        // strings.
                        if (fields.length == 2 && !line.startsWith("#")) map.put(fields[0], fields[1].trim());
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                logger.error("不能读取命令注册表" + f, e);
            }
            // Assigned even after a read failure, so a missing file leaves an empty registry
            // cached and every other command fails as unknown.
            registry = map;
        }
        return registry;
    }

    public static ServerResponse dispatch(ClientRequest req) {
        ServerResponse resp = new ServerResponse();
        String command = req.getCommand();
        TUserinfo userinfo = TUserManager.getUserinfo(req.getContextvalue("authstring"));
        try {
            // A null userinfo means the authstring was absent or not known to TUserManager.
            if (userinfo == null && !command.equals(LOGINCOMMANDS[0]) && !command.equals(LOGINCOMMANDS[1])) {
                resp.addCommand(new StringCommand("-ERROR:没有登录或登录已失效"));
            } else if (command.equals(QUERYTRANSACTION)) {
                queryTransaction(req, resp);
            } else {
                String classname = getRegistry().get(command);
                if (classname == null) throw new Exception("没有处理该命令的服务:" + command);
                Class<?> c = Class.forName(classname);
                // Classes extending ServerAction get a new ServertranManager instead; any other
                // class needs a public no-argument constructor and must extend
                // RequestProcessorAdapter, or the cast throws ClassCastException.
                RequestProcessorAdapter processor = ServerAction.class.isAssignableFrom(c) ? new ServertranManager()
                        : (RequestProcessorAdapter) c.newInstance();
                processor.process(userinfo, req, resp);
            }
        } catch (Exception e) {
            logger.error("error", e);
            // A fresh response drops any commands the handler had added before failing.
            resp = new ServerResponse();
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        }
        // Guarantees a non-empty reply: a handler that adds nothing yields "-ERROR:" followed by
        // the command string.
        if (resp.getCommandCount() == 0) resp.addCommand(new StringCommand("-ERROR:" + command));
        return resp;
    }

    /**
     * 后台事务的进度：+OK，finished 与 messages，结束后再附上事务的应答
     */
    private static void queryTransaction(ClientRequest req, ServerResponse resp) {
        // The id is read from the request's second command, which must be a ParamCommand; a
        // missing or non-numeric id throws and dispatch turns it into -ERROR:.
        int transactionid = Integer.parseInt(((ParamCommand) req.commandAt(1)).getValue("transactionid"));
        TransactionManager tm = TransactionManager.getInstance();
        String messages = tm.getMessages(transactionid);
        // Null messages mean TransactionManager never allocated this id.
        if (messages == null) {
            resp.addCommand(new StringCommand("-ERROR:没有该事务" + transactionid));
            return;
        }
        ServerResponse result = tm.getResult(transactionid);
        resp.addCommand(new StringCommand("+OK"));
        ParamCommand pcmd = new ParamCommand();
        pcmd.addParam("finished", result == null ? "0" : "1");
        pcmd.addParam("messages", messages);
        resp.addCommand(pcmd);
        // Once finished, the stored response's commands follow the progress block: a result with
        // two commands gives +OK, the params, then those two.
        for (int i = 0; result != null && i < result.getCommandCount(); i++) resp.addCommand(result.commandAt(i));
    }
}
