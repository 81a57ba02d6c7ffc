/*
 * Handles "SYS:帐套自动备份", with the subcommand as a string at request index 1. "SAVE" writes the
 * backup settings from row 0 of the client model to WEB-INF/backup/backupconfig.properties under
 * the app directory, then starts a backup at once. "SERVER" reads that file, falling back to
 * built-in defaults when it is absent, and returns the values in the client's model. Both branches
 * share the property keys, so renaming one breaks the other.
 */
package com.callebex.tfnserver.admin.autobackup;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.smartserver.processor.SmartBaseProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import org.apache.log4j.Category;

public class AccsetAutoBackUpProcessor extends SmartBaseProcessor {

	protected String getSmartCommand() {
		return "SYS:帐套自动备份";
	}

	protected void onProcess(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		StringCommand sc = (StringCommand)req.commandAt(1);
		String cmd = sc.getString();
		if (cmd.equals("SAVE")){
			DataCommand dc = (DataCommand)req.commandAt(2);
			DBTableModel dm = dc.getDbmodel();
			//通过配置文件 记录手动设置备份参数
			File appdir = CurrentappHelper.guessAppdir();
			File configfile = new File(appdir,"WEB-INF/backup/backupconfig.properties");
			// Creates WEB-INF/backup if missing so the output stream can create the file.
			configfile.getParentFile().mkdirs();
			FileOutputStream fout = null;
			try {
				// Opening the stream truncates any earlier config.
				fout = new FileOutputStream(configfile);
				Properties prop = new Properties();
				// Model columns map to keys as backpath→backPath, filename→backPex, time→backTime,
				// days→perIod, beforedays→delDay; the SERVER branch maps them back.
				prop.put("backPath", dm.getItemValue(0, "backpath"));//备份路径
				prop.put("backPex", dm.getItemValue(0, "filename"));// 备份文件前缀
				prop.put("backTime", dm.getItemValue(0, "time"));//备份时间
				prop.put("perIod", dm.getItemValue(0, "days"));//备份周期
				prop.put("delDay", dm.getItemValue(0, "beforedays"));//保留最早的文件几期备份
				prop.store(fout, "autobackup config");//写入配置文件
				AccsetAutoBackupData data = new AccsetAutoBackupData();
				// The immediate backup uses only path, prefix and retention; time and period are
				// only stored.
				data.beginBackup(dm.getItemValue(0, "backpath")
						, dm.getItemValue(0, "filename")
						, dm.getItemValue(0, "beforedays"));//手动备份
				// Exceptions are logged and not rethrown, so on failure the response carries no
				// "+OK".
				resp.addCommand(new StringCommand("+OK"));
			}catch(Exception e) {
	            Category.getInstance(DBConnectPoolFactory.class).error("error", e);
			}finally {
				if (fout != null) try {fout.close();}catch(IOException e){}
			}
		}
		else if (cmd.equals("SERVER")){
			DataCommand dc = (DataCommand)req.commandAt(2);
			DBTableModel dm = dc.getDbmodel();
			InputStream in = null;
			//预定义
			File file = this.getWebinfoBackupdir();
			// Defaults when no config exists: the app's WEB-INF/backup, prefix SMART, time 1,
			// period 7, keep 7.
			String backpath = file.getCanonicalPath();  //备份路径
			String filepex = "SMART";  //备份文件前缀
			String backtime = "1";  //备份时间
			String period = "7";  //备份周期
			String delday = "7"; //保留最早的文件几期备份
			File appdir = CurrentappHelper.guessAppdir(); //寻找smartserver 查找应用目录
			File configfile = new File(appdir,"WEB-INF/backup/backupconfig.properties");
			if (configfile.exists()) {
				in = new FileInputStream(configfile);
				Properties props = new Properties();
				try {
					props.load(in);   //读入配置文件
				} finally {
					in.close();
				}
				// Each value read from the file replaces its default; Properties.getProperty
				// yields null for a missing key.
				backpath = props.getProperty("backPath"); //配置文件中的 备份路径
				filepex = props.getProperty("backPex"); //配置文件中的 备份文件前缀
				backtime = props.getProperty("backTime");
				period = props.getProperty("perIod");
				delday = props.getProperty("delDay");
			}
			// Values are written to row 0, so the client model is expected to arrive empty.
			dm.appendRow();
			dm.setItemValue(0, "backpath", backpath);
			dm.setItemValue(0, "filename", filepex);
			dm.setItemValue(0, "days", period);
			dm.setItemValue(0, "time", backtime);
			dm.setItemValue(0, "beforedays", delday);
			// delbefore is set whenever a retention value exists, for example the default "7".
			if (delday.length()>0){
				dm.setItemValue(0, "delbefore", "1");
			}
			dc.setDbmodel(dm);
			resp.addCommand(new StringCommand("+OK"));
			// The reply is "+OK" followed by the filled DataCommand.
			resp.addCommand(dc);
		}
	}
	
	/**
	 * The default backup directory, which is also the folder holding the config file.
	 */
	public File getWebinfoBackupdir() {
		return new File(CurrentappHelper.guessAppdir(),"WEB-INF/backup");
	}

}
