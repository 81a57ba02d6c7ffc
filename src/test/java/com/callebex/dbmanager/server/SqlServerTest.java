/*
 * Reruns the database-manager, settings, account-set and import jobs after switching the server's
 * connection settings to sqlserver, and checks results through information_schema.
 * switchToSqlServer keeps the raw bytes of dbcp.properties, sends the new settings and seeds one
 * voucher row. switchBack writes the bytes back, reloads the pool and deletes the uploaded
 * workbooks, so each test runs between those two steps. Field arrays and the save, column and
 * remove helpers come from DBManagerProcessTest; upload, workbook and finish come from
 * ImpExcelDbprocessTest. Because of this, saves and removals run under DBManagerProcessTest's
 * session, while other sends use this class's.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.callebex.dbmanager.server.DBManagerProcessTest.COLUMN;
import static com.callebex.dbmanager.server.DBManagerProcessTest.FK;
import static com.callebex.dbmanager.server.DBManagerProcessTest.INDEX;
import static com.callebex.dbmanager.server.DBManagerProcessTest.PK;
import static com.callebex.dbmanager.server.DBManagerProcessTest.TABLE;
import static com.callebex.dbmanager.server.DBManagerProcessTest.column;
import static com.callebex.dbmanager.server.DBManagerProcessTest.remove;
import static com.callebex.dbmanager.server.DBManagerProcessTest.save;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.finish;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.upload;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of a server on SQL Server settings (the SQL Server stand-in); the Oracle settings
 * are put back at the end, since the other test classes share the JVM.
 */
class SqlServerTest extends ServerTestSupport {
    /**
     * The settings file under appdir whose bytes are kept before the switch and written back
     * afterwards.
     */
    static File settings = new File(appdir, "WEB-INF/npserver/dbcp.properties");
    /**
     * The settings file's content before the switch, written back unchanged in switchBack.
     */
    static byte[] oracle;
    /**
     * The third argument, 12000, matches the accountsetid of the voucher row seeded in
     * switchToSqlServer.
     */
    static String auth = session("-1", "1", "12000");

    @BeforeAll
    static void switchToSqlServer() throws Exception {
        // Read before the settings command runs, so the copy holds the prior settings.
        oracle = Files.readAllBytes(settings.toPath());
        // One row of eight fields: type, host, port, sid, user, password and the two pool limits.
        // settingsServerDateAndType reads the first four back.
        assertOk(send(auth, "系统管理设置数据库连接", data(model(new String[]{"dbtype", "ip", "port", "sid", "username", "userpassword", "maxActive", "maxIdle"}, "sqlserver", "127.0.0.1", "1433", "tfn12", "tfn", "tfn", "20", "5"))));
        // Voucher 12900 in account set 12000 sets a floor: the import tests require newly issued
        // voucher ids to be above 12900.
        sql("insert into t_gl_voucher_temp (voucherid, accountsetid, serialnum) values (12900, 12000, '记-0')");
    }

    @AfterAll
    static void switchBack() throws Exception {
        // The file is written back first and the pool reloaded after, so the reload reads the
        // restored settings.
        Files.write(settings.toPath(), oracle);
        DBConnectPoolFactory.getInstance().reload();
        // Uploaded workbooks sit under the classes directory in 上传EXCEL文件; File.delete just
        // returns false for a file a test never uploaded.
        for (String name : new String[]{"12021.xls", "12031.xls"}) new File(new File(CurrentappHelper.getClassesdir(), "上传EXCEL文件"), name).delete();
    }

    @Test
    void settingsServerDateAndType() {
        DBTableModel dm = dataAt(send(auth, "系统管理查询数据库连接"), 1);
        // The four values saved in switchToSqlServer, joined with colons for one comparison.
        assertEquals("sqlserver:127.0.0.1:1433:tfn12", dm.getItemValue(0, "dbtype") + ":" + dm.getItemValue(0, "ip") + ":"
                + dm.getItemValue(0, "port") + ":" + dm.getItemValue(0, "sid"));
        ServerResponse resp = send(auth, "SYS:获得当前服务器时间");
        // serverdate comes back as yyyy-MM-dd text equal to today's local date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((ParamCommand) resp.commandAt(1)).getValue("serverdate"));
        // The database type is the status text itself, not a data slot.
        assertEquals("sqlserver", status(send(auth, "SYS:查询数据库类型")));
    }

