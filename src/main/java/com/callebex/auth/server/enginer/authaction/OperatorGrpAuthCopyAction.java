/*
 * Copies authorization rows for the ids in destgrpid: for each comma-separated target, its rows of
 * the requested type in one account set are replaced with copies of the rows owned by grpid.
 * Despite the parameter names, source "1" works on t_operator_auth/operatorid and "2" works on
 * nfn_group_auth/groupid. With needcheck "1", all targets are checked first, and copying happens
 * only when none of them has matching rows.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.auth.client.authmanage.authdialog.authdbmodel.GroupauthDbmodel;
import com.callebex.auth.client.authmanage.authdialog.authdbmodel.OperateauthDbmodel;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

/**
 *用户组权限复制
 */
public class OperatorGrpAuthCopyAction extends ServerAction {
    public static final String action_name="系统.用户组授权复制";
    public OperatorGrpAuthCopyAction() {
        super(action_name);
    }

    @Override
    public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename, ServerEvent svrevent) throws Exception {
        ParamCommand pc = (ParamCommand) req.commandAt(1);
        String accountsetid = pc.getValue("accountsetid");//账套ID
        String destgroupids = pc.getValue("destgrpid");//目标用户组ID，逗号分隔
        String sourceid = pc.getValue("grpid");//源用户组ID
        String source = pc.getValue("source");//1:用户 2:用户组
        String dadatype = pc.getValue("dadatype");//授权类型
        String needcheck = pc.getValue("needcheck");
        String tabledoc = "";
        String colname = "";
        if(source.equals("1")){
            tabledoc = "t_operator_auth";
            colname = "operatorid";
        }else if(source.equals("2")){
            tabledoc = "nfn_group_auth";
            colname = "groupid";
        }
        String ask = "";
        if("1".equals(needcheck)){
            // Each target that already has matching rows appends "1" to ask. With targets "3,4,5"
            // where 3 and 5 have rows, ask is "11" and nothing is copied.
            for(String id:destgroupids.split(",")){
                ask += check(con,accountsetid,id,source,dadatype,tabledoc,colname) ;
            }
        }
        if(ask.length()==0) {
            for (String id : destgroupids.split(",")) {
                doprocess(con, accountsetid, id, sourceid, source, dadatype, tabledoc, colname);
            }
        }
        // The commit runs whether or not copying ran, and the client gets "+OK" plus ask in both
        // cases; only an empty ask means the copy was done.
        con.commit();
        resp.addCommand(new StringCommand("+OK"));
        ParamCommand pcc = new ParamCommand();
        pcc.addParam("ask", ask);
        resp.addCommand(pcc);
        return 0;
    }
    protected String check(Connection con, String accountsetid, String destgroupid
            , String source, String dadatype,String tabledoc,String colname) throws Exception{
        SqlSelect select = new SqlSelect(tabledoc);
        select.column("*");
        select.where("accountsetid",accountsetid);
        select.where(colname,destgroupid);
        // "操作授权" selects every item whose name contains ".能否". Any other dadatype is a prefix
        // match, so "报表" matches names beginning with 报表.
        if(dadatype.equals("操作授权")) {
            select.where("authitemname","like","%.能否%",1);
        }else {
            select.where("authitemname","like",dadatype+"%",1);
        }
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if(dm.getRowCount()>0){
            return "1";
        }else{
            return "";
        }
    }

    /**
     * Works as delete then re-insert: the target's rows of this type in the account set are
     * removed, then the source's rows are loaded into a typed model and each row is re-owned
     * through colname. If the target id equals sourceid, the delete removes the very rows the
     * select would copy, leaving none.
     */
    protected void doprocess(Connection con, String accountsetid, String destgroupid, String sourceid
            , String source, String dadatype,String tabledoc,String colname) throws Exception{
        DBTableModel dm =null;
        SqlDelete delete = new SqlDelete();
        delete.table(tabledoc);
        delete.where(colname, destgroupid);
        delete.where("accountsetid",accountsetid);
        if(dadatype.equals("操作授权")) {
            delete.where("authitemname","like","%.能否%",1);
        }else {
            delete.where("authitemname","like",dadatype+"%",1);
        }
        SqlapiFactory.getDefault().execDelete(con,delete);

        SqlSelect select = new SqlSelect(tabledoc);
        select.column("*");
        select.where("accountsetid",accountsetid);
        select.where(colname,sourceid);
        if(dadatype.equals("操作授权")) {
            select.where("authitemname","like","%.能否%",1);
        }else {
            select.where("authitemname","like",dadatype+"%",1);
        }
        if(source.equals("1")) {
            dm = new OperateauthDbmodel();
        }else if(source.equals("2")){
            dm = new GroupauthDbmodel();
        }
        dm.bindMemds(SqlExecHelper.doSelect(con, select));
        for(int row=0;row<dm.getRowCount();row++) {
            dm.setItemValue(row, colname,destgroupid);
            // Clearing seqid and setting status 1 prepares each copied row for saveDbmodel, which
            // writes the rows to the same table they were read from.
            dm.setItemValue(row,"seqid","");
            dm.setdbStatus(row, 1);
        }
        SqlapiFactory.getDefault().saveDbmodel(con,dm,tabledoc,tabledoc);

    }

}
