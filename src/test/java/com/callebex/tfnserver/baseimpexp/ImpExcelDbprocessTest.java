/*
 * Tests Excel upload, background import and export query for base data. workbook() builds xls or
 * xlsx bytes with POI, and upload() sends them in two chunks. "SYS:导入excel" starts a job whose id
 * finish() polls until it ends, and the tests then query the plan's target tables. Each import
 * plan is seeded in t_sys_impexp_doc (target tables, keys, sequences, optional post-processing
 * class) and t_sys_impexp_dtl (Excel title to column mappings and their flags). Uploaded file
 * names start with "8" so removeUploads() can delete them afterwards.
 */
package com.callebex.tfnserver.baseimpexp;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ImpExcelDbprocessTest extends ServerTestSupport {
    /**
     * The upload folder under the classes directory; the tests read the uploaded files from it
     * directly.
     */
    static File updir = new File(CurrentappHelper.getClassesdir(), "上传EXCEL文件");

    /**
     * A workbook of one sheet, or of each sheet of "a:b" with a null row between them; Date values get a date format, text
     * starting with "=" is a formula, an empty row is left out.
     */
    public static byte[] workbook(boolean xlsx, String sheet, Object[]... rows) throws Exception {
        // xlsx selects an XSSF workbook; otherwise an HSSF (.xls) workbook is built.
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        CellStyle datestyle = wb.createCellStyle();
        datestyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        String[] sheets = sheet.split(":");
        Sheet s = wb.createSheet(sheets[0]);
        // top is the index in rows of the current sheet's first row, so r - top is the row within
        // that sheet. For rows [h, a, null, h2, b], h2 at r=3 with top=3 lands on sheet row 0.
        for (int r = 0, top = 0; r < rows.length; r++) {
            if (rows[r] == null) {
                // The next sheet name is picked by the count of sheets already made, so the first
                // null opens sheets[1].
                s = wb.createSheet(sheets[wb.getNumberOfSheets()]);
                top = r + 1;
                continue;
            }
            // An empty array creates no row, but r - top still advances, so the sheet gets a blank
            // row there.
            if (rows[r].length == 0) continue;
            Row row = s.createRow(r - top);
            for (int c = 0; c < rows[r].length; c++) {
                Object v = rows[r][c];
                // A null leaves its cell unset, which gives a gap between columns.
                if (v == null) continue;
                Cell cell = row.createCell(c);
                if (v instanceof Number) cell.setCellValue(((Number) v).doubleValue());
                else if (v instanceof Date) {
                    cell.setCellValue((Date) v);
                    cell.setCellStyle(datestyle);
                } else if (v.toString().startsWith("=")) cell.setCellFormula(v.toString().substring(1));
                else cell.setCellValue(v.toString());
            }
        }
        // Computes every formula so the file stores its cached result; for example ="总"&"部" is
        // saved with the value 总部.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /** Uploads in two chunks. */
    public static void upload(String auth, String filename, byte[] bytes) {
        // Integer halving: 21 bytes split into 10 and 11, and the second chunk is sent with
        // startpos 10.
        int half = bytes.length / 2;
        assertOk(send(auth, "SYS:上传excel", params("startpos", "0", "finished", "false", "filename", filename, "baseinfo", ""),
                new BinfileCommand(Arrays.copyOfRange(bytes, 0, half))));
        assertOk(send(auth, "SYS:上传excel", params("startpos", "" + half, "finished", "true", "filename", filename, "baseinfo", ""),
                new BinfileCommand(Arrays.copyOfRange(bytes, half, bytes.length))));
    }

    /** Polls a background job until it has finished; the job's own reply starts at command 2. */
    public static ServerResponse finish(String auth, ServerResponse started) throws Exception {
        assertOk(started);
        // The job id comes from the second command of the start reply.
        String id = ((ParamCommand) started.commandAt(1)).getValue("transactionid");
        // Polls up to 300 times at 100 ms intervals, about 30 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            ServerResponse r = send(auth, "npserver:查询事务", params("transactionid", id));
            if (((ParamCommand) r.commandAt(1)).getValue("finished").equals("1")) return r;
            Thread.sleep(100);
        }
        throw new AssertionError("后台事务没有结束：" + id);
    }

    public static String messages(ServerResponse polled) {
        return ((ParamCommand) polled.commandAt(1)).getValue("messages");
    }

    @AfterAll
    public static void removeUploads() {
        // Deletes only names starting with "8". The folder itself is removed only if nothing else
        // is left in it.
        File[] files = updir.listFiles((d, name) -> name.startsWith("8"));
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        updir.delete();
    }

    @Test
    void uploadAppendsChunksInsideTheUploadFolderOnly() throws Exception {
        String auth = session("8001", "1", "8001");
        // Seven three-byte UTF-8 characters, 21 bytes, so the two chunks are 10 and 11 bytes.
        byte[] bytes = "第一块，第二块".getBytes("UTF-8");
        upload(auth, "8001.xls", bytes);
        // The stored file equals both chunks joined in order.
        assertArrayEquals(bytes, Files.readAllBytes(new File(updir, "8001.xls").toPath()));
        // A name containing "../" is refused, and the next assertion checks that nothing was
        // written in the parent folder.
        assertTrue(status(send(auth, "SYS:上传excel", params("startpos", "0", "finished", "true", "filename", "../8001.xls"),
                new BinfileCommand(bytes))).startsWith("-Error:invalid filename"));
        assertFalse(new File(updir.getParentFile(), "8001.xls").exists());
    }

    @Test
    void importReadsTheSheetIntoThePlanTablesInTheBackground() throws Exception {
        // Plan 8002 maps 凭证号 and 日期 to the voucher header and 借方 to entries. 凭证号 has onlyflag 1,
        // and 日期 has ifdate 1. 附件 has no sheet column and carries initvalue '2'.
        sql("insert into t_sys_impexp_doc (seqid, planname, pagename, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable,"
                        + " dtlpk, dtlseq, docundtlcol, accountsetflag) values (8002, '凭证8002', '凭证8002', 1, 't_gl_voucher', 'voucherid',"
                        + " 'x', 't_gl_voucherentry', 'entryid', 'x', 'voucherid', 1)",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate,"
                        + " initvalue) values (80021, 8002, 1, '凭证号', 'serialnum', 1, 1, 0, 1, 0, null),"
                        + " (80022, 8002, 2, '日期', 'credate', 1, 1, 0, 0, 1, null), (80023, 8002, 3, '借方', 'debit', 1, 0, 1, 0, 0, null),"
                        + " (80024, 8002, 4, '附件', 'attachments', 1, 1, 0, 0, 0, '2')");
        String auth = session("8002", "1", "8002");
        // GregorianCalendar months start at 0, so this is 5 January 2024.
        Date day = new GregorianCalendar(2024, 0, 5).getTime();
        // Two rows share 记-1, and the 记-2 row has an extra value under 备注, a title the plan does
        // not map.
        upload(auth, "8002.xls", workbook(false, "凭证8002", new Object[]{"凭证号", "日期", "借方", "备注"},
                new Object[]{"记-1", day, 100}, new Object[]{"记-1", day, 50.5}, new Object[]{"记-2", day, 30, "多余"}));
        ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", "8002.xls", "baseinfo", "凭证8002")));
        // The job's own status is +OK even though the unmapped 备注 column is reported in the
        // messages.
        assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        assertTrue(messages(done).contains("错误：没找到信息：凭证8002的导入方案对应的excel列备注"), messages(done));
        // Rows land in the _temp tables. The two 记-1 lines share one header, so there are two
        // vouchers.
        DBTableModel vouchers = query("select serialnum, credate, attachments, voucherid from t_gl_voucher_temp where accountsetid = 8002 order by serialnum");
        assertEquals(2, vouchers.getRowCount());
        assertEquals("2024-01-05 00:00:00", vouchers.getItemValue(0, "credate"));
        // attachments has no sheet column, so it takes the plan's initvalue '2'.
        assertEquals("2", vouchers.getItemValue(1, "attachments"));
        DBTableModel entries = query("select debit from t_gl_voucherentry_temp where voucherid = " + vouchers.getItemValue(0, "voucherid")
                + " order by debit");
        // Both 记-1 debits sit under the first voucher; ordered by debit they read 50.5 then 100.
        assertEquals("50.5", entries.getItemValue(0, "debit"));
        assertEquals("100", entries.getItemValue(1, "debit"));
    }

    @Test
    void importRunsEachSheetsPlanClassOverThatSheetsRows() throws Exception {
        deptPlan(8004, "部门8004", "DeptDynamic");
        // Plan 8005 imports accounts into t_gl_account and names AccountDynamic as its
        // post-processing class.
        sql("insert into t_sys_accountset (accountsetid, accountsetname) values (8004, 'a8004')",
                "insert into pub_formoney (fmid, fmflag, accountsetid) values (8004, 0, 8004)",
                "insert into t_gl_accounttype (accounttypeid, isleaf, typeflag, accountsetid) values (8004, 1, 101, 8004)",
                "insert into t_sys_impexp_doc (seqid, pagename, ifdocdtl, inserttoctable, docpk, docseq, accountsetflag, dynamicclassname)"
                        + " values (8005, '科目8004', 0, 't_gl_account', 'accountid', 't_gl_account_seq', 1,"
                        + " 'com.callebex.tfnserver.baseimpexp.dynamicclass.AccountDynamic')",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate)"
                        + " values (80051, 8005, 1, '科目编码', 'accountcode', 1, 1, 0, 1, 0), (80052, 8005, 2, '科目名称', 'accountname', 1, 1, 0, 0, 0),"
                        + " (80053, 8005, 3, '方向', 'direction', 1, 1, 0, 0, 0), (80054, 8005, 4, '科目类型', 'accounttypeid', 1, 1, 0, 0, 0)");
        String auth = session("8004", "1", "8004");
        // The null row splits the data into sheet 部门8004 (two departments) and sheet 科目8004 (two
        // accounts).
        upload(auth, "8004.xls", workbook(false, "部门8004:科目8004", new Object[]{"部门编码", "部门名称"}, new Object[]{"01", "总部"},
                new Object[]{"0101", "财务部"}, null, new Object[]{"科目编码", "科目名称", "方向", "科目类型"},
                new Object[]{"1001.01", "人民币", 1, 8004}, new Object[]{"1001", "库存现金", 1, 8004}));
        ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", "8004.xls", "baseinfo", "部门8004:科目8004")));
        assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        DBTableModel depts = query("select usestatus || ',' || companytype s from pub_company where accountsetid = 8004");
        assertEquals(2, depts.getRowCount());
        // Neither usestatus nor companytype is a sheet column, yet both departments read "1,0".
        assertEquals("1,0", depts.getItemValue(0, "s"));
        assertEquals("1,0", depts.getItemValue(1, "s"));
        // The sub-account 1001.01 comes before its parent 1001 in the sheet, yet its fullname
        // joins the parent's name and its stage reads 2.
        assertEquals("库存现金-人民币,2,rmb", query("select fullname || ',' || accountstage || ',' || opcode s from t_gl_account"
                + " where accountsetid = 8004 and accountcode = '1001.01'").getItemValue(0, "s"));

        // Row 03 has no name, so the job status is "-Error:部门名称必填". Department 02 is not kept
        // either: the count stays at the two from the first import.
        upload(auth, "8004.xls", workbook(false, "部门8004", new Object[]{"部门编码", "部门名称"}, new Object[]{"02", "销售部"}, new Object[]{"03"}));
        done = finish(auth, send(auth, "SYS:导入excel", params("filename", "8004.xls", "baseinfo", "部门8004")));
        assertEquals("-Error:部门名称必填", ((StringCommand) done.commandAt(2)).getString());
        assertEquals(2, query("select companyid from pub_company where accountsetid = 8004").getRowCount());
    }

    /** A department plan of the given page name and post-processing class (null for none) into pub_company. */
    static void deptPlan(int seqid, String page, String cls) throws Exception {
        // A null cls writes SQL null. The detail ids append 1 and 2 to seqid, so 8006 gives 80061
        // and 80062.
        sql("insert into t_sys_impexp_doc (seqid, pagename, ifdocdtl, inserttoctable, docpk, docseq, accountsetflag, dynamicclassname)"
                        + " values (" + seqid + ", '" + page + "', 0, 'pub_company', 'companyid', 'pub_company_seq', 1, "
                        + (cls == null ? "null" : "'com.callebex.tfnserver.baseimpexp.dynamicclass." + cls + "'") + ")",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate)"
                        + " values (" + seqid + "1, " + seqid + ", 1, '部门编码', 'companycode', 1, 1, 0, 1, 0),"
                        + " (" + seqid + "2, " + seqid + ", 2, '部门名称', 'companyname', 1, 1, 0, 0, 0)");
    }

    /**
     * Returns isleaf for one department code; it reads "" when nothing set it.
     */
    static String isleaf(String accountsetid, String companycode) throws Exception {
        return query("select isleaf from pub_company where accountsetid = " + accountsetid + " and companycode = '" + companycode + "'")
                .getItemValue(0, "isleaf");
    }

    /** Imports sheets "a:b" of department rows 01 and 02, as operator and account set id; the reply is +OK. */
    static ServerResponse importDeptSheets(String id, String sheets) throws Exception {
        // The id serves as both operator and account set id, and as the file name, which starts
        // with "8".
        String auth = session(id, "1", id);
        upload(auth, id + ".xls", workbook(false, sheets, new Object[]{"部门编码", "部门名称"}, new Object[]{"01", "总部"}, null,
                new Object[]{"部门编码", "部门名称"}, new Object[]{"02", "销售部"}));
        ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", id + ".xls", "baseinfo", sheets)));
        assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        return done;
    }

    @Test
    void aSheetWithNoPlanClassIsSkippedAndLaterSheetsStillRunTheirs() throws Exception {
        // Plan 无类8006 has no class, and it comes first among the sheets.
        deptPlan(8006, "无类8006", null);
        deptPlan(8007, "部门8006", "DeptDynamic");
        ServerResponse done = importDeptSheets("8006", "无类8006:部门8006");
        // The second sheet's class still runs after the classless sheet, and it marks department
        // 02 as a leaf.
        assertTrue(messages(done).contains("开始执行:部门8006的后期处理"), messages(done));
        assertEquals("1", isleaf("8006", "02"));
    }

    @Test
    void aSheetWhosePlanClassIsNotFoundOrCannotBeCreatedRunsNoClassOverItsRows() throws Exception {
        deptPlan(8008, "部门8008", "DeptDynamic");
        // Plan 未知8008 names a class that does not exist.
        deptPlan(8009, "未知8008", "NoSuchDynamic");
        ServerResponse done = importDeptSheets("8008", "部门8008:未知8008");
        assertTrue(messages(done).contains("没有找到后期处理类com.callebex.tfnserver.baseimpexp.dynamicclass.NoSuchDynamic"), messages(done));
        // The first sheet's class marks 01, while 02 from the unknown-class sheet stays unmarked.
        assertEquals("1", isleaf("8008", "01"));
        assertEquals("", isleaf("8008", "02"));
        // Plan 接口8010 names a class whose creation fails, as the expected message states.
        deptPlan(8010, "接口8010", "DynamicInterface");
        // This import reuses plan 部门8008 for its first sheet but runs under account set 8010.
        done = importDeptSheets("8010", "部门8008:接口8010");
        assertTrue(messages(done).contains("不能创建后期处理类com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface"), messages(done));
        assertEquals("", isleaf("8010", "02"));
    }

    @Test
    void exportQueryGivesThePlanTablesRowsOfTheGivenKeys() throws Exception {
        // Voucher 8031 has debits 10 and 20; voucher 8032 has one debit of 5.
        sql("insert into t_gl_voucher_temp (voucherid, accountsetid, serialnum) values (8031, 8003, '记-1'), (8032, 8003, '记-2')",
                "insert into t_gl_voucherentry_temp (entryid, voucherid, debit) values (80311, 8031, 10), (80312, 8031, 20), (80321, 8032, 5)");
        String auth = session("8003", "1", "8003");
        // The plan model has two rows. The first holds the plan-level settings plus serialnum as a
        // header column (docflag 1). The second leaves plan-level values empty and adds debit as a
        // detail column (dtlflag 1).
        String[] cols = {"ifdocdtl", "inserttoctable", "docpk", "insertdtltable", "docundtlcol", "accountsetflag", "docwheres",
                "colname", "expflag", "docflag", "dtlflag"};
        DBTableModel plan = model(cols, "1", "t_gl_voucher_temp", "voucherid", "t_gl_voucherentry_temp", "voucherid", "1", "debit > 5",
                "serialnum", "1", "1", "0", "", "", "", "", "", "", "", "debit", "1", "0", "1");
        // pkids is passed as a parenthesized SQL list of header keys.
        ServerResponse resp = send(auth, "SYS:基础资料导出数据查询", data(plan), params("pkids", "(8031, 8032)"));
        assertOk(resp);
        DBTableModel rows = dataAt(resp, 1);
        // docwheres "debit > 5" keeps 10 and 20 of voucher 8031 and drops the 5 of voucher 8032.
        // Header columns come back prefixed with D and detail columns with T, and 10 + 20 = 30.
        assertEquals(2, rows.getRowCount());
        assertEquals("记-1", rows.getItemValue(0, "Dserialnum"));
        assertEquals(30, Integer.parseInt(rows.getItemValue(0, "Tdebit")) + Integer.parseInt(rows.getItemValue(1, "Tdebit")));
    }

    @Test
    void importReadsEachCellUnderItsColumnsTitle() throws Exception {
        // The 上级 column has ifaccountset 1. It is looked up in pub_company: the sheet's code is
        // matched on companycode, filtered by companytype=[类型], and companyid is stored.
        sql("insert into t_sys_impexp_doc (seqid, pagename, ifdocdtl, inserttoctable, docpk, docseq, accountsetflag)"
                        + " values (26501, '部门26501', 0, 'pub_company', 'companyid', 'pub_company_seq', 1)",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate,"
                        + " ifaccountset, uniontable, wheres, unioncol, getcol) values (265011, 26501, 1, '部门编码', 'companycode', 1, 1, 0, 1, 0,"
                        + " 0, null, null, null, null), (265012, 26501, 2, '部门名称', 'companyname', 1, 1, 0, 0, 0, 0, null, null, null, null),"
                        + " (265013, 26501, 3, '日期', 'credate', 1, 1, 0, 0, 1, 0, null, null, null, null),"
                        + " (265014, 26501, 4, '类型', 'companytype', 1, 1, 0, 0, 0, 0, null, null, null, null),"
                        + " (265015, 26501, 5, '上级', 'inputmanid', 1, 1, 0, 0, 0, 1, 'pub_company', 'companytype=[类型]', 'companycode', 'companyid')",
                "insert into pub_company (companyid, companycode, companytype, accountsetid) values (26500, 'p', 1, 26501)");
        String auth = session("26501", "1", "26501");
        // The header leaves column 1 untitled, so the 备注 value under it has no mapping. 部门名称 is a
        // formula, and an empty row separates the two data rows. Row 02 has no date and no type.
        upload(auth, "8026501.xls", workbook(false, "部门26501", new Object[]{"部门编码", null, "部门名称", "日期", "类型", "上级"},
                new Object[]{"01", "备注", "=\"总\"&\"部\"", new GregorianCalendar(1940, 4, 1).getTime(), 1, "p"}, new Object[0],
                new Object[]{"02", null, "销售部", null, null, "p"}));
        Locale locale = Locale.getDefault();
        // The default locale is switched for the import and restored in the finally block whatever
        // the outcome.
        Locale.setDefault(new Locale("zh", "SG"));
        try {
            ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", "8026501.xls", "baseinfo", "部门26501")));
            assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        } finally {
            Locale.setDefault(locale);
        }
        DBTableModel depts = query("select companyname || ',' || credate || ',' || companytype || ',' || inputmanid s from pub_company"
                + " where accountsetid = 26501 and companyid <> 26500 order by companycode");
        assertEquals(2, depts.getRowCount());
        // The formula's cached value 总部 is read, May 1940 comes from month index 4, and the parent
        // code p resolves to company 26500.
        assertEquals("总部,1940-05-01 00:00:00,1,26500", depts.getItemValue(0, "s"));
        // The missing date and type stay empty, while the parent code p still resolves to 26500.
        assertEquals("销售部,,,26500", depts.getItemValue(1, "s"));
    }
}
