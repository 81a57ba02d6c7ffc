/*
 * Answers two admin commands about the server's default connection pool: the list command reads
 * the pool's driver class and JDBC URL, splits the URL back into type, host, port and database
 * name, and returns them with the pool limits as a one-row table. The save command rebuilds driver
 * class and URL from a submitted row, opens a trial connection, and only if it succeeds writes the
 * pool properties and reloads the pool factory. The URL parsers assume exactly the URL shapes that
 * the save path builds, so a URL written by save can be listed again.
 */
package com.callebex.tfnserver.admin.configdb;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPool;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.tfn.admin.configdb.DBConnModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class ConfigdbProcessor extends RequestProcessorAdapter{
	Category logger = Category.getInstance(ConfigdbProcessor.class);
    static String COMMAND = "系统管理设置数据库连接";
    static String COMMAND_LIST="系统管理查询数据库连接";
    /**
     * Dispatch is an exact match on the request's command string; 0 means handled, -1 means this
     * processor did not recognise the command.
     */
    public int process(TUserinfo userinfo,ClientRequest req, ServerResponse resp)
            throws Exception{
        if (COMMAND.equals(req.getCommand())) {
            this.dosave(req,resp);
            return 0;
        }else if(COMMAND_LIST.equals(req.getCommand())){
        	this.dolist(req, resp);
        	return 0;
        }
        return -1;//无法处理命令   
    }  
   /**
    * Any exception here, including a StringIndexOutOfBoundsException from a URL that does not
    * match the expected shape, is logged and answered with a single "-ERROR" instead of "+OK" plus
    * the data.
    */
   private void dolist(ClientRequest req,ServerResponse resp){
	   try {
		   DBConnectPool pool= DBConnectPoolFactory.getInstance().getDefaultpool();
		   DBConnModel dm=new DBConnModel();
		   dm.appendRow();
       String driverClassName = pool.getDriverclassname();
		   String dbtype="";
		   // Any driver class containing "oracle." counts as oracle and everything else as
		   // sqlserver, so "oracle.jdbc.driver.OracleDriver" maps to oracle.
		   if(driverClassName.indexOf("oracle.")>=0)
		   {
			   dbtype="oracle";
		   }else{
			   dbtype="sqlserver";
		   }
		   dm.setItemValue(0, "dbtype", dbtype);
       String url=pool.getUrl();
		   String ip=getIp(url,dbtype);
		   dm.setItemValue(0, "ip",ip);
		   String port=getPort(url,dbtype);
		   dm.setItemValue(0, "port", port);
		   String sid=getSid(url,dbtype);
		   dm.setItemValue(0, "sid", sid);
		   String username=pool.getUsername();
		   dm.setItemValue(0, "username", username);
		   String userpassword=pool.getPassword();
		   dm.setItemValue(0, "userpassword", userpassword);
		   String maxActive=pool.getMaxActive();
		   dm.setItemValue(0, "maxActive", maxActive);
		   String maxIdle=pool.getMaxIdle();
		   dm.setItemValue(0, "maxIdle", maxIdle);
		   String maxWait=pool.getMaxWait();
		   dm.setItemValue(0, "maxWait", maxWait);
      resp.addCommand(new StringCommand("+OK"));
      DataCommand dcmd=new DataCommand();
      dcmd.setDbmodel(dm);
      resp.addCommand(dcmd);
   } catch (Exception e) {
    logger.error("error",e);
    resp.addCommand(new StringCommand("-ERROR"));
   }
	   
   }
   // oracle: jdbc:oracle:thin:@ip:port:sid; sqlserver: ...;DatabaseName=sid;...
   private static String getSid(String url, String dbtype) {
      if(dbtype.equals("oracle"))
      {
         int p=url.lastIndexOf(':');
         return url.substring(p+1,url.length());
      }
      return getString(url,"DatabaseName=",';');
   }
   private static String getPort(String url, String dbtype) {
      if(dbtype.equals("oracle"))
      {
         int p=url.lastIndexOf(':');
         url=url.substring(0,p);
         p=url.lastIndexOf(':');
         return url.substring(p+1,url.length());
      }else{
         // strip the two trailing ";key=value" parts, leaving jdbc:sqlserver://ip:port
         int p=url.lastIndexOf(';');
         url=url.substring(0,p);
         p=url.lastIndexOf(';');
         url=url.substring(0,p);
         p=url.lastIndexOf(':');
         return url.substring(p+1,url.length());
      }
   }
   private static String getIp(String url, String dbtype) {
      if(dbtype.equals("oracle"))
      {
         int p=url.lastIndexOf(':');
         url=url.substring(0,p);
         p=url.lastIndexOf(':');
         url=url.substring(0,p);
         p=url.lastIndexOf('@');
         return url.substring(p+1,url.length());
      }else
      { 
         url=url.substring("jdbc:sqlserver://".length());
         int p=url.indexOf(":");
         return url.substring(0,p);
      }
   }
   // text following "after" up to the next "end" char (or the end of str)
   private static String getString(String str, String after, char end) {
      int p=str.indexOf(after);
      if(p<0)return "";
      int start=p+after.length();
      StringBuffer sb=new StringBuffer();
      char [] cs=str.toCharArray();
      while(start<cs.length && end!=cs[start]){
         sb.append(cs[start]);
         start++;
      }
      return sb.toString();
   }
   /**
    * Reads row 0 of the table carried in the request's second command (index 1). maxWait and the
    * pool name are fixed values. Any dbtype other than "sqlserver" gets the oracle driver and URL
    * form. A null dbtype throws NullPointerException, because this method has no try block.
    */
   private void dosave(ClientRequest req,ServerResponse resp){
	 DataCommand dc=(DataCommand)req.commandAt(1);
	 DBTableModel dm=dc.getDbmodel();
   String ip=dm.getItemValue(0,"ip");
   String sid=dm.getItemValue(0,"sid");
   String username=dm.getItemValue(0,"username");
   String password=dm.getItemValue(0,"userpassword");
   String dbtype=dm.getItemValue(0,"dbtype");
   String port=dm.getItemValue(0,"port");
   String maxActive=dm.getItemValue(0,"maxActive");
   String maxIdle=dm.getItemValue(0,"maxIdle");
   String maxWait="10000";
   String name="主连接";
   String driverClassName="oracle.jdbc.driver.OracleDriver";
   if(dbtype.equals("sqlserver")){
      driverClassName="com.microsoft.sqlserver.jdbc.SQLServerDriver";
   }
   String url="";
   if(dbtype.equals("sqlserver")){
      url="jdbc:sqlserver://"+ip+":"+port+";DatabaseName="+sid+";SelectMethod=cursor";
   }else{
      url="jdbc:oracle:thin:@"+ip+":"+port+":"+sid;
   }
   if(createtestConnection(driverClassName,url,username,password)){
      DbcpDbmodel dbcpdm=new DbcpDbmodel();
      dbcpdm.appendRow();
      dbcpdm.setItemValue(0,"name",name);
      dbcpdm.setItemValue(0,"username",username);
      dbcpdm.setItemValue(0,"password",password);
      dbcpdm.setItemValue(0,"driverClassName",driverClassName);
      dbcpdm.setItemValue(0,"url",url);
      dbcpdm.setItemValue(0,"maxActive",maxActive);
      dbcpdm.setItemValue(0,"maxIdle",maxIdle);
      dbcpdm.setItemValue(0,"maxWait",maxWait);
      DBConnectPoolFactory.savePropfile(dbcpdm,0);
      DBConnectPoolFactory.getInstance().reload();
      resp.addCommand(new StringCommand("+OK"));
   }else{
	   resp.addCommand(new StringCommand("-ERROR:连接设置不正确，无法连接数据库"));
   }
   }
   /**
    * Returns false on any failure to load the driver or open the connection, e.g. bad credentials.
    * The finally block still runs before that return, with con still null. An error on close is
    * only printed, and the result stays true.
    */
   public static boolean createtestConnection(String driverClassName ,String url,String username,String password)
   {
	   Connection con =null;
	   try {
		Class.forName(driverClassName ) ;
		con = DriverManager.getConnection(url,username,password);
	} catch (Exception e) {
		return false;
	}finally{
	if(con!=null)
	{
		try {
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	}
	   return true;
   }
   public static void main(String[] args)
   {
	 String ip="127.0.0.1";
	 String port="1521";
	 String sid="orcl";
	 String url="jdbc:oracle:thin:@"+ip+":"+port+":"+sid;
	 String dbtype="oracle";
	 System.out.println(ConfigdbProcessor.getIp(url, dbtype));
	 System.out.println(ConfigdbProcessor.getPort(url, dbtype));
	 System.out.println(ConfigdbProcessor.getSid(url, dbtype));
	 ip="127.0.0.1";
	 port="1433";
	 sid="test";
	 url="jdbc:sqlserver://"+ip+":"+port+";DatabaseName="+sid+";SelectMethod=cursor";
	 System.out.println("------------------");
	 dbtype="sqlserver";
	 System.out.println(ConfigdbProcessor.getIp(url, dbtype));
	 System.out.println(ConfigdbProcessor.getPort(url, dbtype));
	 System.out.println(ConfigdbProcessor.getSid(url, dbtype));
   }
}
