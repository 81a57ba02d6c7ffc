package com.callebex.dbmanager.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;

/**
 * Implementations choose the handler by cmd. DBManagerProcess turns a thrown exception into an
 * -ERROR reply.
 */
public interface DMServiceIF {
	/**
	 * 根据不一样的命令，，得到不一样的服务
	 * 
	 * @param cmd
	 * @param req
	 * @param resp
	 * @param userinfo
	 * @throws Exception
	 */
	public void process(String cmd, ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception;
}
