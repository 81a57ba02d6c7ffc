/*
 * Runs one client command as a single database transaction, split into before, main and after
 * steps that subclasses fill in. process returns -1 when the request's command differs from
 * getSmartCommand, and 0 otherwise, even when the work fails.
 */
package com.callebex.smartserver.processor;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.npserver.server.RequestProcessorAdapter;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * 基础请求处理器，在一个事务中执行处理前、处理、处理后三个步骤
 */
public abstract class SmartBaseProcessor extends RequestProcessorAdapter {
	Category logger = Category.getInstance(SmartBaseProcessor.class);

	/**
	 * 获取处理单据类型命令
	 * @return
	 */
	protected abstract String getSmartCommand();
	
	/**
	 * 实现CLIENT请求处理，命令不匹配返回-1，否则返回0
	 */
	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {

		String cmd = req.getCommand();

		// A non-matching command returns before any connection is opened.
		if (!cmd.equals(getSmartCommand()))
			return -1;

		Connection con = null;
		try {
			con = this.getConnection();

			onProcessBefore(con, userinfo, req, resp);
			onProcess(con, userinfo, req, resp);
			onProcessAfter(con, userinfo, req, resp);
			// The commit happens only after all three steps return. Any exception from a step or
			// from the commit rolls back, is logged, and is sent to the client as "-Error:"
			// followed by its message.
			con.commit();
		} catch (Exception e) {
			if (con != null)
				con.rollback();
			
			e.printStackTrace();
			logger.error(e);
			resp.addCommand(new StringCommand("-Error:"
					+ e.getMessage()));
		} finally {
			// Once a connection has been obtained, it is closed on every path.
			if (con != null)
				con.close();
		}
		return 0;
	}
	
	
	
	
	/**
	 * 请求处理之前
	 * 
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	protected void onProcessBefore(Connection con,
			TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		
	}

	/**
	 * 真正的业务处理
	 * 
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	protected abstract void onProcess(Connection con,
			TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception ;

	/**
	 * 业务处理完成后触发
	 * 
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 */
	protected void onProcessAfter(Connection con,
			TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception{
		
	}




}
