/*
 * Answers the "SYS:获得当前服务器时间" command. It replies with "+OK" followed by a parameter block whose
 * serverdate value is read from the database through DbGetServerDate.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.smartserver.processor.SmartBaseProcessor;

import java.sql.Connection;

/**
 *
 * <p>Description: 财务模块</p>
 *
 */
public class ServerDateService extends SmartBaseProcessor{

    /**
     * This command string is what SmartBaseProcessor uses to route client requests to this
     * processor.
     */
    protected String getSmartCommand() {
        return "SYS:获得当前服务器时间";
    }


    protected void onProcess(Connection con, TUserinfo userinfo, ClientRequest req,
                             ServerResponse resp) throws Exception {
        ParamCommand pd = new ParamCommand();
        pd.addParam("serverdate",DbGetServerDate.GetDbServerdate(con));
        // The status command is added before the parameter block, so clients read "+OK" first and
        // the serverdate parameter second.
        resp.addCommand(new StringCommand("+OK"));
        resp.addCommand(pd);
    }
}
