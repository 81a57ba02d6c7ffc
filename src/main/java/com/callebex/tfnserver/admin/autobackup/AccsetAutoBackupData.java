/*
 * Builds a full database backup and then prunes old backup archives. beginBackup opens con and
 * sets the shared fields reger, recio and zippath. startreg then gathers tables, views, sequences,
 * stored procedures and table-record queries into regfileinfo, skipping any already registered.
 * Finally a Regthread writes regfileinfo to the zip through con and closes it. doRegandsave
 * returns as soon as that thread is running, so delbefreg prunes old archives while the new zip is
 * still being written.
 */
package com.callebex.tfnserver.admin.autobackup;

import com.callebex.ndbi.gui.RegfileInfo;
import com.callebex.ndbi.pub.DBProcInfo;
import com.callebex.ndbi.pub.DBRecioFactory;
import com.callebex.ndbi.pub.DBRecordIF;
import com.callebex.ndbi.pub.DBRegFactory;
import com.callebex.ndbi.pub.DBRegistryIF;
import com.callebex.ndbi.pub.DBSeqinfo;
import com.callebex.ndbi.pub.DBTableinfo;
import com.callebex.ndbi.pub.DBViewinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tfnserver.common.DbGetServerDate;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Category;

public class AccsetAutoBackupData extends RequestProcessorAdapter {
	private static final long serialVersionUID = 1L;
	Category logger = Category.getInstance(AccsetAutoBackupData.class);
	/**
	 * Set from SqlapiFactory.defaultdb at the start of each beginBackup, together with recio.
	 */
	DBRegistryIF reger = null;
	DBRecordIF recio = null;	
	/**
	 * Collects everything to be saved; its isXreged checks keep an object from being added twice.
	 */
	RegfileInfo regfileinfo = new RegfileInfo();
	/**
	 * Sorted name lists built by the list* methods, one per kind of object.
	 */
	DBTableModel dbtabledm,dbviewdm,dbseqdm,dbprocdm,dbrecdm;
	Connection con;
	/**
	 * Monitor for the start handshake between doRegandsave and Regthread.
	 */
	Object lockobj = new Object();
	String  zippath;
	
