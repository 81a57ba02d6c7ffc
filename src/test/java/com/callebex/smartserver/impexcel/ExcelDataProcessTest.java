/*
 * Tests the Excel import flow end to end. A workbook is uploaded, staged into a staging table
 * named with the session's number (t_sys_excel_template_8101 for session 8101), optionally edited
 * and saved back, then checked and imported. Import follows a plan stored in t_sys_impexp_doc and
 * t_sys_impexp_dtl. The response returned by finish carries the job status at index 2 and the rows
 * at index 3. A plan either writes rows to one table or splits them into master and detail, and
 * may name a post-processing class that must be created before anything is written.
 */
package com.callebex.smartserver.impexcel;

import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest;

import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.finish;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.upload;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExcelDataProcessTest extends ServerTestSupport {
    /**
     * GregorianCalendar months start at 0, so month 1 is February and the date is 3 February 2024,
     * which staging shows as 2024-02-03 00:00:00.
     */
    static Date day = new GregorianCalendar(2024, 1, 3).getTime();

    static {
        // The plans are inserted once, when the class loads, into the shared database. Plan 8101
        // imports into one table, with serialnum as its onlyflag column, and vouchertypeid carries
        // the initial value 3 instead of a sheet column. Plan 8102 marks serialnum and credate
        // with docflag and debit with dtlflag, linked by voucherid.
        try {
            sql("insert into t_sys_impexp_doc (seqid, planname, ifdocdtl, inserttoctable, docpk, docseq, accountsetflag, dynamicclassname)"
                            + " values (8101, '凭证单表8101', 0, 't_gl_voucher_temp', 'voucherid', 't_gl_voucher_temp_seq', 1,"
                            + " 'com.callebex.smartserver.impexcel.ImportHookProbe')",
                    "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, coltype, impflag, docflag, dtlflag,"
                            + " onlyflag, initvalue) values (81011, 8101, 1, '凭证号', 'serialnum', 2, 1, 1, 0, 1, null),"
                            + " (81012, 8101, 2, '日期', 'credate', 3, 1, 1, 0, 0, null),"
                            + " (81013, 8101, 3, '凭证字', 'vouchertypeid', 1, 1, 1, 0, 0, '3')",
                    "insert into t_sys_impexp_doc (seqid, planname, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable, dtlpk,"
                            + " dtlseq, docundtlcol, accountsetflag) values (8102, '凭证8102', 1, 't_gl_voucher', 'voucherid', 'x',"
                            + " 't_gl_voucherentry', 'entryid', 'x', 'voucherid', 1)",
                    "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, coltype, impflag, docflag, dtlflag,"
                            + " onlyflag) values (81021, 8102, 1, '凭证号', 'serialnum', 2, 1, 1, 0, 1),"
                            + " (81022, 8102, 2, '日期', 'credate', 3, 1, 1, 0, 0), (81023, 8102, 3, '借方', 'debit', 1, 1, 0, 1, 0)");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @AfterAll
    static void removeUploads() {
        // Deletes this class's uploaded files, then lets ImpExcelDbprocessTest remove its own.
        for (String name : new String[]{"25051.xls", "25052.xls", "25061.xls"}) new File(new File(CurrentappHelper.getClassesdir(), "上传EXCEL文件"), name).delete();
        ImpExcelDbprocessTest.removeUploads();
    }

    static ServerResponse stage(String auth, String filename, String plan, String sheet, String titlerow, String beginrow, String endrow) throws Exception {
        // The first model maps Excel titles to plan titles: 编号 is read as 凭证号, and 日期 maps to
        // itself. The second names the sheet and its title, first and last rows. An empty first
        // row starts right after the title row, and an empty last row reads to the end.
        return send(auth, "smart:通用导入:读取临时数据", params("filename", filename, "planname", plan),
                data(model(new String[]{"exceltitle", "plantitle"}, "编号", "凭证号", "日期", "日期")),
                data(model(new String[]{"sheettitle", "titlerow", "beginrow", "endrow"}, sheet, titlerow, beginrow, endrow)));
    }

    static String jobstatus(ServerResponse polled) {
        // The finished job's status text sits at index 2 of the response.
        return ((StringCommand) polled.commandAt(2)).getString();
    }

    @Test
    void planColumnsAreTheImportedOnesWithoutInitialValue() {
        // vouchertypeid has an initial value, so only serialnum and credate are offered for
        // mapping, and planseqdtlid gives each plan line's seqdtlid.
        DBTableModel cols = dataAt(send(session("8100", "1", "8100"), "smart:通用导入:查询方案导入字段", new StringCommand("凭证单表8101")), 1);
        assertEquals(2, cols.getRowCount());
        assertEquals("凭证号", cols.getItemValue(0, "plantitle"));
        assertEquals("81012", cols.getItemValue(1, "planseqdtlid"));
    }

    @Test
    void planColumnsAreFoundWhilePlansHoldTextInitialValues() throws Exception {
        // Plan 8103's accyear line holds a text initial value. The lookup must still succeed and
        // leave that line out, returning only serialnum.
        sql("insert into t_sys_impexp_doc (seqid, planname) values (8103, '凭证8103')",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, initvalue) values"
                        + " (81031, 8103, 1, '年度', 'accyear', 1, '[初始年]'), (81032, 8103, 2, '凭证号', 'serialnum', 1, null)");
        DBTableModel cols = dataAt(send(session("8100", "1", "8100"), "smart:通用导入:查询方案导入字段", new StringCommand("凭证8103")), 1);
        assertEquals(1, cols.getRowCount());
        assertEquals("81032", cols.getItemValue(0, "planseqdtlid"));
    }

    @Test
    void xlsIsStagedEditedAndImportedIntoOneTableThroughThePlanClass() throws Exception {
        // An existing voucher 记-5 in account set 8101 makes the last sheet row a duplicate on
        // serialnum.
        sql("insert into t_gl_voucher_temp (voucherid, accountsetid, serialnum) values (8119, 8101, '记-5')");
        String auth = session("8101", "1", "8101");
        // Row 1 holds a caption, row 2 the titles and rows 3 to 6 the data, hence title row 2 and
        // first row 3. The third data row has no voucher number.
        upload(auth, "8101.xls", workbook(false, "凭证", new Object[]{"凭证导入"}, new Object[]{"编号", "日期"},
                new Object[]{"记-1", day}, new Object[]{"记-9", day}, new Object[]{null, day}, new Object[]{"记-5", day}));
        // A file name containing a parent-directory part is refused with a file-name error.
        assertTrue(jobstatus(finish(auth, stage(auth, "../8101.xls", "凭证单表8101", "凭证", "2", "3", ""))).startsWith("-Error:文件名不正确"));
        ServerResponse staged = finish(auth, stage(auth, "8101.xls", "凭证单表8101", "凭证", "2", "3", ""));
        assertEquals("+OK", jobstatus(staged));
        DBTableModel rows = dataAt(staged, 3);
        // All four data rows are staged, including the one without a number. That row is Excel row
        // 5 and is still marked 待导入.
        assertEquals(4, rows.getRowCount());
        assertEquals("2024-02-03 00:00:00", rows.getItemValue(0, "日期"));
        assertEquals("待导入", rows.getItemValue(2, "导入标记"));
        assertEquals("5", rows.getItemValue(2, "EXCEL行号"));

        // Marking pkid as key lets the save write the edited row back by its key, so the blank
        // number becomes 记-3.
        rows.getDBColumnDisplayInfo("pkid").setIspk(true);
        rows.setItemValue(2, "凭证号", "记-3");
        assertTrue(status(send(auth, "smart:通用导入:保存临时数据", data(rows))).startsWith("+OK"));

        String noclass = "com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface";
        // A plan class the import cannot create stops the job with an error naming the class. The
        // plan is then pointed back at ImportHookProbe.
        sql("update t_sys_impexp_doc set dynamicclassname = '" + noclass + "' where seqid = 8101");
        assertEquals("-Error:不能创建后期处理类" + noclass, jobstatus(finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证单表8101")))));
        sql("update t_sys_impexp_doc set dynamicclassname = '" + ImportHookProbe.class.getName() + "' where seqid = 8101");
        ServerResponse imported = finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证单表8101")));
        assertEquals("+OK", jobstatus(imported));
        DBTableModel result = dataAt(imported, 3);
        // Per staged row: 记-1 imports, and 记-9 is refused by ImportHookProbe with its exception
        // message after a prefix. 记-3 imports, and 记-5 clashes with the existing voucher.
        assertEquals("导入成功", result.getItemValue(0, "flag"));
        assertEquals("Excel数据检查失败：记-9不能导入", result.getItemValue(1, "message"));
        assertEquals("导入成功", result.getItemValue(2, "message"));
        assertEquals("数据库中存在相同记录，不能导入", result.getItemValue(3, "message"));
        // onAfterImp received all four staged rows, failed ones included.
        assertEquals(4, ImportHookProbe.importedrows);
        DBTableModel vouchers = query("select serialnum, credate, vouchertypeid, attachments from t_gl_voucher_temp where accountsetid = 8101"
                + " order by serialnum");
        // The three vouchers are 记-1, 记-3 and the existing 记-5. Ordered by serialnum, row 1 is
        // 记-3, which got type 3 from the plan's initial value and attachments 7 from the hook.
        assertEquals(3, vouchers.getRowCount());
        assertEquals("2024-02-03 00:00:00", vouchers.getItemValue(0, "credate"));
        assertEquals("3", vouchers.getItemValue(1, "vouchertypeid"));
        assertEquals("7", vouchers.getItemValue(1, "attachments"));
        // Only the two rows that imported are marked 导入成功 in the staging table.
        assertEquals(2, query("select * from t_sys_excel_template_8101 where 导入标记 = '导入成功'").getRowCount());
    }

    @Test
    void xlsxIsStagedAndImportedAsMasterAndDetailThenItsTableDropped() throws Exception {
        String auth = session("8102", "1", "8102");
        upload(auth, "8102.xlsx", workbook(true, "Sheet1", new Object[]{"凭证号", "日期", "借方"}, new Object[]{"记-1", day, 100},
                new Object[]{"记-1", day, 20.25}, new Object[]{"记-2", day, 7}, new Object[]{"记-3", day, 1}));
        // Title row 1, an empty first row and last row 4 stage Excel rows 2 to 4. That gives the
        // three rows before 记-3.
        ServerResponse staged = finish(auth, stage(auth, "8102.xlsx", "凭证8102", "Sheet1", "1", "", "4"));
        assertEquals(3, dataAt(staged, 3).getRowCount());
        ServerResponse imported = finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证8102")));
        assertEquals("+OK", jobstatus(imported));
        assertEquals("导入成功", dataAt(imported, 3).getItemValue(1, "flag"));
        // The two 记-1 rows share one master with debits 100 and 20.25, and 记-2 adds one entry of
        // 7. Ordered by serialnum and debit, the entries read 20.25, 100, 7, and they carry the
        // session's account set 8102.
        DBTableModel entries = query("select v.serialnum, e.debit, e.accountsetid from t_gl_voucher_temp v, t_gl_voucherentry_temp e"
                + " where v.voucherid = e.voucherid and v.accountsetid = 8102 order by v.serialnum, e.debit");
        assertEquals(3, entries.getRowCount());
        assertEquals("20.25", entries.getItemValue(0, "debit"));
        assertEquals("记-1", entries.getItemValue(1, "serialnum"));
        assertEquals("8102", entries.getItemValue(2, "accountsetid"));

        assertOk(send(auth, "smart:通用导入:删除临时表"));
        // The staging table is looked up by its upper-case name in information_schema after the
        // drop command.
        assertEquals("0", query("select count(*) c from information_schema.tables where table_name = 'T_SYS_EXCEL_TEMPLATE_8102'")
                .getItemValue(0, "c"));
    }

    @Test
    void sheetWithEmptyRowsTitleGapsAndTextFormulasIsStagedWholeAndAFileThatIsNoWorkbookIsClosed() throws Exception {
        String auth = session("25051", "1", "25051");
        // The title row has an empty middle column. Excel row 3 is entirely empty and is not
        // staged, and row 4's text formula stages as its value 记-7. That leaves 记-4 on Excel row
        // 5.
        upload(auth, "25051.xls", workbook(false, "凭证", new Object[]{"编号", null, "日期"},
                new Object[]{"记-1", null, day}, new Object[]{}, new Object[]{"=\"记-\"&\"7\"", null, day}, new Object[]{"记-4", null, day}));
        DBTableModel rows = dataAt(finish(auth, stage(auth, "25051.xls", "凭证单表8101", "凭证", "1", "2", "")), 3);
        assertEquals(3, rows.getRowCount());
        assertEquals("记-7", rows.getItemValue(1, "凭证号"));
        assertEquals("5", rows.getItemValue(2, "EXCEL行号"));
        assertEquals("2024-02-03 00:00:00", rows.getItemValue(2, "日期"));

        // Bytes that form no workbook must make the staging job fail.
        upload(auth, "25052.xls", "不是EXCEL文件".getBytes("UTF-8"));
        assertTrue(jobstatus(finish(auth, stage(auth, "25052.xls", "凭证单表8101", "凭证", "1", "2", ""))).startsWith("-Error:"));
        // Lists the process's open file descriptors under the Linux /proc tree, to check that the
        // rejected upload was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().endsWith("25052.xls"));
    }

    @Test
    void documentImportStopsOnAClassItCannotCreateAndReportsEveryRowOfAFailedDocument() throws Exception {
        // Plan 25061 names a class that cannot be created, and sends serialnum to the master and
        // debit to the detail.
        sql("insert into t_sys_impexp_doc (seqid, planname, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable, dtlpk, dtlseq,"
                        + " docundtlcol, accountsetflag, dynamicclassname) values (25061, '凭证25061', 1, 't_gl_voucher', 'voucherid', 'x',"
                        + " 't_gl_voucherentry', 'entryid', 'x', 'voucherid', 1, 'com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface')",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, coltype, impflag, docflag, dtlflag, onlyflag)"
                        + " values (250611, 25061, 1, '凭证号', 'serialnum', 2, 1, 1, 0, 1), (250612, 25061, 2, '借方', 'debit', 1, 1, 0, 1, 0)");
        String auth = session("25061", "1", "25061");
        upload(auth, "25061.xls", workbook(false, "Sheet1", new Object[]{"凭证号", "借方"}, new Object[]{"记-1", 100},
                new Object[]{"记-1", "一百"}, new Object[]{"记-2", 7}));
        // Staging accepts the text 一百 in the debit column; the failure shows only on import.
        assertEquals("+OK", jobstatus(finish(auth, stage(auth, "25061.xls", "凭证25061", "Sheet1", "1", "", ""))));
        assertEquals("-Error:不能创建后期处理类com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface",
                jobstatus(finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证25061")))));
        // No voucher is written when the plan class cannot be created.
        assertEquals(0, query("select * from t_gl_voucher_temp where accountsetid = 25061").getRowCount());

        // Without a post-processing class the import proceeds. The 记-1 document fails on its text
        // debit, so its first row, pkid 0, is reported 未导入 and only 记-2 is written.
        sql("update t_sys_impexp_doc set dynamicclassname = null where seqid = 25061");
        DBTableModel result = dataAt(finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("凭证25061"))), 3);
        assertEquals(3, result.getRowCount());
        assertEquals("0", result.getItemValue(0, "pkid"));
        assertEquals("未导入", result.getItemValue(0, "message"));
        assertEquals("1", result.getItemValue(1, "pkid"));
        assertEquals("导入成功", result.getItemValue(2, "message"));
        assertEquals(1, query("select * from t_gl_voucher_temp where accountsetid = 25061").getRowCount());
    }
}
