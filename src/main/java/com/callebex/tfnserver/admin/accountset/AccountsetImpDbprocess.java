/*
 * Handles the request to import default data into an existing account set, doing the work in a
 * background thread while the client follows a transaction id. process reads accountsetid from the
 * ParamCommand at command index 1. OnImp then reserves a transaction id from TransactionManager,
 * starts ImpAccountsetThead and answers at once with that id. The thread calls the
 * AccountsetSaveFaced generators in a fixed order on one connection and posts each step's text
 * under the transaction id. It commits once at the end and hands a final +OK or -Error response to
 * TransactionManager; an exception in any step rolls the connection back.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.TransactionManager;

import java.sql.Connection;

public class AccountsetImpDbprocess extends RequestProcessorAdapter {

	private String COMMAND_ACCOUNTSET_IMP = "SYS:引入缺省数据";

	DBTableModel dm;
	
	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		
		// Command index 1 must be a ParamCommand carrying accountsetid, otherwise the cast throws
		// out of process.
		ParamCommand pc = (ParamCommand)req.commandAt(1);
		String accountsetid = pc.getValue("accountsetid");
		
		OnImp(userinfo,resp,accountsetid);
		// Returns before the import finishes; the outcome reaches the client later through the
		// transaction id.
		return 0;
	}

	private int OnImp(TUserinfo userinfo, ServerResponse resp,String accountsetid) {
		try {
			
			// The id is reserved before the thread starts, so the thread and the immediate
			// response name the same transaction.
			int transactionid = TransactionManager.getInstance().allowTransactionid();
			ImpAccountsetThead thread = new ImpAccountsetThead(userinfo,transactionid,resp,accountsetid);
			thread.start();
			// The client receives only the transaction id here; progress messages and the final
			// response are read from TransactionManager.
			ServerResponse.respTranscation(resp, transactionid);
			
		} catch (Exception e) {
			// Only failures in reserving the id or starting the thread land here; errors during
			// the import are reported by the thread.
			logger.error("error",e);
			resp.addCommand(new StringCommand("-Error:" + e.getMessage()));
		}
		return 0;
	}


	class ImpAccountsetThead extends Thread
	{
		TUserinfo userinfo;
		int transactionid;
		ServerResponse resp;
		String accountsetid;
		/**
		 * 构造函数
		 * @param userinfo
		 * @param p_transactionid
		 * @param resp
		 * @param accountsetid
		 */
		public ImpAccountsetThead(TUserinfo userinfo,int p_transactionid,ServerResponse resp,String accountsetid)
		{
			this.userinfo = userinfo;
			this.transactionid = p_transactionid;
			this.resp = resp;
			this.accountsetid = accountsetid;
		}
		
		public void run()
		{
			ServerResponse  finishedresp = new ServerResponse();
			Connection con = null;
			try
			{
				con = getConnection();
				// Stores the id on the enclosing processor, which is where appendTranscationmsg
				// looks to route progress text.
				setTransactionid(transactionid);
				
				appendTranscationmsg("引入账套缺省数据信息");
				AccountsetSaveFaced faced = new AccountsetSaveFaced();
				
				appendTranscationmsg("生成账套参数");
				faced.genSysParam(con, accountsetid);
				
				appendTranscationmsg("生成账套总账缺省数据");
				faced.genGLData(con, accountsetid);
			
				appendTranscationmsg("生成账套凭证字");
				faced.genVouType(con, accountsetid);
				
				appendTranscationmsg("生成账套缺省财务和业务账龄方案");
				faced.genCaseData(con, accountsetid);
				
				appendTranscationmsg("生成账套固定资产缺省数据");
				faced.genFAData(con, accountsetid);
								
				appendTranscationmsg("生成账套业务缺省数据");
				faced.genBusidata(con, accountsetid);
				
				appendTranscationmsg("生成账套缺省扩展信息");
				faced.genExtData(con, accountsetid);
				
				appendTranscationmsg("生成业务凭证模板");
				faced.genBusiVouData(con, userinfo, accountsetid);
				
				appendTranscationmsg("账套缺省信息引入完毕");
				// A single commit after all generators, so the steps either all land or, on an
				// exception, the connection is rolled back.
				con.commit();
				
				finishedresp.addCommand(new StringCommand("+OK"));
				
			}catch(Exception e)
			{
				rollback(con);
				logger.error(e);
				finishedresp.addCommand(new  StringCommand("-Error:"+e.getMessage()));
			}finally
			{
				// Runs on success and failure alike, so the waiting client always receives finishedresp.
				TransactionManager.getInstance().setFinished(transactionid, finishedresp);
				close(con);
			}
			
		}

	}

	/**
	 * 后台 执行事务id
	 */
	int transactionid = -1;
	public int getTransactionid() {
		return transactionid;
	}
	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}

	/**
	 * 返回执行的消息
	 * @param msg  
	 */
	void appendTranscationmsg(String msg)
	{
		System.out.println(msg);
		// Until setTransactionid runs, the id is -1, so messages go only to standard output.
		if (transactionid<0)
			return;

		TransactionManager tm = TransactionManager.getInstance();
		tm.appendMessage(transactionid, msg);
	}
}
