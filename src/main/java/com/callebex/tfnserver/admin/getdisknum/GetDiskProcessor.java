/*
 * Answers the server-feature-code command with the value built by GetHardInfo.genAllCodeInfo, sent
 * as "+OK" followed by a ParamCommand carrying "diskcode".
 */
package com.callebex.tfnserver.admin.getdisknum;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.npserver.server.GetHardInfo;
import com.callebex.npserver.server.RequestProcessorAdapter;

import org.apache.log4j.Category;

public class GetDiskProcessor extends RequestProcessorAdapter {
	Category logger = Category.getInstance(GetDiskProcessor.class);
	static String COMMAND = "SYS:获取服务器特征码";
	/**
	 * Returns 0 even for unmatched commands, so it never reports a command as unhandled.
	 */
	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		if (COMMAND.equals(req.getCommand())) {
			this.getDiskNum(req, resp);
			return 0;
		}
		return 0;
	}

	/**
	 * On any exception, only "-ERROR" is sent, with no ParamCommand.
	 */
	private void getDiskNum(ClientRequest req, ServerResponse resp) {
		try {
			
			String diskcode = GetHardInfo.genAllCodeInfo();		
			resp.addCommand(new StringCommand("+OK"));
			ParamCommand pc = new ParamCommand();
			pc.addParam("diskcode", diskcode);
			resp.addCommand(pc);
		} catch (Exception e) {
			logger.error("error", e);
			resp.addCommand(new StringCommand("-ERROR"));
		}

	}
}
