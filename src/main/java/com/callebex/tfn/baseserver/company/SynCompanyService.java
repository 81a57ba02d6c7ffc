/*
 * Keeps pub_company in step with customer, supplier and department records. For customers and
 * suppliers, each row of the given model supplies only an id. The current record is reread from
 * its own table, and its code, name, status, creation date and input person are copied into the
 * pub_company row with the same id. If that update changes no row, a new row is inserted.
 * Departments only have their company type set to 0.
 */
package com.callebex.tfn.baseserver.company;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 往来单位表 pub_company：部门(companytype 0)、客户(1)与供应商(2)都在其中，
 * 客户与供应商的单位行与档案同一个id(companyid = customid/supplyid)
 */
public class SynCompanyService {

    /**
     * 客户档案同步到往来单位表
     */
    public static void onSynCustom(Connection con, DBTableModel customs, TUserinfo userinfo) throws Exception {
        // Customers are company type 1 and take their code and name from customcode and
        // customname.
        onSyn(con, customs, userinfo.getAccountsetid(), "pub_customer", "customid", "customcode", "customname", "1");
    }

    /**
     * 供应商档案同步到往来单位表
     */
    public static void onSynSupply(Connection con, DBTableModel supplys, TUserinfo userinfo) throws Exception {
        // Suppliers are company type 2 and take their code and name from supplycode and
        // supplyname.
        onSyn(con, supplys, userinfo.getAccountsetid(), "pub_supplyer", "supplyid", "supplycode", "supplyname", "2");
    }

    /**
     * 部门档案已在往来单位表中，标为部门
     */
    public static void onSynCompany(Connection con, DBTableModel depts, String accountsetid) throws Exception {
        // A null model is treated as having no rows.
        for (int row = 0; depts != null && row < depts.getRowCount(); row++) {
            SqlUpdate update = new SqlUpdate();
            update.table("pub_company");
            update.columnvalue("companytype", "0", 0);
            // Only department rows that already exist for this account set are changed; missing
            // rows are not created.
            update.where.addSubcond(new SqlWheresubcond("companyid", "=", depts.getItemValue(row, "companyid"), 0));
            update.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
            SqlapiFactory.getDefault().execUpdate(con, update);
        }
    }

    /**
     * 按档案表中的当前值修改单位行，没有单位行时新增
     */
    private static void onSyn(Connection con, DBTableModel dm, String accountsetid, String tablename, String idcol,
                              String codecol, String namecol, String companytype) throws Exception {
        // A null model is treated as having no rows.
        for (int row = 0; dm != null && row < dm.getRowCount(); row++) {
            String id = dm.getItemValue(row, idcol);
            SqlSelect select = new SqlSelect(tablename);
            select.addSelectcolumn("*");
            select.where.addSubcond(new SqlWheresubcond(idcol, "=", id, 0));
            DBTableModel cur = SqlExecHelper.doSelect(con, select);
            // Ids that are no longer found in the source table are skipped, and any pub_company
            // row for them stays as it was.
            if (cur.getRowCount() == 0) continue;
            String[] cols = { "companycode", "companyname", "isleaf", "usestatus", "credate", "inputmanid", "companytype" };
            String[] values = { cur.getItemValue(0, codecol), cur.getItemValue(0, namecol), cur.getItemValue(0, "isleaf"),
                    cur.getItemValue(0, "usestatus"), cur.getItemValue(0, "credate"), cur.getItemValue(0, "inputmanid"), companytype };
            // The types run in parallel with cols: code and name bind as strings, credate as a
            // date, and the rest as numbers, with empty numbers and dates written as null.
            int[] types = { 1, 1, 0, 0, 2, 0, 0 };
            SqlUpdate update = new SqlUpdate();
            update.table("pub_company");
            for (int i = 0; i < cols.length; i++) update.columnvalue(cols[i], values[i], types[i]);
            // The update matches on the id alone, not on the account set.
            update.where.addSubcond(new SqlWheresubcond("companyid", "=", id, 0));
            // An update count of zero means no company row exists yet, so one is inserted with the
            // id and the given account set added.
            if (SqlapiFactory.getDefault().execUpdate(con, update) == 0) {
                SqlInsert insert = new SqlInsert();
                insert.table("pub_company");
                insert.columnvalue("companyid", id, 0);
                insert.columnvalue("accountsetid", accountsetid, 0);
                for (int i = 0; i < cols.length; i++) insert.columnvalue(cols[i], values[i], types[i]);
                SqlapiFactory.getDefault().execInsert(con, insert);
            }
        }
    }
}
