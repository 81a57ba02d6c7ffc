/*
 * Imports one advance-payment row of T_ACC_SUPAY, following the same two-step flow as the receipt
 * import but keyed by supayid and tied to a supplier. onBeforeCheck blocks the import when the
 * account set's business checkout check is true. onAfterCheck loads the row, requires total,
 * supplyid and busidate, and sets the shared helper field. It then has setEntryCommonData derive
 * the period, bill number, names, currency and fixed opening-record defaults before saving.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.billno.BillNoService;
import com.callebex.tfn.baseserver.tfnhelperserver.BusiCheckoutService;
import com.callebex.tfn.baseserver.tfnhelperserver.LogicmmHelper;
import com.callebex.tfn.manager.accountset.TAccyearmonthInfo;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class AdvSupayDynamic extends DynamicBaseFaced{
    Category logger = Category.getInstance(AdvSupayDynamic.class);

    /**
     * Singleton created on the first getInstance call and reused afterwards.
     */
    private static AdvSupayDynamic advsupaydynamic = null;
    
    public static AdvSupayDynamic getInstance() {
        if (advsupaydynamic == null) {
            advsupaydynamic = new AdvSupayDynamic();
        }
        return advsupaydynamic;
    }
    
    @Override
    public HashMap<String,String> onBeforeCheck(Connection con,DBTableModel datadm,TUserinfo userinfo) throws Exception {
        // A checked-out business system makes the import fail before the base class check is
        // reached.
        boolean ischeckout = BusiCheckoutService.onCheckBusiOut(con,userinfo.getAccountsetid());
        if(ischeckout) throw new Exception("业务系统已经启用，不能导入");
        return super.onBeforeCheck(con,datadm,userinfo);
    }
    
    /**
     * Created in onAfterCheck and required by setEntryCommonData; the shared instance keeps only
     * the most recent helper.
     */
    BusiDynamicHelper helper = null;

    @Override
    public void onAfterCheck(Connection con,String pkid,TUserinfo userinfo,HashMap<String,String> pair) throws Exception {
        SqlSelect se = null;
        DBTableModel dms = null;
        helper = new BusiDynamicHelper(con,userinfo.getAccountsetid());
        se = new SqlSelect();
        se.table("T_ACC_SUPAY");
        se.addSelectcolumn("*");
        se.where("supayid",pkid);
        dms = SqlExecHelper.doSelect(con,se);
        // A missing row returns without error and without saving.
        if (dms == null || dms.getRowCount() == 0) return;
        String total = dms.getItemValue(0,"total");
        if (total.equals("") && total.length() == 0) throw new Exception("金额为空，不能导入！");
        String supplyid = dms.getItemValue(0,"supplyid");
        if (supplyid.equals("") && supplyid.length() == 0) throw new Exception("供应商必填！");
        String busidate = dms.getItemValue(0,"busidate");
        if (busidate.equals("") && busidate.length() == 0) throw new Exception("业务日期必填！");
        // Row 0 is the only row touched, because the lookup is by the record's own key.
        setEntryCommonData(con,0,dms,userinfo);
        dms.getColumninfo("SUPAYID").setIspk(true);
        dms.getColumninfo("SUPAYID").setSeqname("T_ACC_SUPAY_SEQ");
        // No try block surrounds this method, so errors propagate to the caller without a rollback
        // here.
        SqlExecHelper.doSave(con,dms,"T_ACC_SUPAY","T_ACC_SUPAY");
    }
    
    private void setEntryCommonData(Connection con,int i,DBTableModel dm,TUserinfo userinfo) throws Exception{        
        dm.setItemValue(i,"accountsetid",userinfo.getAccountsetid());
        
        String busidate = dm.getItemValue(i,"busidate");
        if(busidate.length()==0) {
            throw new Exception("业务日期必填");
        }
        // Drops the time part after the first space, e.g. "2013-05-20 00:00:00" gives
        // "2013-05-20"; only the resulting 10-character date is accepted.
        busidate = busidate.substring(0,busidate.indexOf(" "));
        if(busidate.length()!=10) throw new Exception("业务日期的格式为2013-01-01");
        TAccyearmonthInfo info = LogicmmHelper.getInitAccYearMonth(con,busidate,userinfo.getAccountsetid());
        // If no period is found, accyear and accmonth are left blank and the session year and
        // month feed the bill number; bill type code "8" is used either way.
        if (info == null){
            dm.setItemValue(i,"accyear","");
            dm.setItemValue(i,"accmonth","");
            dm.setItemValue(i,"billno",BillNoService.getBillNo(con,"8",userinfo.getAccyear(),userinfo.getAccmonth(),userinfo.getAccountsetid()));
        }
        else{
            String accyear = info.getAccyear();
            String accmonth = info.getAccmonth();
            dm.setItemValue(i,"accyear",accyear);
            dm.setItemValue(i,"accmonth",accmonth);
            dm.setItemValue(i,"billno",BillNoService.getBillNo(con,"8",accyear,accmonth,userinfo.getAccountsetid()));
        }
        String supplyid = dm.getItemValue(i,"supplyid");
        dm.setItemValue(i,"supplyname",helper.getDataById(con,"pub_supplyer","supplyname", "supplyid",supplyid));
        String buyerid = dm.getItemValue(i,"buyerid");
        dm.setItemValue(i,"buyername",helper.getDataById(con,"pub_employee","employeename","employeeid",buyerid));
        String deptid = dm.getItemValue(i,"deptid");
        dm.setItemValue(i,"deptname",helper.getDataById(con,"pub_dept_v","companyname","companyid",deptid));
        String fmid = dm.getItemValue(i,"fmid");
        
        // An empty fmid takes the helper's current currency and exchange "1"; a given fmid has its
        // exchange read through the helper.
        String exchange = "";
        if(fmid.length()==0) {
        	fmid =  helper.getCurFmid();
        	exchange = "1";
        } else {
        	exchange = helper.getExchange(fmid);
        }
        dm.setItemValue(i,"fmid",fmid);
        dm.setItemValue(i,"exchange",exchange);
        dm.setItemValue(i,"CREDATE",userinfo.getOperatedate());
        dm.setItemValue(i,"inputmanid",userinfo.getOperatorid());
        // Opening-record defaults: bill type "2", blank voucher and settlement fields, status "0"
        // and initflag "1".
        dm.setItemValue(i,"BILLTYPES","2");
        dm.setItemValue(i,"VOUCHERFLAG","");
        dm.setItemValue(i,"VOUCHERNO","");
        dm.setItemValue(i,"VOUCHERID","");
        String total = dm.getItemValue(i,"total");       
        // CURTOTAL is DecimalHelper.multi applied to exchange and total with scale argument 2.
        String CURTOTAL = DecimalHelper.multi(exchange,total,2);
        dm.setItemValue(i,"CURTOTAL",CURTOTAL);
        dm.setItemValue(i,"USESTATUS","0");
        dm.setItemValue(i,"SETTLEACCID","");//核销帐户 
        dm.setItemValue(i,"FINISHFLAG","");//结清标志
        dm.setItemValue(i,"CURDTLMONEY","");
        dm.setItemValue(i,"initflag","1");
    }
}
