/*
 * Answers a client's request for the list of jar files it should download. Core client jars come
 * first, tagged "tfn", then each product's module jars, tagged with the product name. Each row
 * carries the MD5 digest of the file in the server's library directory. Digests are cached in a
 * map owned by this processor instance, and every access to it locks on the map.
 */
package com.callebex.auth.server.enginer;

import com.callebex.auth.client.enginer.Products;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.CurrentappHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 列出客户端需要的核心jar文件和模块jar文件
 * 会输出: 以下字段的表格:
 *    filename , md5 , modulename
 */
public class ListmodulejarsDbprocessor extends RequestProcessorAdapter{
	static String COMMAND = "平台:下载模块插件jar文件清单";
	
	/**
	 * Keyed by jar file name. Entries are never removed, so each file's digest is computed once
	 * for the life of this processor, even if the file later changes on disk.
	 */
	HashMap<String,String> jarfilemd5map = new HashMap<String,String>();
	@Override
	public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		
		String version = "3.0.00.jar";
		Jarfiledbmodel listdm = new Jarfiledbmodel();
		//添加核心包
		String[] corejars = Products.coreclientjars;
		for(int j=0;j<corejars.length;j++){
			String filename = corejars[j];
			int r = listdm.getRowCount();
			listdm.appendRow();
			
			listdm.setItemValue(r, "filename", filename);
			String md5 = "";
			// The lock covers only the lookup and the store. Two requests may compute the same
			// digest at once; both then store the same value.
			synchronized(jarfilemd5map){
				md5 = jarfilemd5map.get( filename);
			}
			
			if(md5==null || md5.length()==0){
				md5 = this.calcMd5( filename);
				synchronized(jarfilemd5map){
					jarfilemd5map.put( filename, md5);
				}
			}
			listdm.setItemValue(r, "md5", md5);
			listdm.setItemValue(r, "modulename", "tfn");
		}
		//添加模块包
		HashMap <String,String[]> prmap=Products.getInstance().modjar;
		for(Map.Entry<String,String[]> entry:prmap.entrySet()){
			String productid=entry.getKey();
			String[] jarnames=entry.getValue();
			if(jarnames!=null&&jarnames.length!=0){
				for(int j=0;j<jarnames.length;j++){
					String  jarname=jarnames[j];
					// Module jars are named as jar name, "-", then the fixed version suffix, e.g.
					// "abc" becomes "abc-3.0.00.jar".
					String fn=jarname+"-"+version;
					String md5 = "";
						synchronized(jarfilemd5map){
							md5 = jarfilemd5map.get( fn);
						}
						
						if(md5==null || md5.length()==0){
							md5 = this.calcMd5( fn);
							synchronized(jarfilemd5map){
								jarfilemd5map.put( fn, md5);
							}
						}
					int r = listdm.getRowCount();
					listdm.appendRow();
					listdm.setItemValue(r, "filename", fn);
					listdm.setItemValue(r, "md5", md5);
					listdm.setItemValue(r, "modulename", Products.getInstance().getProductName(productid));
				}
			}
		}
		
		resp.addCommand(new StringCommand("+OK"));
		DataCommand dcmd = new DataCommand();
		resp.addCommand(dcmd);
		dcmd.setDbmodel(listdm);
		
		return 0;
	}

	private String calcMd5(String fn) throws Exception {
		File f = new File(CurrentappHelper.getLibrarydir(), fn);
		if(! f.exists()){
			// This exception propagates out of process, so one missing jar fails the whole listing
			// rather than leaving a row without a digest.
			throw new Exception( "找不到文件" + f.getPath());
		}
		return MD5Helper.MD5( f);
	}

	static class Jarfiledbmodel extends DBTableModel {
		Jarfiledbmodel() {
			super(createCols());
		}
		static Vector<DBColumnDisplayInfo> createCols(){
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			DBColumnDisplayInfo col = new DBColumnDisplayInfo("filename","varchar");
			cols.add(col);
			col = new DBColumnDisplayInfo("md5","varchar");
			cols.add(col);
			col = new DBColumnDisplayInfo("modulename","varchar");
			cols.add(col);
			return cols;
		}
	}
}
