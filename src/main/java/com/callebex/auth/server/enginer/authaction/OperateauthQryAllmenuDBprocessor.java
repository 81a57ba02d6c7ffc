/*
 * Looks up every operation menu row for the products listed in the request, plus a per-product
 * module list, for the "SYS:查询全部操作授权" command. The product names from the data model at request
 * index 1 become a quoted IN list that both queries share. The versiontype parameter at index 2
 * adds a checkversion filter to both queries. Menu rows and the condensed module rows go back as
 * two data commands after "+OK".
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlOrdercolumn;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWhereInsub;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

import org.apache.log4j.Category;

/***
 * 按授权产品查询全部操作菜单，并返回去重后的模块列表
 */
public class OperateauthQryAllmenuDBprocessor extends RequestProcessorAdapter {
    protected Category logger = Category.getInstance(OperateauthQryAllmenuDBprocessor.class);

    @Override
    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
        String cmd = req.getCommand();
        // Any other command makes process return -1 without adding anything to the response.
        if (!cmd.equals("SYS:查询全部操作授权")) {
            return -1;
        }
        DataCommand dc = (DataCommand) req.commandAt(1);
        ParamCommand pc = (ParamCommand)req.commandAt(2);
        String versiontype = pc.getValue("versiontype");
        DBTableModel licensedm = dc.getDbmodel();
        // This is thrown before the try block, so an empty or missing product list reaches the
        // caller as an exception rather than as an "-ERROR:" response.
        if (licensedm==null||licensedm.getRowCount()==0) {
            throw new Exception("提示：没有可用的授权产品!");
        }
        StringBuffer productnames = new StringBuffer();
	    for (int i = 0; i < licensedm.getRowCount(); i++) {
		  String productname = licensedm.getItemValue(i, "productname");
		  if (productname != null) {
			 // Single quotes are doubled so that a name can sit inside a SQL string literal; for
			 // the names A and B's the list becomes 'A','B''s'. A null name is not escaped and
			 // becomes the text 'null'.
			 productname = productname.replace("'", "''");
		  }
		  productname = "'" + productname + "'";
		  if (i > 0) {
			 productnames.append(",");
		  }
		  productnames.append(productname);
        }
        SqlWhereInsub insub = new SqlWhereInsub();
        insub.setColumnname("prodname");
        insub.setInstr(productnames.toString());
        insub.setIsSubSelect(false);
        SqlWhereInsub versioninsub = new SqlWhereInsub();
        // nvl maps a null checkversion to 0, so rows with no version count as version 0 and pass
        // both version filters.
        versioninsub.setColumnname("nvl(checkversion,0)");
        versioninsub.setIsSubSelect(false);
        SqlSelect select = new SqlSelect("t_sys_operate_menu");
        select.addSelectcolumn("*");
        select.where.addInsub(insub);
        // versiontype "0" keeps checkversion 0 or 1, "1" keeps 0 or 2, and any other value adds no
        // version filter; versiontype must not be null, or equals throws.
        if(versiontype.equals("0")){
            versioninsub.setInstr("0,1");
            select.where.addInsub(versioninsub);
        }
        else if(versiontype.equals("1")){
            versioninsub.setInstr("0,2");
            select.where.addInsub(versioninsub);
        }
        select.ordercolumns.add(new SqlOrdercolumn("ORDERNUM"));
        select.ordercolumns.add(new SqlOrdercolumn("qryauthflag"));
        SqlSelect sqlmodule = new SqlSelect("t_sys_operate_menu");
        sqlmodule.addSelectcolumn("distinct modulename");
        sqlmodule.addSelectcolumn("ORDERNUM");
        sqlmodule.addSelectcolumn("prodname");
        insub = new SqlWhereInsub();
        insub.setColumnname("prodname");
        insub.setInstr(productnames.toString());
        insub.setIsSubSelect(false);
        sqlmodule.where.addInsub(insub);
        // The same versioninsub object is added to this query too, so both queries always filter
        // versions the same way.
        if(versiontype.equals("0")){
            versioninsub.setInstr("0,1");
            sqlmodule.where.addInsub(versioninsub);
        }
        else if(versiontype.equals("1")){
            versioninsub.setInstr("0,2");
            sqlmodule.where.addInsub(versioninsub);
        }
        sqlmodule.ordercolumns.add(new SqlOrdercolumn("ORDERNUM"));
        Connection con = null;
        try {
            con = this.getConnection();
            DBTableModel menudm = this.execSelect(con, select);
            // Rows come back ordered by ORDERNUM, so one module's rows sit together only when
            // their ORDERNUM values are contiguous.
            DBTableModel moduledm = SqlExecHelper.doSelect(con,sqlmodule);
            // 相邻重复的模块名只保留一行
            DBTableModel dm = new DBTableModel(moduledm.getDisplaycolumninfos());
            String modulename = null;
            // A row is started only when the name differs from the previous non-null name, so rows
            // M1,M1,M2,M1 give M1,M2,M1. Null names are skipped without resetting modulename, and
            // ORDERNUM is left unset in the new rows.
            for(int i=0;i<moduledm.getRowCount();i++){
                String modul = moduledm.getItemValue(i,"modulename");
                String prodname = moduledm.getItemValue(i,"prodname");
                if(modul!=null){
                    if(modulename==null){
                        modulename = modul;
                        int row = dm.getRowCount();
                        dm.appendRow();
                        dm.setItemValue(row,"modulename",modulename);
                        dm.setItemValue(row,"prodname",prodname);
                    }else if(!modulename.equals(modul)){
                        modulename = modul;
                        int row = dm.getRowCount();
                        dm.appendRow();
                        dm.setItemValue(row, "modulename",modulename);
                        dm.setItemValue(row,"prodname",prodname);
                    }
                }
            }
            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(menudm);
            DataCommand moduledcmd = new DataCommand();
            moduledcmd.setDbmodel(dm);
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);
            resp.addCommand(moduledcmd);
            // The connection is committed even though only reads ran. On any failure it is rolled
            // back and the error is sent as "-ERROR:" with return code 0.
            con.commit();
            return 0;
        } catch (Exception e) {
            if (con != null) {
                con.rollback();
            }
            this.logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
            return 0;
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }
}
