/*
 * Checks the command that copies a database table's definition into the data dictionary. One call
 * records the table and its three columns, mapping types to NUMBER and VARCHAR2. A repeat call for
 * the same table, or a table name that does not exist, is refused with an error status line.
 */
package com.callebex.dbmanager.server.smart;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CopyRecordInfoDbprocessTest extends ServerTestSupport {

    @Test
    void copiesTheTableAndItsColumnsIntoTheDictionaryOnce() throws Exception {
        sql("create table T_DM6_K (KID numeric(10) not null, KNAME varchar(20), KAMT numeric(12, 2))");
        String auth = session("1", "1", "6700");
        assertOk(send(auth, "DBM:复制表或视图记录", data(model(new String[]{"tablename"}, "T_DM6_K"))));
        assertEquals(1, query("select seqid from sys_table_cn where tablename = 'T_DM6_K'").getRowCount());
        DBTableModel cols = query("select colname, data_type, data_size, data_scale from sys_column_cn where tablename = 'T_DM6_K' order by seqid");
        assertEquals(3, cols.getRowCount());
        // Columns come back in seqid order, so index 2 is the third declared column; the varchar
        // column has no scale, which leaves the last field empty.
        assertEquals("KAMT,NUMBER,12,2", String.join(",", cols.getRecordThunk(2)));
        assertEquals("KNAME,VARCHAR2,20,", String.join(",", cols.getRecordThunk(1)));
        assertEquals("-Error:数据字典中表已经存在，不能生成记录！", status(send(auth, "DBM:复制表或视图记录", data(model(new String[]{"tablename"}, "T_DM6_K")))));
        assertEquals("-Error:系统表中没有找到相关信息", status(send(auth, "DBM:复制表或视图记录", data(model(new String[]{"tablename"}, "T_DM6_NONE")))));
    }
}
