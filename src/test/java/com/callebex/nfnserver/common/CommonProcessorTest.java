/*
 * Drives the generic save, query and delete commands against t_sys_operator_grp through the server
 * dispatch. Each test opens a session in its own account set and checks rows by that account set,
 * so rows written by other tests are not counted. Saves send a DBTableModel whose row statuses
 * decide what happens to each row. Queries combine a condition model with free where text,
 * ordering and paging parameters.
 */
package com.callebex.nfnserver.common;

import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonProcessorTest extends ServerTestSupport {
    /**
     * Each group of four values passed to select becomes one condition row of the condition model.
     */
    static String[] CONDCOLS = {"colname", "op", "value", "datatype"};

    /**
     * startrow and maxrowcount page the ordered result, and otherwheres is added to the conditions
     * from the model.
     */
    static ServerResponse select(String auth, String wheres, String asc, String desc, String start, String max, String... conds) {
        return send(auth, "通用查询", params("tablename", "t_sys_operator_grp", "maxrowcount", max, "startrow", start,
                "orderasc", asc, "orderdesc", desc, "otherwheres", wheres), data(model(CONDCOLS, conds)));
    }

    @Test
    void saveInsertsUpdatesAndDeletesByRowStatus() throws Exception {
        String auth = session("1", "1", "301");
        // Both rows leave grpid empty. Because grpid is marked as key with a sequence, the server
        // fills it and returns the keys in the ResultCommand at index 1, while the client model
        // keeps its empty value.
        DBTableModel dm = model(new String[]{"grpid", "grpcode", "grpname", "accountsetid"}, "", "g1", "一组", "301", "", "g2", "二组", "301");
        dm.getDBColumnDisplayInfo("grpid").setIspk(true);
        dm.getDBColumnDisplayInfo("grpid").setSeqname("t_sys_operator_grp_seq");
        ServerResponse resp = send(auth, "通用保存", params("tablename", "t_sys_operator_grp", "viewname", "t_sys_operator_grp"), data(dm));
        assertOk(resp);
        ResultCommand rc = (ResultCommand) resp.commandAt(1);
        String id1 = rc.getLineresult(0).getValueAt(0);
        String id2 = rc.getLineresult(1).getValueAt(0);
        assertTrue(Integer.parseInt(id2) > Integer.parseInt(id1));
        assertEquals("", dm.getItemValue(0, "grpid"));

        // The returned keys are copied into the model, so the next save updates row 0 by its key.
        // Row 1 gets status 3, and afterwards only row 0 remains, so that status removes the row.
        dm.setResultByTmppkid(rc.getLineresults());
        dm.setItemValue(0, "grpname", "改名");
        dm.setdbStatus(1, 3);
        assertOk(send(auth, "通用保存", params("tablename", "t_sys_operator_grp", "viewname", "t_sys_operator_grp"), data(dm)));
        DBTableModel rows = query("select grpid, grpname from t_sys_operator_grp where accountsetid = 301");
        assertEquals(1, rows.getRowCount());
        assertEquals(id1, rows.getItemValue(0, "grpid"));
        assertEquals("改名", rows.getItemValue(0, "GRPNAME"));
    }

    @Test
    void saveOfAnUnknownColumnRollsBackAndReportsTheError() throws Exception {
        String auth = session("1", "1", "302");
        // The second row cannot be saved, and finding no rows for 302 afterwards shows the first
        // row's insert was not kept either.
        DBTableModel dm = model(new String[]{"grpid", "accountsetid"}, "3021", "302", "3022", "x");
        assertTrue(status(send(auth, "通用保存", params("tablename", "t_sys_operator_grp", "viewname", ""), data(dm))).startsWith("-ERROR:"));
        assertEquals(0, query("select * from t_sys_operator_grp where accountsetid = 302").getRowCount());
    }

    @Test
    void selectFiltersOrdersAndPages() throws Exception {
        sql("insert into t_sys_operator_grp (grpid, grpcode, grpname, accountsetid) values (3031, 'a', 'x', 303), (3032, 'b', 'y', 303),"
                + " (3033, 'c', 'y', 303), (3034, 'd', 'y', 304)");
        String auth = session("1", "1", "303");
        // Account set 303 combined with grpname y matches 3032 and 3033, and descending grpid puts
        // 3033 first. Row 3034 belongs to 304 and is excluded.
        DBTableModel dm = dataAt(select(auth, "grpname = 'y'", "", "grpid", "0", "10", "accountsetid", "=", "303", "0"), 1);
        assertEquals(2, dm.getRowCount());
        assertEquals("3033", dm.getItemValue(0, "grpid"));
        // Ascending grpcode over a, b and c, with startrow 1 and maxrowcount 1, skips a and
        // returns only b.
        dm = dataAt(select(auth, "", "grpcode", "", "1", "1", "accountsetid", "=", "303", "0", "grpcode", "<>", "q", "1"), 1);
        assertEquals(1, dm.getRowCount());
        assertEquals("b", dm.getItemValue(0, "grpcode"));
    }

    @Test
    void deleteRemovesTheMatchingRows() throws Exception {
        sql("insert into t_sys_operator_grp (grpid, grpcode, accountsetid) values (3051, 'a', 305), (3052, 'b', 305)");
        String auth = session("1", "1", "305");
        // The delete takes its table from a tablename column of the condition model, not from a
        // parameter.
        assertOk(send(auth, "通用删除", data(model(new String[]{"colname", "op", "value", "datatype", "tablename"},
                "grpcode", "=", "a", "1", "t_sys_operator_grp"))));
        assertEquals(1, query("select * from t_sys_operator_grp where accountsetid = 305").getRowCount());
    }
}
