/*
 * Resolves display names for the accounting dimensions of generated vouchers. Each public method
 * names a table, a name column and an id column, then delegates to one private lookup. No lookup
 * is narrowed by account set.
 */
package com.callebex.tfn.gl.server.voucherhelper.gen;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 凭证生成：核算项目(部门、往来单位、职员、货品、项目、辅助核算项)的名称；id为空或找不到时为""
 */
public class GenVoucherProc {

    /** 部门或往来单位名称 */
    public static String getCompanyname(Connection con, String id) throws Exception {
        return getName(con, "pub_company", "companyname", "companyid", id);
    }

    public static String getEmployeename(Connection con, String id) throws Exception {
        return getName(con, "pub_employee", "employeename", "employeeid", id);
    }

    public static String getGoodsname(Connection con, String id) throws Exception {
        return getName(con, "pub_goods", "goodsname", "goodsid", id);
    }

    public static String getProjectname(Connection con, String id) throws Exception {
        return getName(con, "pub_project", "projectname", "projectid", id);
    }

    /** 辅助核算项名称 */
    public static String getExtname(Connection con, String id) throws Exception {
        return getName(con, "t_sys_ext", "extname", "extid", id);
    }

    private static String getName(Connection con, String table, String namecol, String idcol, String id) throws Exception {
        // A null or empty id returns "" without touching the database.
        if (id == null || id.length() == 0) return "";
        SqlSelect select = new SqlSelect(table);
        select.addSelectcolumn(namecol);
        select.where.addSubcond(new SqlWheresubcond(idcol, "=", id, 0));
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        // A missing row also yields "", so callers cannot tell an unknown id from an empty one;
        // with several matches the first row's name is used.
        return dm.getRowCount() == 0 ? "" : dm.getItemValue(0, namecol);
    }
}
