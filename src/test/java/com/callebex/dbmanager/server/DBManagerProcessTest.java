/*
 * Drives the database-manager commands end to end. Each test builds DBTableModel payloads and
 * sends them under one shared session. It then reads the Oracle-style catalogue views and the
 * sys_table_cn, sys_column_cn, sys_pk and sys_index dictionary tables with plain SQL, to check
 * that the schema and the dictionary changed together. SqlServerTest reuses the static field
 * arrays and the save, column and remove helpers, so their shape is relied on by both classes.
 * Several tests chain steps: save a table, query its columns back, edit that returned model, and
 * save it again to alter the table.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DBManagerProcessTest extends ServerTestSupport {
    /**
     * Field names of the five dictionary payloads. Every literal row handed to model(TABLE, ...)
     * and the like gives one value per name in this order, so reordering an array shifts the
     * meaning of every literal row in both test classes.
     */
    static final String[] TABLE = {"seqid", "tablename", "kinds"};
    static final String[] COLUMN = {"seqid", "tablename", "colname", "data_type", "data_length", "data_scale", "nullable", "memo", "sequence", "column_id"};
    static final String[] PK = {"seqid", "tablename", "pkname", "cols"};
    static final String[] INDEX = {"seqid", "tablename", "indexname", "cols", "isunique"};
    static final String[] FK = {"seqid", "tablename", "foreignkeyname", "col", "reftable", "refcol"};

    /**
     * Every send in this class uses this session, and so do save and remove. SqlServerTest imports
     * those two helpers, so its saves and removals also run under this session rather than its
     * own.
     */
    static String auth = session("1", "1", "6000");

    /** The model as the client sends it: seqid is the key, filled from the table's sequence. */
    static DataCommand keyed(DBTableModel dm, String seqname) {
        // A null model passes through as null, so save can leave a dictionary part empty, as the
        // alter calls do for the key and index parts.
        if (dm == null) return null;
        // Every literal row leaves seqid blank, so each dictionary part is sent with seqid marked
        // as its key and a sequence named for it, from which the server fills the blank.
        dm.getDBColumnDisplayInfo("seqid").setIspk(true);
        dm.getDBColumnDisplayInfo("seqid").setSeqname(seqname);
        return data(dm);
    }

    static ServerResponse save(String tablename, DBTableModel table, DBTableModel cols, DBTableModel pk, DBTableModel index, DBTableModel fk) {
        // Position matters: table, columns, primary keys, indexes, foreign keys, then the bare
        // table name as a StringCommand. Sequences are paired by position, so swapping two models
        // would also swap their sequences.
        return send(auth, "dbmanager-保存表", keyed(table, "sys_table_cn_seq"), keyed(cols, "sys_column_cn_seq"), keyed(pk, "sys_pk_seq"),
                keyed(index, "sys_index_seq"), keyed(fk, "sys_foreignkey_seq"), new StringCommand(tablename));
    }

    static String column(String sql) throws Exception {
        // Joins the first field of every row with bare commas. An empty result gives "", and rows
        // ID and NAME give "ID,NAME". The expected strings below use this format, and their order
        // comes only from the SQL's order by.
        DBTableModel dm = query(sql);
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < dm.getRowCount(); row++) sb.append(row > 0 ? "," : "").append(dm.getItemValue(row, 0));
        return sb.toString();
    }

    static String remove(String tablename, String other, String table) {
        // With other and table both empty the whole table is dropped. Otherwise other names a
        // column, key or index when table is sys_column_cn, sys_pk or sys_index. The status text
        // is returned so refusals can be compared exactly.
        return status(send(auth, "dbmanager-删除列", params("tablename", tablename), params("other", other), params("table", table)));
    }

    @Test
    void saveTableCreatesThenAltersTheTableAndTheDictionary() throws Exception {
        // T_DM6_A must be saved before T_DM6_B because B's foreign key references A's ID. ID has
        // an empty nullable cell while the other columns carry "1".
        assertOk(save("T_DM6_A", model(TABLE, "", "T_DM6_A", "1"),
                model(COLUMN, "", "T_DM6_A", "ID", "number", "10", "0", "", "编号", "T_DM6_A_SEQ", "",
                        "", "T_DM6_A", "NAME", "varchar2", "20", "", "1", "", "", "",
                        "", "T_DM6_A", "CODE", "varchar2", "10", "", "1", "", "", "",
                        "", "T_DM6_A", "FLAG", "number", "1", "0", "1", "", "", ""),
                model(PK, "", "T_DM6_A", "PK_DM6_A", "ID"), model(INDEX, "", "T_DM6_A", "IX_DM6_A", "NAME", "0"), model(FK)));
        assertOk(save("T_DM6_B", model(TABLE, "", "T_DM6_B", "1"),
                model(COLUMN, "", "T_DM6_B", "BID", "number", "10", "0", "", "", "", "", "", "T_DM6_B", "AID", "number", "10", "0", "1", "", "", ""),
                model(PK, "", "T_DM6_B", "PK_DM6_B", "BID"), model(INDEX), model(FK, "", "T_DM6_B", "FK_DM6_B", "AID", "T_DM6_A", "ID")));
        // P and R are the one-letter codes for primary and foreign keys. Ordering by the joined
        // text makes the expected list alphabetical.
        assertEquals("FK_DM6_B:R,PK_DM6_A:P,PK_DM6_B:P", column("select constraint_name || ':' || constraint_type from user_constraints"
                + " where table_name in ('T_DM6_A', 'T_DM6_B') and constraint_type in ('P', 'R') order by 1"));
        assertEquals("IX_DM6_A", column("select index_name from user_ind_columns where column_name = 'NAME' and table_name = 'T_DM6_A'"));
        // The sequence cell on ID's row is T_DM6_A_SEQ, and the save creates a sequence of that
        // name. It is the only sequence matching the prefix.
        assertEquals("T_DM6_A_SEQ", column("select sequence_name from user_sequences where sequence_name like 'T_DM6%'"));

        // The reply's data slots as read here: 1 holds the columns, 2 the primary keys and 3 the
        // indexes.
        ServerResponse resp = send(auth, "dbmanager-查询列", params("tablename", "T_DM6_A"));
        assertEquals("PK_DM6_A", dataAt(resp, 2).getItemValue(0, "pkname"));
        assertEquals("IX_DM6_A", dataAt(resp, 3).getItemValue(0, "indexname"));
        DBTableModel cols = dataAt(resp, 1);
        // column_id follows the order the rows were sent, 1 to 4. The rename check below relies on
        // this order.
        assertEquals("1,2,3,4", column("select column_id from sys_column_cn where tablename = 'T_DM6_A' order by column_id"));
        // Alters the model returned by the query: NAME widens to 40, CODE becomes CODE2, FLAG's
        // nullable cell is cleared, and a fifth row is appended.
        cols.setItemValue(cols.searchColumnvalue("colname", "NAME"), "data_length", "40");
        cols.setItemValue(cols.searchColumnvalue("colname", "CODE"), "colname", "CODE2");
        cols.setItemValue(cols.searchColumnvalue("colname", "FLAG"), "nullable", "");
        cols.appendRow();
        // Index 4 is the appended row, after the four saved columns; the values follow COLUMN's
        // order.
        for (int c = 0; c < COLUMN.length; c++) cols.setItemValue(4, COLUMN[c], new String[]{"", "T_DM6_A", "MEMO2", "varchar2", "30", "", "1", "", "", ""}[c]);
        // The alter sends an empty TABLE model and null key and index slots, so only the edited
        // column model carries changes.
        assertOk(save("T_DM6_A", model(TABLE), cols, null, null, model(FK)));
        // ID is numeric, so its character length is null. CODE2 keeps length 10 and third
        // position, so the rename happened in place. FLAG reads NO after its nullable cell was
        // cleared.
        assertEquals("ID:null:NO,NAME:40:YES,CODE2:10:YES,FLAG:null:NO,MEMO2:30:YES", column("select column_name || ':' ||"
                + " coalesce(cast(character_maximum_length as varchar), 'null') || ':' || is_nullable from information_schema.columns"
                + " where table_name = 'T_DM6_A' order by ordinal_position"));
        // The dictionary keeps the same order and the new names, with MEMO2 last.
        assertEquals("ID,NAME,CODE2,FLAG,MEMO2", column("select colname from sys_column_cn where tablename = 'T_DM6_A' order by column_id"));
    }

    @Test
    void aDateColumnIsAddedToAnExistingTable() throws Exception {
        // A one-column table that the next steps extend.
        assertOk(save("T_DM6_E", model(TABLE, "", "T_DM6_E", "1"), model(COLUMN, "", "T_DM6_E", "ID", "number", "10", "0", "", "", "", ""),
                model(PK), model(INDEX), model(FK)));
        DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "T_DM6_E")), 1);
        cols.appendRow();
        // Row 1 is the appended row after ID; a date column is sent with empty length and scale.
        for (int c = 0; c < COLUMN.length; c++) cols.setItemValue(1, COLUMN[c], new String[]{"", "T_DM6_E", "ENDDATE", "date", "", "", "1", "", "", ""}[c]);
        assertOk(save("T_DM6_E", model(TABLE), cols, null, null, model(FK)));
        // The catalogue reports the Oracle-style type names NUMBER and DATE.
        assertEquals("ID:NUMBER,ENDDATE:DATE", column("select column_name || ':' || data_type from user_tab_cols where table_name = 'T_DM6_E' order by column_id"));
    }

    @Test
    void aTableNamedInLowerCaseIsAlteredAndDropped() throws Exception {
        // The table name is lower case in every request.
        assertOk(save("t_i28o_l", model(TABLE, "", "t_i28o_l", "1"), model(COLUMN, "", "t_i28o_l", "ID", "number", "10", "0", "", "", "", "",
                "", "t_i28o_l", "NAME", "varchar2", "20", "", "1", "", "", ""), model(PK), model(INDEX), model(FK)));
        // XTRA is added through SQL only and never enters the dictionary. After the save the table
        // lists just ID and NAME, so the alter leaves only the dictionary's columns.
        sql("alter table t_i28o_l add XTRA varchar(5)");
        DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "t_i28o_l")), 1);
        cols.setItemValue(cols.searchColumnvalue("colname", "NAME"), "data_length", "40");
        assertOk(save("t_i28o_l", model(TABLE), cols, null, null, model(FK)));
        // The catalogue holds the unquoted name upper-cased as T_I28O_L, while the dictionary
        // keeps t_i28o_l, so each query uses the matching case.
        assertEquals("ID:null,NAME:40", column("select column_name || ':' || coalesce(cast(character_maximum_length as varchar), 'null')"
                + " from information_schema.columns where table_name = 'T_I28O_L' order by ordinal_position"));
        // Ordered by colname, ID gets column_id 1 and NAME gets 2.
        assertEquals("1,2", column("select column_id from sys_column_cn where tablename = 't_i28o_l' order by colname"));
        // The whole-table drop also works on the lower-case name.
        assertEquals("+OK", remove("t_i28o_l", "", ""));
        assertEquals("", column("select table_name from user_tables where table_name = 'T_I28O_L'"));
    }

    @Test
    void aNotNullFlagOfZeroIsKeptOnCreateAndAColumnsLengthChangesWithIt() throws Exception {
        // ID's nullable cell is "0" and NAME's is empty.
        assertOk(save("T_I28O_S", model(TABLE, "", "T_I28O_S", "1"), model(COLUMN, "", "T_I28O_S", "ID", "number", "10", "0", "0", "", "", "",
                "", "T_I28O_S", "NAME", "varchar2", "20", "", "", "", "", ""), model(PK), model(INDEX), model(FK)));
        DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "T_I28O_S")), 1);
        cols.setItemValue(cols.searchColumnvalue("colname", "NAME"), "data_length", "40");
        // NAME gets "0" as well, in the same save as its length change.
        cols.setItemValue(cols.searchColumnvalue("colname", "NAME"), "nullable", "0");
        assertOk(save("T_I28O_S", model(TABLE), cols, null, null, model(FK)));
        // coalesce shows the character length when there is one and is_nullable otherwise. Numeric
        // ID has no length, so its NO proves the "0" made it NOT NULL; NAME shows only its new
        // length, 40.
        assertEquals("ID:NO,NAME:40", column("select column_name || ':' || coalesce(cast(character_maximum_length as varchar), is_nullable)"
                + " from information_schema.columns where table_name = 'T_I28O_S' order by ordinal_position"));
    }

    @Test
    void aTableThatCannotBeDroppedKeepsItsDictionary() throws Exception {
        // T_I28O_Q's foreign key points at T_I28O_P, so dropping T_I28O_P fails. The dictionary
        // row 28001 is inserted by hand.
        sql("create table T_I28O_P (PID numeric(10) not null primary key)",
                "create table T_I28O_Q (QID numeric(10), PID numeric(10), constraint FK_I28O_Q foreign key (PID) references T_I28O_P (PID))",
                "insert into sys_table_cn (seqid, tablename) values (28001, 'T_I28O_P')");
        // The failure reply is -ERROR: followed by the command name, and the dictionary row must
        // survive it.
        assertEquals("-ERROR:dbmanager-删除列", remove("T_I28O_P", "", ""));
        assertEquals("T_I28O_P", column("select tablename from sys_table_cn where tablename = 'T_I28O_P'"));
    }

    @Test
    void twoIndexesOnTheSameColumnsAreRefused() {
        // Two indexes over the same column list NAME are refused, and the message names the list,
        // even though the table and column models are empty.
        assertEquals("-ERROR:索引的字段重复：NAME", status(save("T_I28O_X", model(TABLE), model(COLUMN), null,
                model(INDEX, "", "T_I28O_X", "IX_I28O_X1", "NAME", "0", "", "T_I28O_X", "IX_I28O_X2", "NAME", "0"), model(FK))));
    }

    @Test
    void queryAllTableListsTheDictionary() throws Exception {
        // A dictionary row inserted by hand; the all-tables command must list it.
        sql("insert into sys_table_cn (seqid, tablename) values (6101, 'T_DM6_ALL')");
        DBTableModel dm = dataAt(send(auth, "dbmanager-查找所有表"), 1);
        assertTrue(dm.searchColumnvalue("tablename", "T_DM6_ALL") >= 0);
    }

    @Test
    void queryTableAddsTheViewsOfThePrefix() throws Exception {
        // The prefix T_DM6_Q matches the dictionary row T_DM6_Q1 and the view T_DM6_QV, giving
        // exactly two rows.
        sql("insert into sys_table_cn (seqid, tablename) values (6201, 'T_DM6_Q1')", "create view T_DM6_QV as select seqid from sys_table_cn");
        DBTableModel dm = dataAt(send(auth, "dbmanager-查询表或视图", params("tablename", "T_DM6_Q")), 1);
        assertEquals(2, dm.getRowCount());
        // Views are reported with kinds "2".
        assertEquals("2", dm.getItemValue(dm.searchColumnvalue("tablename", "T_DM6_QV"), "kinds"));
    }

    @Test
    void queryViewColumnsRecordsTheViewsColumnsAndText() throws Exception {
        sql("create view T_DM6_V as select seqid, tablename from sys_table_cn");
        ServerResponse resp = send(auth, "dbmanager-查询视图列", params("tablename", "T_DM6_V"));
        // Querying a view's columns also writes them into sys_column_cn, upper-cased and in column
        // order.
        assertEquals("SEQID,TABLENAME", column("select colname from sys_column_cn where tablename = 'T_DM6_V' order by column_id"));
        assertEquals("TABLENAME", dataAt(resp, 1).getItemValue(1, "colname"));
        // Command 2 is a ParamCommand whose text value holds the view's SQL, with the table name
        // upper-cased here.
        assertTrue(((ParamCommand) resp.commandAt(2)).getValue("text").contains("SYS_TABLE_CN"));
    }

    @Test
    void deleteViewSelectedColumnAndDeleteViewClearTheDictionary() throws Exception {
        sql("insert into sys_table_cn (seqid, tablename, kinds) values (6301, 'T_DM6_W', 2)",
                "insert into sys_column_cn (seqid, tablename, colname) values (6302, 'T_DM6_W', 'A'), (6303, 'T_DM6_W', 'B')");
        // Only the named column A is removed from the view's dictionary.
        assertOk(send(auth, "dbmanager-删除视图选中的列", params("tablename", "T_DM6_W"), params("colname", "A")));
        assertEquals("B", column("select colname from sys_column_cn where tablename = 'T_DM6_W'"));
        // Deleting the view clears both its column rows and its table row, so the union below is
        // empty.
        assertOk(send(auth, "dbmanager-删除视图", params("tablename", "T_DM6_W")));
        assertEquals("", column("select tablename from sys_column_cn where tablename = 'T_DM6_W' union all select tablename from sys_table_cn where tablename = 'T_DM6_W'"));
    }

    @Test
    void deleteRemovesAColumnAKeyAnIndexAndTheTable() throws Exception {
        // A real table with key PK_DM6_D and index IX_DM6_D, mirrored by hand in all four
        // dictionary tables.
        sql("create table T_DM6_D (ID numeric(10) not null, NAME varchar(20), MEMO varchar(20), constraint PK_DM6_D primary key (ID))",
                "create index IX_DM6_D on T_DM6_D (NAME)",
                "insert into sys_table_cn (seqid, tablename, kinds) values (6401, 'T_DM6_D', 1)",
                "insert into sys_pk (seqid, tablename, pkname, cols) values (6402, 'T_DM6_D', 'PK_DM6_D', 'ID')",
                "insert into sys_index (seqid, tablename, indexname, cols) values (6403, 'T_DM6_D', 'IX_DM6_D', 'NAME')",
                "insert into sys_column_cn (seqid, tablename, colname) values (6404, 'T_DM6_D', 'ID'), (6405, 'T_DM6_D', 'NAME'), (6406, 'T_DM6_D', 'MEMO')");
        // Refusals come back as the bare message without -ERROR: ID is in the primary key and NAME
        // is in the index, so neither can go.
        assertEquals("该列为主键，不能被删除", remove("T_DM6_D", "ID", "sys_column_cn"));
        assertEquals("该列为索引，不能被删除", remove("T_DM6_D", "NAME", "sys_column_cn"));
        assertEquals("+OK", remove("T_DM6_D", "MEMO", "sys_column_cn"));
        assertEquals("ID,NAME", column("select column_name from user_tab_cols where table_name = 'T_DM6_D' order by column_id"));
        // A key name with a space is refused as an invalid identifier, and the key survives, since
        // the next call drops it.
        assertEquals("-ERROR:invalid identifier: PK DM6", remove("T_DM6_D", "PK DM6", "sys_pk"));
        assertEquals("+OK", remove("T_DM6_D", "PK_DM6_D", "sys_pk"));
        assertEquals("+OK", remove("T_DM6_D", "IX_DM6_D", "sys_index"));
        // All four selects must come back empty once the key and the index are gone from both the
        // schema and the dictionary.
        assertEquals("", column("select constraint_name from user_constraints where table_name = 'T_DM6_D' and constraint_type = 'P'"
                + " union all select index_name from user_ind_columns where index_name = 'IX_DM6_D'"
                + " union all select pkname from sys_pk where tablename = 'T_DM6_D' union all select indexname from sys_index where tablename = 'T_DM6_D'"));
        // The whole table is dropped after its key and index are gone.
        assertEquals("+OK", remove("T_DM6_D", "", ""));
        assertEquals("", column("select table_name from user_tables where table_name = 'T_DM6_D'"
                + " union all select tablename from sys_column_cn where tablename = 'T_DM6_D' union all select tablename from sys_table_cn where tablename = 'T_DM6_D'"));
    }

    @Test
    void createAllBuildsTheTablesOfTheDictionary() throws Exception {
        // Dictionary rows only, with no table yet. NID's nullable is null and NNAME's is 1.
        sql("insert into sys_table_cn (seqid, tablename, kinds) values (6501, 'T_DM6_N', 1)",
                "insert into sys_column_cn (seqid, tablename, colname, data_type, data_length, data_scale, nullable, column_id)"
                        + " values (6502, 'T_DM6_N', 'NID', 'number', 10, 0, null, 1), (6503, 'T_DM6_N', 'NNAME', 'varchar2', 20, null, 1, 2)",
                "insert into sys_pk (seqid, tablename, pkname, cols) values (6504, 'T_DM6_N', 'PK_DM6_N', 'NID')",
                "insert into sys_index (seqid, tablename, indexname, cols, isunique) values (6505, 'T_DM6_N', 'IX_DM6_N', 'NNAME', 0)");
        // createall builds every table the dictionary lists, with its key and index.
        assertOk(send(auth, "createall"));
        assertEquals("NID:NUMBER,NNAME:VARCHAR2", column("select column_name || ':' || data_type from user_tab_cols where table_name = 'T_DM6_N' order by column_id"));
        assertEquals("PK_DM6_N", column("select constraint_name from user_constraints where table_name = 'T_DM6_N' and constraint_type = 'P'"));
        assertEquals("NNAME", column("select column_name from user_ind_columns where index_name = 'IX_DM6_N'"));
    }
}
