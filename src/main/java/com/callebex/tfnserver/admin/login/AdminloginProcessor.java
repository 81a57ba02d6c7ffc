/*
 * Logs in an account-group administrator by finding the operator row whose operatorcode matches
 * and whose ISACCGRPADMIN is 1. The supplied password is then compared with AdminpasswordManager's
 * password for that row's accgrpid. On a match, a TUserinfo is registered with TUserManager under
 * a generated auth string, and that string is returned with the operator's details.
 */
package com.callebex.tfnserver.admin.login;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.TUserManager;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpserver.transcation.ServertranManager;

import java.sql.Connection;

import org.apache.log4j.Category;

public class AdminloginProcessor extends RequestProcessorAdapter{

   Category logger = Category.getInstance(AdminloginProcessor.class);
   static String COMMAND="系统管理员登陆";
   /**
    * Expects a ParamCommand at index 1 carrying "password" and "adminemp". Login failures are
    * reported as "-ERROR" replies with return value 0; only a foreign command returns -1.
    */
   public int process(TUserinfo userinfo, ClientRequest req, ServerResponse rep) throws Exception {
      if(!COMMAND.equals(req.getCommand())){
         return -1;
      }
      loadserveraction();
      ParamCommand pc=(ParamCommand)req.commandAt(1);
      String password=pc.getValue("password");
      String adminemp=pc.getValue("adminemp");
      Connection con = null;
      String accgrpid="";
      DBTableModel dm=null;
      try {
        con = getConnection();
        SqlSelect sc=new SqlSelect();
        sc.table("t_sys_operator");
        sc.addSelectcolumn("*");
        sc.where.addSubcond(new SqlWheresubcond("operatorcode","=",adminemp,1));
        // nvl maps a null ISACCGRPADMIN to 0, so operators without the flag are excluded.
        sc.where.addSubcond(new SqlWheresubcond("nvl(ISACCGRPADMIN,0)","=","1",0));
        dm=SqlExecHelper.doSelect(con,sc);
        if(dm==null||dm.getRowCount()==0){
            rep.addCommand(new StringCommand("-ERROR:用户不存在或非帐套组管理员!"));
            return 0;
        }
        accgrpid=dm.getItemValue(0,"accgrpid");
   } catch (Exception e) {
        rep.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
        return 0;
   }finally{
        // The connection is closed on every path, including the early returns above.
        if(con!=null) con.close();
   }
   String adminpassword=AdminpasswordManager.getAdminpassword(accgrpid);
   // A null stored password is treated as "", so it matches an empty supplied password.
   if(adminpassword==null) adminpassword="";
     if(!adminpassword.equals(password)) {
        rep.addCommand(new StringCommand("-ERROR:admin密码错误"));
        return 0;
   }
   // The session user gets id "-1", and the reply below reports userid and username as "admin"
   // whatever operator logged in.
   TUserinfo logonuser=new TUserinfo("-1",dm.getItemValue(0,"operatorname"));
   logonuser.setAccgrpid(accgrpid);
   logonuser.setOperatorcode(dm.getItemValue(0,"operatorcode"));
   String authstring = TUserManager.genAuthstring(logonuser);
   logonuser.setAuthstring(authstring);
   // The "localip" context value is recorded with the login.
   String ip = req.getContextvalue("localip");
   TUserManager.putLoginok(authstring, logonuser, ip);
   rep.addCommand(new StringCommand("+OK"));
   ParamCommand pcmd=new ParamCommand();
   pcmd.addParam("userid","admin");
   pcmd.addParam("username","admin");
   pcmd.addParam("authstring",logonuser.getAuthstring());
   pcmd.addParam("accgrpid",accgrpid);
   pcmd.addParam("operatorcode",dm.getItemValue(0,"operatorcode"));
   pcmd.addParam("operatorname",dm.getItemValue(0,"operatorname"));
   rep.addCommand(pcmd);
   return 0;
}

   private void loadserveraction()
   {
      new ServertranManager(); 
   }

}