    @Test
    void tablesAreSavedQueriedAndDeleted() throws Exception {
        // The same create-then-alter flow as DBManagerProcessTest, but ID has no sequence cell.
        // T_DM12_A is still saved first because of B's foreign key.
        assertOk(save("T_DM12_A", model(TABLE, "", "T_DM12_A", "1"),
                model(COLUMN, "", "T_DM12_A", "ID", "number", "10", "0", "", "编号", "", "",
                        "", "T_DM12_A", "NAME", "varchar2", "20", "", "1", "", "", "",
                        "", "T_DM12_A", "CODE", "varchar2", "10", "", "1", "", "", ""),
                model(PK, "", "T_DM12_A", "PK_DM12_A", "ID"), model(INDEX, "", "T_DM12_A", "IX_DM12_A", "NAME", "0"), model(FK)));
        assertOk(save("T_DM12_B", model(TABLE, "", "T_DM12_B", "1"),
                model(COLUMN, "", "T_DM12_B", "BID", "number", "10", "0", "", "", "", "", "", "T_DM12_B", "AID", "number", "10", "0", "1", "", "", ""),
                model(PK, "", "T_DM12_B", "PK_DM12_B", "BID"), model(INDEX), model(FK, "", "T_DM12_B", "FK_DM12_B", "AID", "T_DM12_A", "ID")));
        // information_schema spells out constraint types in full instead of one-letter codes.
        assertEquals("FK_DM12_B:FOREIGN KEY,PK_DM12_A:PRIMARY KEY,PK_DM12_B:PRIMARY KEY", column("select constraint_name || ':' ||"
                + " constraint_type from information_schema.table_constraints where table_name in ('T_DM12_A', 'T_DM12_B') order by 1"));
        // ID's memo cell 编号 is stored as the column's remarks, and it is the only non-empty
        // remark.
        assertEquals("ID:编号", column("select column_name || ':' || remarks from information_schema.columns where table_name = 'T_DM12_A' and remarks <> ''"));
        assertEquals("PK_DM12_A", column("select pkname from sys_pk where tablename = 'T_DM12_A'"));

        assertTrue(dataAt(send(auth, "dbmanager-查找所有表"), 1).searchColumnvalue("tablename", "T_DM12_B") >= 0);
        sql("create view T_DM12_V as select seqid, tablename from sys_table_cn");
        DBTableModel tables = dataAt(send(auth, "dbmanager-查询表或视图", params("tablename", "T_DM12_")), 1);
        assertEquals("2", tables.getItemValue(tables.searchColumnvalue("tablename", "T_DM12_V"), "kinds"));
        ServerResponse resp = send(auth, "dbmanager-查询视图列", params("tablename", "T_DM12_V"));
        // The column name is upper-cased before comparing, so the check holds whatever case the
        // server returns.
        assertEquals("TABLENAME", dataAt(resp, 1).getColumnName(1).toUpperCase());
        // The view text keeps the SQL as written, with sys_table_cn in lower case.
        assertTrue(((ParamCommand) resp.commandAt(2)).getValue("text").contains("sys_table_cn"));
        // The view's dictionary row is added by hand so that deleting the view has a sys_table_cn
        // row to clear.
        sql("insert into sys_table_cn (seqid, tablename, kinds) values (12001, 'T_DM12_V', 2)");
        assertOk(send(auth, "dbmanager-删除视图", params("tablename", "T_DM12_V")));
        assertEquals("", column("select tablename from sys_table_cn where tablename = 'T_DM12_V'"));

        DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "T_DM12_A")), 1);
        cols.setItemValue(cols.searchColumnvalue("colname", "NAME"), "data_length", "40");
        cols.setItemValue(cols.searchColumnvalue("colname", "CODE"), "colname", "CODE2");
        cols.appendRow();
        // Index 3 is the appended row, after the three saved columns.
        for (int c = 0; c < COLUMN.length; c++) cols.setItemValue(3, COLUMN[c], new String[]{"", "T_DM12_A", "MEMO2", "varchar2", "30", "", "1", "", "", ""}[c]);
        assertOk(save("T_DM12_A", model(TABLE), cols, null, null, model(FK)));
        // NAME is widened and CODE is renamed in place to CODE2, and MEMO2 is added at the end.
        assertEquals("ID:null,NAME:40,CODE2:10,MEMO2:30", column("select column_name || ':' || coalesce(cast(character_maximum_length as varchar), 'null')"
                + " from information_schema.columns where table_name = 'T_DM12_A' order by ordinal_position"));

        assertEquals("+OK", remove("T_DM12_A", "MEMO2", "sys_column_cn"));
        assertEquals("+OK", remove("T_DM12_A", "IX_DM12_A", "sys_index"));
        assertEquals("+OK", remove("T_DM12_B", "PK_DM12_B", "sys_pk"));
        assertEquals("+OK", remove("T_DM12_B", "", ""));
        // The left part lists A's columns. The right part unions the non-key indexes and
        // constraints of both tables. Only PK_DM12_A remains once IX_DM12_A and PK_DM12_B are gone
        // and T_DM12_B is dropped with its foreign key.
        assertEquals("ID,NAME,CODE2|PK_DM12_A", column("select column_name from information_schema.columns where table_name = 'T_DM12_A' order by ordinal_position")
                + "|" + column("select index_name from information_schema.indexes where table_name in ('T_DM12_A', 'T_DM12_B') and index_type_name <> 'PRIMARY KEY'"
                + " union all select constraint_name from information_schema.table_constraints where table_name in ('T_DM12_A', 'T_DM12_B')"));
        // Dropping T_DM12_B also removes its dictionary row.
        assertEquals("", column("select tablename from sys_table_cn where tablename = 'T_DM12_B'"));
    }

    @Test
    void createAllBuildsTheDictionaryTables() throws Exception {
        // The dictionary holds three types, a sys_pk row without a seqid, and a foreign key from
        // NPARENT back to NID in the same table.
        sql("insert into sys_table_cn (seqid, tablename, kinds) values (12011, 'T_DM12_N', 1)",
                "insert into sys_column_cn (seqid, tablename, colname, data_type, data_length, data_scale, nullable, column_id)"
                        + " values (12012, 'T_DM12_N', 'NID', 'number', 10, 0, null, 1), (12013, 'T_DM12_N', 'NDAY', 'date', null, null, 1, 2),"
                        + " (12014, 'T_DM12_N', 'NPARENT', 'number', 10, 0, 1, 3)",
                "insert into sys_pk (tablename, pkname, cols) values ('T_DM12_N', 'PK_DM12_N', 'NID')",
                "insert into sys_foreignkey (seqid, tablename, foreignkeyname, col, reftable, refcol) values (12015, 'T_DM12_N', 'FK_DM12_N', 'NPARENT', 'T_DM12_N', 'NID')");
        assertOk(send(auth, "createall"));
        // Here number is built as NUMERIC and date as TIMESTAMP, and both the key and the
        // self-referencing foreign key exist.
        assertEquals("NID:NUMERIC,NDAY:TIMESTAMP,NPARENT:NUMERIC|FK_DM12_N,PK_DM12_N", column("select column_name || ':' || data_type from information_schema.columns"
                + " where table_name = 'T_DM12_N' order by ordinal_position") + "|"
                + column("select constraint_name from information_schema.table_constraints where table_name = 'T_DM12_N' order by 1"));
    }

    @Test
    void aTableThatAForeignKeyReferencesIsNotDeleted() throws Exception {
        sql("create table T_DM12_P (PID decimal(10,0) not null primary key)",
                "create table T_DM12_Q (QID decimal(10,0), PID decimal(10,0), constraint FK_DM12_Q foreign key (PID) references T_DM12_P (PID))",
                "insert into sys_table_cn (seqid, tablename, kinds) values (12016, 'T_DM12_P', 1)");
        // Reported as a bare message without -ERROR, and the dictionary row is kept.
        assertEquals("该表中某列被外表引用，无法删除！", remove("T_DM12_P", "", ""));
        assertEquals("T_DM12_P", column("select tablename from sys_table_cn where tablename = 'T_DM12_P'"));
    }

    @Test
    void createAllKeepsAnExistingTableWhole() throws Exception {
        // An existing lower-case table with two rows, plus matching dictionary rows.
        sql("create table tsq_x (id numeric(18) not null primary key, name varchar(40))", "insert into tsq_x values (1, 'a'), (2, 'b')",
                "insert into sys_table_cn (seqid, tablename, kinds) values (12041, 'tsq_x', 1)",
                "insert into sys_column_cn (seqid, tablename, colname, data_type, data_length, data_scale, nullable, column_id)"
                        + " values (12042, 'tsq_x', 'id', 'number', 18, 0, null, 1), (12043, 'tsq_x', 'name', 'varchar2', 40, null, 1, 2)");
        assertOk(send(auth, "createall"));
        // Both rows survive createall, so the existing table is not rebuilt.
        assertEquals("1:a,2:b", column("select id || ':' || name from tsq_x order by id"));
    }

    @Test
    void notNullColumnsKeepTheirKeyAndARenameKeepsTheKeyAndIndexColumnLists() throws Exception {
        // ID and CODE have nullable "0" and NAME "1". The key covers ID,CODE and the index covers
        // NAME,CODE.
        assertOk(save("T_I28S_A", model(TABLE, "", "T_I28S_A", "1"),
                model(COLUMN, "", "T_I28S_A", "ID", "number", "10", "0", "0", "", "", "", "", "T_I28S_A", "CODE", "varchar2", "10", "", "0", "", "", "",
                        "", "T_I28S_A", "NAME", "varchar2", "20", "", "1", "", "", ""),
                model(PK, "", "T_I28S_A", "PK_I28S_A", "ID,CODE"), model(INDEX, "", "T_I28S_A", "IX_I28S_A", "NAME,CODE", "0"), model(FK)));
        // Both key columns stay NOT NULL, and PK_I28S_A is the table's only constraint.
        assertEquals("NO,NO,YES|PK_I28S_A", column("select is_nullable from information_schema.columns where table_name = 'T_I28S_A' order by ordinal_position")
                + "|" + column("select constraint_name from information_schema.table_constraints where table_name = 'T_I28S_A'"));
        DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "T_I28S_A")), 1);
        // Only the column name changes; the key and index models are not sent again.
        cols.setItemValue(cols.searchColumnvalue("colname", "CODE"), "colname", "CODE2");
        assertOk(save("T_I28S_A", model(TABLE), cols, null, null, model(FK)));
        // The comma lists in sys_pk and sys_index follow the rename and keep their column order.
        assertEquals("ID,CODE2|NAME,CODE2", column("select cols from sys_pk where tablename = 'T_I28S_A'") + "|"
                + column("select cols from sys_index where tablename = 'T_I28S_A'"));
    }

    @Test
    void aBlankPrimaryKeyIsSkippedAndTwoIndexesOnTheSameColumnsAreRefused() {
        // The key row with a blank name and blank columns raises no error of its own; the reply
        // reports only the duplicated index columns.
        assertEquals("-ERROR:索引的字段重复：NAME", status(save("T_I28S_B", model(TABLE), model(COLUMN), model(PK, "", "T_I28S_B", "", ""),
                model(INDEX, "", "T_I28S_B", "IX_I28S_B1", "NAME", "0", "", "T_I28S_B", "IX_I28S_B2", "NAME", "0"), model(FK))));
    }

    @Test
    void aColumnThatCannotBeDroppedKeepsItsDictionaryRow() throws Exception {
        // CID is the table's only column. CGONE exists only in the dictionary.
        sql("create table T_I28S_C (CID decimal(10,0))", "insert into sys_column_cn (seqid, tablename, colname, data_type) values (28501, 'T_I28S_C', 'CID', 'number'),"
                + " (28502, 'T_I28S_C', 'CGONE', 'number')");
        // Dropping CID from the table fails, and its dictionary row stays.
        assertEquals("删除未成功！该列无法从表中删除！", remove("T_I28S_C", "CID", "sys_column_cn"));
        // CGONE has no table column, and its row is removed with +OK.
        assertEquals("+OK", remove("T_I28S_C", "CGONE", "sys_column_cn"));
        assertEquals("CID", column("select colname from sys_column_cn where seqid in (28501, 28502)"));
    }

    @Test
    void aTableOrForeignKeyThatCannotBeCreatedIsReported() throws Exception {
        // DID is listed twice, so creating the table fails. (?s) lets the pattern span a
        // multi-line error that names the table.
        assertTrue(status(save("T_I28S_D", model(TABLE), model(COLUMN, "", "T_I28S_D", "DID", "number", "10", "0", "0", "", "", "",
                "", "T_I28S_D", "DID", "varchar2", "10", "", "1", "", "", ""), null, null, model(FK))).matches("(?s)-ERROR:.*T_I28S_D.*"));
        sql("create table T_I28S_F (FID decimal(10,0), REF decimal(10,0))");
        // REF has no primary key or unique constraint, so the foreign key cannot be created, and
        // the error names FK_I28S_F.
        assertTrue(status(save("T_I28S_F", model(TABLE), model(COLUMN), null, null, model(FK, "", "T_I28S_F", "FK_I28S_F", "FID", "T_I28S_F", "REF"))).matches("(?s)-ERROR:.*FK_I28S_F.*"));
    }

    @Test
    void anIndexOrColumnChangeThatFailsIsReported() throws Exception {
        // One data row: GNAME holds text, GNOTE holds null, and GMISS is in the dictionary but not
        // in the table.
        sql("create table T_I28S_G (GID decimal(10,0), GNAME varchar(10), GCODE varchar(10), GNOTE varchar(10))", "insert into T_I28S_G values (1, 'abc', 'x', null)",
                "insert into sys_column_cn (seqid, tablename, colname, data_type, data_length, nullable, column_id) values (28511, 'T_I28S_G', 'GID', 'number', 10, 1, 1),"
                        + " (28512, 'T_I28S_G', 'GNAME', 'varchar2', 10, 1, 2), (28513, 'T_I28S_G', 'GCODE', 'varchar2', 10, 1, 3),"
                        + " (28514, 'T_I28S_G', 'GNOTE', 'varchar2', 10, 1, 4), (28515, 'T_I28S_G', 'GMISS', 'varchar2', 10, 0, 5)");
        // The index covers NOPE, a column the table lacks, so the error names IX_I28S_G.
        assertTrue(status(save("T_I28S_G", model(TABLE), model(COLUMN), null, model(INDEX, "", "T_I28S_G", "IX_I28S_G", "NOPE", "0"), null)).matches("(?s)-ERROR:.*IX_I28S_G.*"));
        // Each entry holds the original name, the new name, the field to edit and its new value.
        // The error must name the original column.
        for (String[] change : new String[][]{{"GNAME", "GNAME", "data_type", "number"}, {"GCODE", "GCODE2", "data_type", "number"},
                {"GNOTE", "GNOTE", "nullable", "0"}, {"GMISS", "GMISS", "data_type", "number"}}) {
            // The columns are queried again on every pass, so each save starts from the stored
            // dictionary and not the previous edit.
            DBTableModel cols = dataAt(send(auth, "dbmanager-查询列", params("tablename", "T_I28S_G")), 1);
            cols.setItemValue(cols.searchColumnvalue("colname", change[0]), change[2], change[3]);
            cols.setItemValue(cols.searchColumnvalue("colname", change[0]), "colname", change[1]);
            assertTrue(status(save("T_I28S_G", model(TABLE), cols, null, null, model(FK))).matches("(?s)-ERROR:.*" + change[0] + ".*"), change[0]);
        }
        // After all the failed changes the stored data is unchanged.
        assertEquals("abc:x", column("select GNAME || ':' || GCODE from T_I28S_G"));
    }

    @Test
    void createAllReportsAKeyOrIndexThatCannotBeCreated() throws Exception {
        sql("insert into sys_table_cn (seqid, tablename, kinds) values (28521, 'T_I28S_H', 1), (28522, 'T_I28S_I', 1)",
                "insert into sys_column_cn (seqid, tablename, colname, data_type, data_length, nullable, column_id)"
                        + " values (28523, 'T_I28S_H', 'HID', 'number', 10, 1, 1), (28524, 'T_I28S_I', 'IID', 'number', 10, 1, 1)",
                "insert into sys_pk (tablename, pkname, cols) values ('T_I28S_H', 'PK_I28S_H', 'HID')",
                "insert into sys_index (seqid, tablename, indexname, cols, isunique) values (28525, 'T_I28S_I', 'IX_I28S_I', 'NOPE', 0)");
        // The two replies are joined. The pattern needs two -ERROR markers, and the joined text
        // must name both the key and the index, whichever reply carries which.
        String replies = status(send(auth, "createall")) + status(send(auth, "createall"));
        assertTrue(replies.matches("(?s)-ERROR:.*-ERROR:.*") && replies.contains("PK_I28S_H") && replies.contains("IX_I28S_I"), replies);
    }

    @Test
    void voucherTypeKeysComeFromTheCounterInEitherOrder() throws Exception {
        // A blank vouchertypeid is marked as the key so it can be filled from
        // t_gl_vouchertype_seq.
        DBTableModel type = model(new String[]{"vouchertypeid", "vouchertypename", "accountsetid"}, "", "收", "12051");
        type.getDBColumnDisplayInfo("vouchertypeid").setIspk(true);
        type.getDBColumnDisplayInfo("vouchertypeid").setSeqname("t_gl_vouchertype_seq");
        // Saves account set 12051, then a voucher type in it, then account set 12052, so key
        // issuing is tried with a voucher-type save between two account-set saves.
        for (String id : new String[]{"12051", "12052"}) {
            DBTableModel set = model(new String[]{"accountsetid", "accountsetname", "companyname", "usestatus"}, id, "账套" + id, "公司", "0");
            // The reply goes through finish, and command 2 of its result must read +OK.
            assertEquals("+OK", ((StringCommand) finish(auth, send(auth, "SYS:账套保存", data(set), new StringCommand("保存记录"))).commandAt(2)).getString());
            if (id.equals("12051")) assertOk(send(auth, "通用保存", params("tablename", "t_gl_vouchertype", "viewname", "t_gl_vouchertype"), data(type)));
        }
    }

    @Test
    void copyRecordReadsTheCatalogue() throws Exception {
        sql("create table T_DM12_K (KID decimal(10,0) not null, KNAME varchar(20), KAMT decimal(12,2))");
        // The model carries just the name of a table that has no dictionary rows.
        assertOk(send(auth, "DBM:复制表或视图记录", data(model(new String[]{"tablename"}, "T_DM12_K"))));
        // Catalogue types come back as NUMBER and VARCHAR2, with size and scale, and KNAME's scale
        // is 0.
        assertEquals("KID:NUMBER:10:0,KNAME:VARCHAR2:20:0,KAMT:NUMBER:12:2", column("select colname || ':' || data_type || ':' || data_size"
                + " || ':' || data_scale from sys_column_cn where tablename = 'T_DM12_K' order by seqid"));
    }

    @Test
    void excelImportTakesTheVoucherKeysFromTheCounterTable() throws Exception {
        // A header-and-detail plan 12021 into t_gl_voucher and t_gl_voucherentry. serialnum is the
        // header field marked onlyflag, and debit is the detail field.
        sql("insert into t_sys_impexp_doc (seqid, planname, pagename, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable,"
                        + " dtlpk, dtlseq, docundtlcol, accountsetflag) values (12021, '凭证12021', '凭证12021', 1, 't_gl_voucher', 'voucherid',"
                        + " 'x', 't_gl_voucherentry', 'entryid', 'x', 'voucherid', 1)",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate)"
                        + " values (120211, 12021, 1, '凭证号', 'serialnum', 1, 1, 0, 1, 0), (120212, 12021, 2, '借方', 'debit', 1, 0, 1, 0, 0)");
        // This local session for account set 12021 hides the class field for the rest of the test.
        String auth = session("12021", "1", "12021");
        // Three rows, two of which share serial number 记-1.
        upload(auth, "12021.xls", workbook(false, "凭证12021", new Object[]{"凭证号", "借方"},
                new Object[]{"记-1", 100}, new Object[]{"记-1", 50.5}, new Object[]{"记-2", 30}));
        ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", "12021.xls", "baseinfo", "凭证12021")));
        assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        // Sorted by debit, the rows are 30, 50.5 and 100, which gives the serial order checked
        // next.
        DBTableModel entries = query("select v.voucherid, v.serialnum, e.debit from t_gl_voucher_temp v, t_gl_voucherentry_temp e"
                + " where e.voucherid = v.voucherid and v.accountsetid = 12021 order by e.debit");
        assertEquals("记-2,记-1,记-1", entries.getItemValue(0, "serialnum") + "," + entries.getItemValue(1, "serialnum") + ","
                + entries.getItemValue(2, "serialnum"));
        // Row 1 is a 记-1 entry, and its voucher id must be above the seeded 12900.
        assertTrue(Integer.parseInt(entries.getItemValue(1, "voucherid")) > 12900);
    }

    @Test
    void genericImportStagesAndImportsWithKeysFromTheCounterTable() throws Exception {
        // A header-only plan 12031 into t_gl_voucher_temp with one unique serialnum column of
        // coltype 2.
        sql("insert into t_sys_impexp_doc (seqid, planname, ifdocdtl, inserttoctable, docpk, docseq, accountsetflag)"
                        + " values (12031, '凭证12031', 0, 't_gl_voucher_temp', 'voucherid', 't_gl_voucher_temp_seq', 1)",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, coltype, impflag, docflag, dtlflag, onlyflag)"
                        + " values (120311, 12031, 1, '凭证号', 'serialnum', 2, 1, 1, 0, 1)");
        String auth = session("12031", "1", "12031");
        upload(auth, "12031.xls", workbook(false, "凭证", new Object[]{"凭证号"}, new Object[]{"记-1"}, new Object[]{"记-2"}));
        // Maps the Excel title to the plan title. The sheet settings give title row 1, first data
        // row 2 and an empty end row.
        ServerResponse staged = finish(auth, send(auth, "smart:通用导入:读取临时数据", params("filename", "12031.xls", "planname", "凭证12031"),
                data(model(new String[]{"exceltitle", "plantitle"}, "凭证号", "凭证号")),
                data(model(new String[]{"sheettitle", "titlerow", "beginrow", "endrow"}, "凭证", "1", "2", ""))));
        // Data slot 3 holds the two staged rows.
        assertEquals(2, dataAt(staged, 3).getRowCount());
        // The import is started by the plan name alone.
        ServerResponse imported = finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证12031")));
        assertEquals("+OK", ((StringCommand) imported.commandAt(2)).getString());
        DBTableModel vouchers = query("select voucherid, serialnum from t_gl_voucher_temp where accountsetid = 12031 order by serialnum");
        assertEquals("记-1,记-2", vouchers.getItemValue(0, "serialnum") + "," + vouchers.getItemValue(1, "serialnum"));
        // The issued voucher id must be above the seeded 12900.
        assertTrue(Integer.parseInt(vouchers.getItemValue(0, "voucherid")) > 12900);
    }
}
