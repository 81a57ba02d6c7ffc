/*
 * Handles two commands: a chunked upload of an Excel file into a folder under the classes
 * directory, and a background import of a file already uploaded. Upload chunks are written in
 * arrival order, so the client must send them in sequence. The import takes a transaction id from
 * TransactionManager, answers with that id at once, and runs ImpExcelProc on its own thread with
 * its own connection. That thread records "+OK" or "-Error:" under the id when it ends. Any other
 * command returns 0 with nothing added to the response.
 */
package com.callebex.tfnserver.baseimpexp;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.TransactionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;

public class ImpExcelDbprocess extends RequestProcessorAdapter{
	private String COMMAND="SYS:上传excel";
	private String COMMAND1="SYS:导入excel";
	@Override
	public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp)
			throws Exception {
		String cmd = req.getCommand();
		if (cmd.equals(COMMAND)) {
			impexcel(req, resp,userinfo);
		}else if(cmd.equals(COMMAND1)){
			readexcel(req, resp,userinfo);
		}
		return 0;
	}
	private void impexcel(ClientRequest req, ServerResponse resp,TUserinfo userinfo) {

		ParamCommand cmd1= (ParamCommand)req.commandAt(1);
		int	startpos=0;
		try {
			// A missing or bad startpos leaves 0, which overwrites the file.
			startpos=Integer.parseInt( cmd1.getValue("startpos"));
		}catch(Exception e) {}
		String isfinal=cmd1.getValue("finished");
		boolean finished = isfinal.equals("true");
		String filename=cmd1.getValue("filename");
		String baseinfo=cmd1.getValue("baseinfo");
		BinfileCommand datacmd=(BinfileCommand)req.commandAt(2);
		byte [] bindata=datacmd.getBindata( );
		// Only the upload path creates the folder.
		File repodir=new File(CurrentappHelper.getClassesdir(),"上传EXCEL文件");
		repodir.mkdirs();
		File targetfile=null;
		FileOutputStream fout=null;
		try{
			targetfile=resolveInDir(repodir, filename);
			// Only zero versus non-zero matters, because a non-zero startpos appends and the value
			// itself is never used as a file offset.
			if(startpos==0){
				fout = new FileOutputStream(targetfile,false);
			}else {
				fout = new FileOutputStream(targetfile,true);
			}
			fout.write(bindata);
			resp.addCommand(new StringCommand("+OK"));
		}catch (Exception e) {
			logger.error("error",e);
			resp.addCommand(new StringCommand("-Error:" + e.getMessage()));
			// Returning here skips the path logging; the finally block still closes the stream.
			return;
		}finally {
			if (fout != null) {
				try {fout.close();
				} catch (IOException e) {
				}
			}
		}
		logger.info("***getpath:" + targetfile.getPath());
		logger.info("***getname---dev:" + targetfile.getName());
	}

	private void readexcel(ClientRequest req, ServerResponse resp,TUserinfo userinfo) {

		ParamCommand cmd1= (ParamCommand)req.commandAt(1);
		String filename=cmd1.getValue("filename");
		String baseinfo=cmd1.getValue("baseinfo");
		File repodir=new File(CurrentappHelper.getClassesdir(),"上传EXCEL文件");
		try{
			File targetfile=resolveInDir(repodir, filename);
			// The id is allocated before the thread starts, so the response can carry it while the
			// import is still running.
			int transactionid=TransactionManager.getInstance().allowTransactionid();
			impexcelthread t=new impexcelthread(targetfile,filename,transactionid,baseinfo,userinfo);
			t.start();
			ServerResponse.respTranscation(resp,transactionid);
		} catch (Exception e) {
			logger.error("error",e);
			resp.addCommand(new StringCommand("-Error:" + e.getMessage()));}
	}
	/**
	 * Rejects names whose canonical path is not inside the canonical folder plus a separator. For
	 * example, "../x.xls" throws IOException, and so does ".", which resolves to the folder
	 * itself.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File f=new File(dir, name);
		String base=dir.getCanonicalPath()+File.separator;
		if(!f.getCanonicalPath().startsWith(base)){
			throw new IOException("invalid filename:"+name);
		}
		return f;
	}
	/**
	 * A non-static inner class, so run() uses the enclosing processor's getConnection, rollback,
	 * close and logger.
	 */
	class impexcelthread extends Thread{
		String filename="";
		int transactionid=0;
		String baseinfo="";
		TUserinfo userinfo=null;
		File targetfile=null;
		public impexcelthread(File targetfile,String filename,int transactionid,String baseinfo,TUserinfo userinfo){
			this.filename=filename;
			this.transactionid=transactionid;
			this.baseinfo=baseinfo;
			this.userinfo=userinfo;
			this.targetfile=targetfile;
		}
		@Override
		public void run(){
			ServerResponse resp1=new ServerResponse();
			Connection con=null;
			try{
				con =getConnection();
				ImpExcelProc proc=new ImpExcelProc(con,userinfo);
				proc.setTransactionid(transactionid);
				proc. impexcel(targetfile,filename,baseinfo);
				// A single commit covers the whole import, and any exception rolls all of it back.
				con.commit();
				resp1.addCommand(new StringCommand("+OK"));
			}catch(Exception e){
				rollback(con);
				logger.error(e);
				resp1.addCommand(new StringCommand("-Error:"+e.getMessage()));
			}finally{
				// Runs even on failure, so the transaction always gets a result; the connection is
				// closed only after that.
				TransactionManager.getInstance().setFinished(transactionid,resp1);
				close(con);
			}
		}
	}
}
