/*
 * Returns the account set's earliest period that has not been closed, or its start period when
 * none is open. The account set comes from the logged-in user. The result is sent back as "+OK"
 * followed by a parameter command holding accyear and accmonth.
 */
package com.callebex.tfnserver.action;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.tfnserver.common.AccountsetCheckService;
import com.callebex.tfnserver.common.PeriodService;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * <p>Title: 返回服务器最小的未结帐期间</p>
 * <p>Description: 得到账套中最小的未结帐期间，没有则返回账套启用期间。</p>
 */

public class SysMiniPeriodAction extends ServerAction
{
  Category logger = Category.getInstance(SysMiniPeriodAction.class);

  private static final String action_name = "系统.查询最小未结账期间";


  public SysMiniPeriodAction() {
    super(action_name);
  }

  public int process(Connection con, TUserinfo userinfo, ClientRequest req,
                     ServerResponse resp, String tablename,ServerEvent svrevent) throws Exception
  {
      // This call is made before the try block, so a failure here propagates and does not produce
      // a rollback or an error reply.
      String accountsetid=userinfo.getAccountsetid();
     try{
      String accyear="";
      String accmonth="";
      DBTableModel dm=PeriodService.getMinuncheckout(con,accountsetid);
      // A null or empty result means every period is closed or none exists, so the start year and
      // month from the account set setup are used instead.
      if(dm==null || dm.getRowCount()==0){//则返回账套启用期间
         DBTableModel setdm=AccountsetCheckService.getStartDbmodel(con,accountsetid);
         accyear=setdm.getItemValue(0,"startyear");
         accmonth=setdm.getItemValue(0,"startmonth");
      }else{  //否则返回最小未结帐期间
         accyear=dm.getItemValue(0,"accyear");
         accmonth=dm.getItemValue(0,"accmonth");
     }
     //传回值
     ParamCommand pc=new ParamCommand();
     pc.addParam("accyear",accyear);
     pc.addParam("accmonth",accmonth);
     con.commit();
     resp.addCommand(new StringCommand("+OK"));
     resp.addCommand(pc);
     return 0;
   }catch(Exception e){
     con.rollback();
     logger.error(e);
     resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
     return -1;
   }
  }



}