	/**
	 * Entry point for one backup run. The zip goes into the folder backpath, named filepex plus the
	 * server date, and then older archives in backpath are pruned. Errors are logged and not rethrown, so the timer
	 * thread keeps running.
	 */
	public void beginBackup(String backpath,String filepex,String delday) throws Exception {
		logger.debug("timer启动============1111111111111111111111111111");
		logger.debug("backpath==========" + backpath);	
		reger = DBRegFactory.getDbregistry(SqlapiFactory.defaultdb);
		recio = DBRecioFactory.getInstaller(SqlapiFactory.defaultdb);
		try {
			logger.debug("开始登记============");
			con = getConnection();
			// The server date goes into the archive name and is also the reference date for
			// pruning, so both use the same day; delbefreg parses it as yyyy-MM-dd.
			String sysdate = DbGetServerDate.GetDbServerdate(con);
			zippath = new File(backpath, filepex+sysdate+".zip").getPath();
			startreg();
			// Runs after the save thread has started. The new archive carries sysdate, so its age
			// is 0 and it is never pruned here.
			delbefreg(backpath,delday,sysdate);
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes archives older than deldays days. "0" or "" turns pruning off. Only names containing
	 * "-" are checked, and the 10 characters before the first "." are read as yyyy-MM-dd.
	 * sysdate is the server date read before the save thread took over con.
	 */
	private void delbefreg(String path,String deldays,String sysdate){
		if(deldays.equals("0") || deldays.equals(""))
			return;
		File pack = new File(path);
		File[] files = pack.listFiles();
		for(File fi:files){
			String name = fi.getName();
			int t = name.indexOf("-");
			if(t>=0){
				// Takes the ten characters ending just before the first dot, which for a name
				// built in beginBackup is the date part.
				name = name.substring(name.indexOf(".")-10,name.indexOf("."));
				long quot = 0;
				SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
				try {
					Date serverdate = ft.parse(sysdate);
					Date filedate = ft.parse(name);
					quot = (serverdate.getTime() - filedate.getTime());
					// Milliseconds are turned into whole days, with the remainder dropped. If
					// either date fails to parse, quot stays 0 and the file is kept.
					quot = quot/1000/60/60/24;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// A non-numeric delday throws NumberFormatException out of this method;
				// beginBackup catches and logs it.
				int days = Integer.parseInt(deldays);
				// Deletes only when the age is strictly greater than the limit: with deldays 7, a
				// file 8 days old is deleted and one 7 days old is kept.
				if((quot-days)>0){
					fi.delete();
				}
			}
		}			
	}
	
	/**
	 * Every kind of object must be collected before the save starts, because the save thread reads
	 * regfileinfo as it stands.
	 */
	private void startreg() throws Exception {
		logger.debug("开始准备表============");
		regtable();
		logger.debug("开始准备视图============");
		regdbview();
		logger.debug("开始准备序列号============");
		regdbseq();
		logger.debug("开始准备存储过程============");
		regdbproc();
		logger.debug("开始准备表记录============");
		regrecord();
		logger.debug("数据准备完毕============");
		// Because targetfile is set here, doRegandsave skips its newTargetfile branch.
		regfileinfo.targetfile = new File(zippath);
		doRegandsave();
	}
	
	/**
	 * Blocks only until Regthread has set running, not until the save ends.
	 */
	void doRegandsave(){
		logger.debug("开始登记============");
		if (regfileinfo.targetfile == null) {
			if(!regfileinfo.newTargetfile()){
				logger.debug("文件新增没有成功难道还要返回？？？============");
				return;
			}
		}
		Regthread t = new Regthread();
		t.start();
		synchronized (lockobj) {
			// The loop keeps the caller from missing the thread's notify if it fires before wait
			// is reached.
			while (!t.running) {
				try {
					lockobj.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class Regthread extends Thread {
		boolean running = false;
		public void run() {
			running = true;
			synchronized (lockobj) {
				lockobj.notifyAll();
			}
			try {
				logger.debug("调用npbi开始登记============");
				// Runs on this thread, so the caller's stack has already returned.
				regfileinfo.doRegandsavefile(con,reger,recio,null);
				logger.debug("登记结束============");
			} catch (Exception e) {
				logger.error("error",e);
			}
			finally{
				try {
					// Closes con whether or not the save succeeds; each beginBackup opens a new
					// one.
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}				
			}
		}
	}	
	
	void regtable() throws Exception {
		logger.debug("开始查询表============");
		try{
			Vector<String> tablenames = reger.listTables(con);
			logger.debug("查询出来的表的个数============"+tablenames.size());			
			for (int i = 0; i < tablenames.size(); i++) {
				if (regfileinfo.isDbtablereged(tablenames.elementAt(i)))
				{
					// Drops a name that is already registered; the i-- keeps the index on the
					// element that shifted into slot i.
					tablenames.remove(i);
					i--;
					continue;
				}
				DBTableinfo tableinfo = new DBTableinfo(tablenames.get(i));
				regfileinfo.dbtables.add(tableinfo);
				continue;				
			}
		}
		catch(Exception e){
			// Unlike the other reg methods, a listing failure here is only logged, so the
			// remaining steps still run.
			logger.error(e.getMessage());
		}
		logger.debug("处理表完成了============");
		listTableinfos();
	}	
	
	void listTableinfos(){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("tablename", "varchar", "表名");
		cols.add(col);
		dbtabledm = new DBTableModel(cols);
		dbtabledm.clearAll();
		for (DBTableinfo tableinfo : regfileinfo.dbtables) {
			// The row count read before appendRow is the index of the row being added.
			int r = dbtabledm.getRowCount();
			dbtabledm.appendRow();
			dbtabledm.setItemValue(r, "tablename", tableinfo.getTablename());
		}
		try {
			dbtabledm.sort("tablename:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	void regdbview() throws Exception {
		Vector<String> viewnames = reger.listViews(con);
		for (int i = 0; i < viewnames.size(); i++) {
			if (regfileinfo.isDbviewreged(viewnames.elementAt(i)))
			{
				viewnames.remove(i);
				i--;
			}
			else
			{
				DBViewinfo viewinfo = new DBViewinfo(viewnames.get(i));
				regfileinfo.views.add(viewinfo);
			}
		}
		listViewinfos();
	}	
	
	void listViewinfos(){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("viewname", "varchar", "视图名");
		cols.add(col);
		dbviewdm = new DBTableModel(cols);
		dbviewdm.clearAll();
		for (DBViewinfo vinfo : regfileinfo.views) {
			int r = dbviewdm.getRowCount();
			dbviewdm.appendRow();
			dbviewdm.setItemValue(r, "viewname", vinfo.getViewname());
		}
		try {
			dbviewdm.sort("viewname:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
		
	void regdbseq() throws Exception {
		Vector<DBSeqinfo> seqs = reger.listSequence(con);
		for (int i = 0; i < seqs.size(); i++) {
			DBSeqinfo seq = seqs.elementAt(i);
			// Sequences are matched by name only.
			if (!regfileinfo.isDbseqreged(seq.getSeqname())) {
				regfileinfo.seqs.add(seqs.get(i));
			}
		}	
		listSeqinfos();
	}	
	
	void listSeqinfos(){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("seqname", "varchar", "序列号名");
		cols.add(col);
		dbseqdm = new DBTableModel(cols);
		dbseqdm.clearAll();
		for (DBSeqinfo seq : regfileinfo.seqs) {
			int r = dbseqdm.getRowCount();
			dbseqdm.appendRow();
			dbseqdm.setItemValue(r, "seqname", seq.getSeqname());
		}
		try {
			dbseqdm.sort("seqname:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
		
	void regdbproc() throws Exception {
		Vector<DBProcInfo> procs = reger.listProcs(con, true);
		for (DBProcInfo proc: procs) {
			// Procedures are matched by both name and type, so one name can appear once for each
			// type.
			if (regfileinfo.isProcreged(proc.getProcname(), proc.getProctype()))
				continue;
			regfileinfo.procs.add(proc);
		}
		listProcs();
	}	
	
	void listProcs(){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("procname", "varchar", "存储过程名");
		cols.add(col);
		col = new DBColumnDisplayInfo("proctype", "varchar", "类型");
		cols.add(col);		
		dbprocdm = new DBTableModel(cols);
		dbprocdm.clearAll();
		for (DBProcInfo proc : regfileinfo.procs) {
			int r = dbprocdm.getRowCount();
			dbprocdm.appendRow();
			dbprocdm.setItemValue(r, "procname", proc.getProcname());
			dbprocdm.setItemValue(r, "proctype", proc.getProctype());
		}
		try {
			// Sorted by name, and by type within the same name.
			dbprocdm.sort("procname:asc:proctype:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
		
	void regrecord() throws Exception {
		Vector<String> tablenames = reger.listTables(con);
		for (int i = 0; i < tablenames.size(); i++) {
			if (regfileinfo.isRecordtablereg(tablenames.elementAt(i)))
			{
				tablenames.remove(i);
				i--;
			}
			else
			{
				DBTableinfo tableinfo = new DBTableinfo(tablenames.get(i));
				// Each table not yet registered for records gets a query over all of its rows and
				// columns.
				String sql = "select * from " + tablenames.get(i);
				tableinfo.setSelectsql(sql);
				regfileinfo.recordtables.add(tableinfo);
			}
		}		
	}	

}
