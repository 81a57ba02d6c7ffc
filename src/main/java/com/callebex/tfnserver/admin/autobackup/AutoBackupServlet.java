/*
 * On startup, reads WEB-INF/backup/backupconfig.properties under the application directory and
 * schedules a repeating Timer task. Each run of the task performs a backup with a new
 * AccsetAutoBackupData. If the file is absent, or any value in it fails to parse, no timer is
 * created. HTTP requests do nothing.
 */
package com.callebex.tfnserver.admin.autobackup;

import com.callebex.npserver.server.CurrentappHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class AutoBackupServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	Category logger = Category.getInstance(AutoBackupServlet.class);
	Timer timer;
	
	public void init() throws ServletException {
		File appdir = CurrentappHelper.guessAppdir();
		File configfile = new File(appdir,"WEB-INF/backup/backupconfig.properties");
		if(!configfile.exists()){
			return;
		}
		InputStream in = null;
		String backpath = "";
		String filepex = "";
		String backtime = "";
		String period = "";
		String delday = "";
		try {
			in =new FileInputStream(configfile);
			Properties props = new Properties();
			props.load(in);
			backpath = props.getProperty("backPath");
			filepex = props.getProperty("backPex");
			backtime = props.getProperty("backTime");
			period = props.getProperty("perIod");
			delday = props.getProperty("delDay");
			// perIod is a number of days, made into milliseconds; for example, 1 gives 86,400,000.
			// The cast to long comes before the multiplications.
			long lper = ((long) Integer.valueOf(period).intValue() * 24 * 3600 * 1000);
			Date d = new Date();
			SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
			String date = sm.format(d);
			// backTime is the hour of day for today's first run; for example, "2" gives 02:00:00.
			// If that time has already passed, Timer runs the first backup at once.
			String datetime = date+" "+backtime+":00:00";
			SimpleDateFormat sdm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date bdate = sdm.parse(datetime);
			timer = new Timer();
			timer.schedule((new MyTask(backpath,filepex,delday)),bdate,lper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The timer scheduled at init stops when the application is undeployed or reloaded.
	 */
	public void destroy() {
		if(timer != null){
			timer.cancel();
		}
	}
	
	class MyTask extends TimerTask {
		String backpath = "";
		String filepex = "";
		String delday = "";
		public MyTask(String backpath,String filepex,String delday){
			this.backpath = backpath;
			this.filepex = filepex;
			this.delday = delday;
		}
		@Override
		public void run() {
			try {
				// A new instance per run means no connection or regfileinfo carries over between
				// runs.
				AccsetAutoBackupData ad = new AccsetAutoBackupData();
				ad.beginBackup(backpath,filepex, delday);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requests do no work; backups start only from the timer.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}
}
