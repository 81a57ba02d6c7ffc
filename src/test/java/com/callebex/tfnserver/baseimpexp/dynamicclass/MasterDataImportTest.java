/*
 * Runs the generic Excel import for the master-data post-processing classes (accounts, parties,
 * departments, employees, projects, goods, units, stores, lots, aux attributes, settle types,
 * currencies, voucher types, bills of material) and checks the stored rows. imp is the shared
 * driver, also used by DocumentImportTest. It writes a plan and its columns into t_sys_impexp_doc
 * and t_sys_impexp_dtl, uploads a one-sheet workbook, reads it into temporary data and then runs
 * validation, whose status and row messages it returns. value flattens a query result into a
 * comma- and pipe-joined string so each test can assert a whole table in one line.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.File;

import org.junit.jupiter.api.Test;

import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.finish;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.upload;
import static com.callebex.tfnserver.baseimpexp.ImpExcelDbprocessTest.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each master-data post-processing class run by the generic import (smart:通用导入:校验导入数据)
 * under a plan that names it.
 */
class MasterDataImportTest extends ServerTestSupport {

    /**
     * Imports the rows into account set `set` under plan `plan` (also the operator) naming class
     * `cls`. tables: "table pk seq [dtltable dtlpk dtlseq link]"; cols: "[*|+]title[=colname]",
     * * a unique column, + a detail column. Gives the job's error, or each row's message joined by |.
     */
    static String imp(String set, int plan, String cls, String tables, String cols, Object[]... rows) throws Exception {
        // Padding lets a header-only spec still yield seven tokens. "t_gl_account accountid
        // t_gl_account_seq" gives t[3] to t[6] as "-", and t[3] being "-" turns the detail flag
        // off. A full seven-token spec leaves the padding unused.
        String[] t = (tables + " - - - -").split(" ");
        String[] c = cols.split(" ");
        // The plan is keyed by `plan`, so each call needs a plan number not used before in the
        // database. Its planname "p" + plan is what the two server commands name, and the class is
        // looked up in this package by cls.
        sql("insert into t_sys_impexp_doc (seqid, planname, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable, dtlpk, dtlseq,"
                + " docundtlcol, accountsetflag, dynamicclassname) values (" + plan + ", 'p" + plan + "', " + (t[3].equals("-") ? 0 : 1)
                + ", '" + t[0] + "', '" + t[1] + "', '" + t[2] + "', '" + t[3] + "', '" + t[4] + "', '" + t[5] + "', '" + t[6]
                + "', 1, 'com.callebex.tfnserver.baseimpexp.dynamicclass." + cls + "')");
        // Row 0 of the sheet holds the titles; the data rows follow unchanged.
        Object[][] sheet = new Object[rows.length + 1][];
        sheet[0] = new Object[c.length];
        for (int i = 0; i < c.length; i++) {
            // Strips a leading * or + and everything from the first '=': "*科目编码=accountcode"
            // becomes 科目编码. A bare token such as "direction" serves as both title and column name.
            String title = c[i].replaceAll("^[*+]|=.*", "");
            sheet[0][i] = title;
            // Column ids are plan × 100 + i, so they stay distinct across plans as long as a plan
            // has at most 100 columns. A + column is stored as detail only (docflag 0, dtlflag 1),
            // any other as header only, and * sets onlyflag. The column name is what follows the
            // last '=', or the whole token without its marker.
            sql("insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, coltype, impflag, docflag, dtlflag, onlyflag)"
                    + " values (" + (plan * 100 + i) + ", " + plan + ", " + i + ", '" + title + "', '" + c[i].replaceAll("^[*+]|.*=", "")
                    + "', 2, 1, " + (c[i].startsWith("+") ? "0, 1" : "1, 0") + ", " + (c[i].startsWith("*") ? 1 : 0) + ")");
        }
        // Rows shorter than the header, such as {"04"}, are kept short, so their trailing cells
        // are simply absent from the workbook.
        System.arraycopy(rows, 0, sheet, 1, rows.length);
        // The operator id is the plan number, which is why the imported rows show the plan in
        // inputmanid or preparerid.
        String auth = session("" + plan, "1", set);
        upload(auth, plan + ".xls", workbook(false, "s", sheet));
        // Reads sheet "s" with titles on row 1 and data from row 2; the empty end row leaves no
        // end bound. The plan title mapping is sent empty.
        finish(auth, send(auth, "smart:通用导入:读取临时数据", params("filename", plan + ".xls", "planname", "p" + plan),
                data(model(new String[]{"exceltitle", "plantitle"})),
                data(model(new String[]{"sheettitle", "titlerow", "beginrow", "endrow"}, "s", "1", "2", ""))));
        // The uploaded file is deleted after the read command and before validation, so a file of
        // that name is not left in the upload folder.
        new File(new File(CurrentappHelper.getClassesdir(), "上传EXCEL文件"), plan + ".xls").delete();
        // Validation is run by plan name as a plain string command.
        ServerResponse done = finish(auth, send(auth, "smart:通用导入:校验导入数据", new StringCommand("p" + plan)));
        String status = ((StringCommand) done.commandAt(2)).getString();
        // Any status other than +OK is returned as it stands, e.g. "-Error:Excel数据检查失败：…" when the
        // whole job is refused and no row is stored.
        if (!status.equals("+OK")) return status;
        // Dataset 3 holds one row per spreadsheet row; its message column is joined with | in row
        // order.
        DBTableModel result = dataAt(done, 3);
        String messages = result.getItemValue(0, "message");
        for (int row = 1; row < result.getRowCount(); row++) messages += "|" + result.getItemValue(row, "message");
        return messages;
    }

    /**
     * Columns are joined with commas and rows with |; null cells come out as empty fields, as in
     * "09,,".
     */
    static String value(String sql) throws Exception {
        DBTableModel dm = query(sql);
        String s = dm.getItemValue(0, 0);
        for (int c = 1; c < dm.getColumnCount(); c++) s += "," + dm.getItemValue(0, c);
        for (int row = 1; row < dm.getRowCount(); row++) {
            s += "|" + dm.getItemValue(row, 0);
            for (int c = 1; c < dm.getColumnCount(); c++) s += "," + dm.getItemValue(row, c);
        }
        return s;
    }

    @Test
    void accountsGetLevelsFullNamesAndLeafFlagsAndALeafParentHandsItsIdToTheNewChild() throws Exception {
        // Set 9001 starts with one leaf account 1002, whose id 9001 the test follows.
        sql("insert into t_sys_accountset (accountsetid, accountsetname) values (9001, 'a9001')",
                "insert into pub_formoney (fmid, fmflag, accountsetid) values (9001, 0, 9001)",
                "insert into t_gl_accounttype (accounttypeid, isleaf, typeflag, accountsetid) values (9001, 1, 101, 9001), (9002, 1, 601, 9001)",
                "insert into t_gl_account (accountid, accountcode, accountname, accountstage, isleaf, direction, accounttypeid, fmid,"
                        + " profitflag, usestatus, accountsetid) values (9001, '1002', '银行存款', 1, 1, 1, 9001, 9001, 0, 1, 9001)");
        String cols = "*科目编码=accountcode 科目名称=accountname direction accounttypeid";
        String[] table = {"t_gl_account accountid t_gl_account_seq"};
        // 1001.01 is listed before its parent 1001, so the import works out the hierarchy
        // regardless of row order.
        assertEquals("导入成功|导入成功|导入成功|导入成功", imp("9001", 9001, "AccountDynamic", table[0], cols,
                new Object[]{"1001.01", "人民币", "1", "9001"}, new Object[]{"1001", "库存现金", "1", "9001"},
                new Object[]{"1002.01", "建设", "1", "9001"}, new Object[]{"6001", "主营业务收入", "2", "9002"}));
        // accountstage counts the code's segments, and fullname joins the parent's name with '-'.
        // Parents 1001 and 1002 end up non-leaf, and only 6001, under type 9002, gets profitflag
        // 1. The seeded 1002 keeps its empty opcode.
        assertEquals("1001,库存现金,1,0,kcxj,9001,0|1001.01,库存现金-人民币,2,1,rmb,9001,0|1002,银行存款,1,0,,9001,0"
                        + "|1002.01,银行存款-建设,2,1,js,9001,0|6001,主营业务收入,1,1,zyywsr,9001,1",
                value("select accountcode, fullname, accountstage, isleaf, opcode, fmid, profitflag from t_gl_account"
                        + " where accountsetid = 9001 order by accountcode"));
        // The leaf 1002 handed its id 9001 to the new child 1002.01, so the parent ends up with a
        // different id.
        assertEquals("1002.01", value("select accountcode from t_gl_account where accountid = 9001"));

        // A full name that repeats an existing one refuses the whole job, and the count below
        // stays at 4 imported + 1 seeded = 5.
        assertEquals("-Error:Excel数据检查失败：科目名称：库存现金-人民币重复，无法导入！", imp("9001", 9002, "AccountDynamic", table[0], cols,
                new Object[]{"1001.02", "人民币", "1", "9001"}));
        assertEquals("5", value("select count(*) from t_gl_account where accountsetid = 9001"));
    }

    @Test
    void customersSuppliersAndDepartmentsAreEnabledAndKeptInTheCompanyTable() throws Exception {
        // The seeded department 销售部 is there for the name clash; account 9101 is non-leaf and 9102
        // a leaf.
        sql("insert into pub_company (companyid, companycode, companyname, accountsetid) values (9101, '09', '销售部', 9101)",
                "insert into t_gl_account (accountid, isleaf, accountsetid) values (9101, 0, 9101), (9102, 1, 9101)");
        // A customer name must not match any other name in the company table, departments
        // included.
        assertEquals("导入成功|Excel数据检查失败：名称 '销售部'与单位表中其他单位重复", imp("9101", 9101, "CustomerDynamic",
                "pub_customer customid pub_company_seq", "*customcode customname accountid1",
                new Object[]{"01", "甲公司", "9102"}, new Object[]{"02", "销售部"}));
        assertEquals("导入成功|Excel数据检查失败：应付科目不是明细科目", imp("9101", 9102, "SupplyerDynamic",
                "pub_supplyer supplyid pub_company_seq", "*supplycode supplyname accountid1",
                new Object[]{"01", "乙公司", "9102"}, new Object[]{"02", "丙公司", "9101"}));
        assertEquals("导入成功|Excel数据检查失败：部门名称必填", imp("9101", 9103, "DeptDynamic",
                "pub_company companyid pub_company_seq", "*companycode companyname", new Object[]{"03", "财务部"}, new Object[]{"04"}));
        assertEquals("1,1,9101", value("select usestatus, isleaf, inputmanid from pub_customer where accountsetid = 9101"));
        assertEquals("1,1", value("select usestatus, isleaf from pub_supplyer where accountsetid = 9101"));
        // Customers and suppliers also get a row in pub_company with companytype 1 or 2,
        // departments get 0, and all of them are enabled. The seeded row keeps its empty type and
        // status.
        assertEquals("01,甲公司,1,1|01,乙公司,2,1|03,财务部,0,1|09,销售部,,", value("select companycode, companyname, companytype,"
                + " usestatus from pub_company where accountsetid = 9101 order by companycode, companytype"));
        // Exactly the two party rows share their ids with pub_company rows, since both take ids
        // from pub_company_seq.
        assertEquals("2", value("select count(*) from pub_company where companyid in (select customid from pub_customer"
                + " union select supplyid from pub_supplyer) and accountsetid = 9101"));
    }

    @Test
    void aCodeThatStartsAnotherCodeOfTheAccountSetIsNoLeafAndASupplierEnablesOnlyItself() throws Exception {
        // The pre-existing supplier and customer coded 09 have no status, so the check below shows
        // whether an import enables only its own rows.
        sql("insert into t_gl_account (accountid, isleaf, accountsetid) values (29001, 1, 29001)",
                "insert into pub_supplyer (supplyid, supplycode, supplyname, accountsetid) values (29001, '09', '待审供应商', 29001)",
                "insert into pub_customer (customid, customcode, customname, accountsetid) values (29501, '09', '待审客户', 29001)");
        assertEquals("导入成功|导入成功", imp("29001", 29001, "DeptDynamic", "pub_company companyid pub_company_seq",
                "*companycode companyname", new Object[]{"03", "财务部"}, new Object[]{"0301", "出纳组"}));
        assertEquals("导入成功|导入成功", imp("29001", 29002, "SupplyerDynamic", "pub_supplyer supplyid pub_company_seq",
                "*supplycode supplyname accountid1", new Object[]{"01", "乙公司", "29001"}, new Object[]{"0101", "乙公司一厂", "29001"}));
        assertEquals("导入成功|导入成功", imp("29001", 29501, "CustomerDynamic", "pub_customer customid pub_company_seq",
                "*customcode customname accountid1", new Object[]{"01", "丁公司", "29001"}, new Object[]{"0101", "丁公司一厂", "29001"}));
        assertEquals("导入成功|导入成功|Excel数据检查失败：结算方式编码01已存在，导入失败！", imp("29001", 29003, "ExtSettleDynamic",
                "t_sys_ext_settle extid t_sys_ext_seq", "*extname extcode", new Object[]{"现金", "01"}, new Object[]{"现金支票", "0101"},
                new Object[]{"银行", "01"}));
        // 03 and 01 become non-leaf because 0301 and 0101 start with them; this is checked
        // separately per company type.
        assertEquals("0,03|1,0301|0,01|1,0101|0,01|1,0101", value("select isleaf, companycode from pub_company where accountsetid = 29001"
                + " order by companytype, companycode"));
        // Imported suppliers and customers are enabled with leaf flags that follow the prefix
        // rule, while the seeded 09 rows keep empty flags.
        assertEquals("01,0,1|01,0,1|0101,1,1|0101,1,1|09,,|09,,", value("select supplycode, isleaf, usestatus from pub_supplyer"
                + " where accountsetid = 29001 union all select customcode, isleaf, usestatus from pub_customer where accountsetid = 29001"
                + " order by 1"));
        // The settle-type plan puts extname first, and the third row is still refused because its
        // code 01 already exists.
        assertEquals("01,0|0101,1", value("select extcode, isleaf from t_sys_ext_settle where accountsetid = 29001 order by extcode"));
    }

    @Test
    void goodsWhosePlanImportsTheirAuxClassGetOneRowForIt() throws Exception {
        // This plan is written directly rather than through imp because it needs pagename and its
        // own column set, with auxclassid as a detail-only column.
        sql("insert into pub_goods_auxclass (auxclassid, auxclassname, accountsetid) values (29301, '颜色', 29301)",
                "insert into t_busi_units_dtl (unitid, unitsid, unit, isbasic, converrate, accountsetid) values (29301, 29301, '千克', 1, 1, 29301)",
                "insert into t_sys_impexp_doc (seqid, pagename, ifdocdtl, inserttoctable, docpk, docseq, insertdtltable, dtlpk, dtlseq,"
                        + " docundtlcol, accountsetflag, dynamicclassname) values (29301, '货品29301', 1, 'pub_goods', 'goodsid', 'pub_goods_seq',"
                        + " 'pub_goods_dtl', 'goodsdtlid', 'pub_goods_dtl_seq', 'goodsid', 1, 'com.callebex.tfnserver.baseimpexp.dynamicclass.GoodsDynamic')",
                "insert into t_sys_impexp_dtl (seqdtlid, seqid, sortno, exceltitle, colname, impflag, docflag, dtlflag, onlyflag, ifdate) values"
                        + " (293011, 29301, 1, '编码', 'goodscode', 1, 1, 0, 1, 0), (293012, 29301, 2, '名称', 'goodsname', 1, 1, 0, 0, 0),"
                        + " (293013, 29301, 3, '核算方式', 'accmode', 1, 1, 0, 0, 0), (293014, 29301, 4, '单位组', 'unitsid', 1, 1, 0, 0, 0),"
                        + " (293015, 29301, 5, '辅助属性', 'auxname', 1, 1, 0, 0, 0), (293016, 29301, 6, '大类', 'auxclassid', 1, 0, 1, 0, 0)");
        String auth = session("29301", "1", "29301");
        upload(auth, "29301.xls", workbook(false, "货品29301", new Object[]{"编码", "名称", "核算方式", "单位组", "辅助属性", "大类"},
                new Object[]{"01", "衬衫", "1", "29301", "颜色", "29301"}));
        // Runs the whole import through the single SYS:导入excel command, naming the plan by
        // pagename rather than planname.
        ServerResponse done = finish(auth, send(auth, "SYS:导入excel", params("filename", "29301.xls", "baseinfo", "货品29301")));
        assertEquals("+OK", ((StringCommand) done.commandAt(2)).getString());
        // One goods row with one detail row for its aux class, and the goods row is enabled.
        assertEquals("01,29301,1", value("select g.goodscode, d.auxclassid, g.usestatus from pub_goods g, pub_goods_dtl d"
                + " where g.goodsid = d.goodsid and g.accountsetid = 29301"));
    }

    @Test
    void employeesNeedADepartmentAndProjectsFactoriesAndPositionsAreImported() throws Exception {
        sql("insert into pub_employee (employeeid, employeecode, employeename, accountsetid) values (29502, '09', '待审员工', 9201)",
                "insert into pub_project (projectid, projectcode, projectname, accountsetid) values (29503, '09', '待审项目', 9201)");
        // The second employee has no department cell and is refused.
        assertEquals("导入成功|Excel数据检查失败：部门编码必填", imp("9201", 9201, "EmployeeDynamic",
                "pub_employee employeeid pub_employee_seq", "*employeecode employeename deptid",
                new Object[]{"01", "张三", "9201"}, new Object[]{"02", "李四"}));
        assertEquals("01,1|09,", value("select employeecode, usestatus from pub_employee where accountsetid = 9201 order by employeecode"));
        assertEquals("导入成功|导入成功", imp("9201", 9202, "ProjectDynamic", "pub_project projectid pub_project_seq",
                "*projectcode projectname", new Object[]{"01", "一期"}, new Object[]{"0101", "一期土建"}));
        // Imported projects get leaf flags from the code prefixes, usestatus 1 and a credate; the
        // seeded 09 keeps all three empty.
        assertEquals("01,0,1,2024-01-15 00:00:00|0101,1,1,2024-01-15 00:00:00|09,,,",
                value("select projectcode, isleaf, usestatus, credate from pub_project where accountsetid = 9201 order by projectcode"));
        assertEquals("导入成功", imp("9201", 9203, "BusiFactoryDynamic", "t_busi_factory factoryid t_busi_factory_seq",
                "*factorycode factoryname", new Object[]{"01", "一厂"}));
        assertEquals("导入成功", imp("9201", 9204, "PosDynamic", "t_busi_pos posid t_busi_pos_seq", "*posno storeid",
                new Object[]{"A1", "9201"}));
        assertEquals("一厂|A1", value("select factoryname from t_busi_factory where accountsetid = 9201"
                + " union all select posno from t_busi_pos where accountsetid = 9201"));
    }

    @Test
    void unitGroupsNeedOneBaseUnitAndGoodsTakeItWithTheirAuxClasses() throws Exception {
        String units = "t_busi_units unitsid t_busi_units_seq t_busi_units_dtl unitid t_busi_units_dtl_seq unitsid";
        // Group 01's two rows merge into one group with base unit 千克, while group 02's only unit
        // is not a base unit and is refused.
        assertEquals("导入成功|导入成功|Excel数据检查失败：该单位组没有指定基本单位", imp("9301", 9301, "BusiUnitsDynamic", units,
                "*unitscode unitsname +unit +isbasic +converrate", new Object[]{"01", "重量", "千克", "1", "1"},
                new Object[]{"01", "重量", "克", "0", "0.001"}, new Object[]{"02", "长度", "米", "0", "1"}));
        // Base unit first: each unit row gets convermode 1 and the account set of its group.
        assertEquals("千克,1,1,9301|克,0.001,1,9301", value("select d.unit, d.converrate, d.convermode, d.accountsetid from t_busi_units u,"
                + " t_busi_units_dtl d where u.unitsid = d.unitsid and u.accountsetid = 9301 order by d.isbasic desc"));

        sql("insert into pub_goods_auxclass (auxclassid, auxclassname, accountsetid) values (9301, '颜色', 9301)");
        // The only unit group of the set, read back as the goods' unitsid.
        String unitsid = value("select unitsid from t_busi_units where accountsetid = 9301");
        assertEquals("导入成功|导入成功|Excel数据检查失败：没有找到辅助属性大类尺码", imp("9301", 9302, "GoodsDynamic",
                "pub_goods goodsid pub_goods_seq", "*goodscode goodsname accmode unitsid auxname",
                new Object[]{"0101", "红茶", "4", unitsid, "颜色"}, new Object[]{"01", "茶叶", "1", unitsid},
                new Object[]{"02", "衬衫", "1", unitsid, "尺码"}));
        // 01 becomes non-leaf because 0101 starts with it, and both goods get the group's base
        // unit 千克. The accmode 4 row gets isbatch 1, and only it gets the aux class 9301 row; 尺码
        // has no class and that row is refused.
        assertEquals("01,0,0,0,1,千克,|0101,1,0,1,1,千克,9301", value("select g.goodscode, g.isleaf, g.islot, g.isbatch, g.usestatus,"
                + " u.unit, d.auxclassid from pub_goods g join t_busi_units_dtl u on u.unitid = g.unitid"
                + " left join pub_goods_dtl d on d.goodsid = g.goodsid where g.accountsetid = 9301 order by g.goodscode"));
    }

    @Test
    void storesEnableTheirPositionsAndLotsBelongToLotManagedGoods() throws Exception {
        String stores = "pub_store storeid pub_store_seq t_busi_pos posid t_busi_pos_seq storeid";
        // The two 一号库 rows merge into one store with two positions; 二号库 has none, and a null store
        // type is refused.
        assertEquals("导入成功|导入成功|导入成功|Excel数据检查失败：仓库类型必填", imp("9401", 9401, "StoreDynamic", stores,
                "*storename storetype +posno", new Object[]{"一号库", "1", "A1"}, new Object[]{"一号库", "1", "A2"},
                new Object[]{"二号库", "1"}, new Object[]{"三号库", null, "C1"}));
        assertEquals("一号库,A1,1|一号库,A2,1", value("select s.storename, p.posno, p.usestatus from pub_store s, t_busi_pos p"
                + " where s.storeid = p.storeid and s.accountsetid = 9401 order by p.posno"));
        // Two stores, since the refused 三号库 is not stored.
        assertEquals("2", value("select count(*) from pub_store where accountsetid = 9401"));

        sql("insert into pub_goods (goodsid, goodscode, islot, accountsetid) values (9401, '01', 1, 9401), (9402, '02', 0, 9401)",
                "insert into t_busi_factory (factoryid, factoryname, accountsetid) values (9401, '一厂', 9401)");
        // The lot for non-lot good 9402 is refused, and so is the unknown factory name.
        assertEquals("导入成功|Excel数据检查失败：该货品不是批号管理货品，导入失败！|Excel数据检查失败：指定的生产厂家与数据库不一致",
                imp("9401", 9402, "LotDynamic", "t_busi_lot lotid t_busi_lot_seq", "*lotno goodsid factoryname",
                        new Object[]{"L1", "9401", "一厂"}, new Object[]{"L2", "9402"}, new Object[]{"L3", "9401", "二厂"}));
        assertEquals("L1", value("select lotno from t_busi_lot where accountsetid = 9401"));
    }

    @Test
    void auxAttributesSettleTypesCurrenciesAndVoucherTypes() throws Exception {
        String aux = "pub_goods_auxclass auxclassid pub_goods_auxclass_seq pub_goods_aux auxid pub_goods_aux_seq auxclassid";
        // The duplicate code L under 尺码 refuses that row, and the other 尺码 row reports 未导入 instead
        // of being stored, so the whole class is dropped.
        assertEquals("导入成功|导入成功|Excel数据检查失败：大类尺码下的辅助属性编码不能相同！|未导入", imp("9501", 9501, "AuxDynamic", aux,
                "*auxclassname +auxcode +auxname", new Object[]{"颜色", "R", "红"}, new Object[]{"颜色", "B", "蓝"},
                new Object[]{"尺码", "L", "大"}, new Object[]{"尺码", "L", "特大"}));
        // Only the 颜色 class's two attributes are visible through the view.
        assertEquals("颜色,B,蓝|颜色,R,红", value("select auxclassname, auxcode, auxname from pub_goods_aux_v where accountsetid = 9501"
                + " order by auxcode"));
        assertEquals("导入成功|导入成功", imp("9501", 9502, "ExtSettleDynamic", "t_sys_ext_settle extid t_sys_ext_seq",
                "*extcode extname", new Object[]{"01", "现金"}, new Object[]{"02", "支票"}));
        assertEquals("01,1|02,1", value("select extcode, isleaf from t_sys_ext_settle where accountsetid = 9501 order by extcode"));
        assertEquals("导入成功", imp("9501", 9503, "FormoneyDynamic", "pub_formoney fmid pub_formoney_seq", "*fmname symbol exchange",
                new Object[]{"美元", "$", "7.1"}));
        assertEquals("美元,7.1", value("select fmname, exchange from pub_formoney where accountsetid = 9501"));
        // A serial number length of 0 is refused.
        assertEquals("导入成功|Excel数据检查失败：凭证号长度不能为空、零或负数！", imp("9501", 9504, "VouchertypeDynamic",
                "t_gl_vouchertype vouchertypeid t_gl_vouchertype_seq", "*vouchertypename shortname serialnumlen",
                new Object[]{"记账凭证", "记", "4"}, new Object[]{"收款凭证", "收", "0"}));
        assertEquals("记账凭证", value("select vouchertypename from t_gl_vouchertype where accountsetid = 9501"));
    }

    @Test
    void billsOfMaterialGetABillNumberAndStandardQuantitiesAndStayOneLevelDeep() throws Exception {
        // Units 千克 (rate 1) and 克 (rate 0.001) for the goods, one period for 2024/1, and a BOM
        // number rule whose date format ends in '-'.
        sql("insert into t_busi_units_dtl (unitid, unitsid, unit, converrate, accountsetid) values (9601, 9601, '千克', 1, 9601),"
                        + " (9602, 9601, '克', 0.001, 9601)",
                "insert into pub_goods (goodsid, goodscode, unitid, accountsetid) values (9601, 'P', 9601, 9601), (9602, 'M1', 9601, 9601),"
                        + " (9603, 'M2', 9601, 9601)",
                "insert into t_sys_period (periodid, accyear, accmonth, begindate, enddate, accountsetid) values"
                        + " (9601, 2024, 1, '2024-01-01 00:00:00', '2024-01-31 23:59:59', 9601)",
                "insert into t_busi_billno_rule (ruleid, accountsetid, billtypes, prefix, dateformat, numlen, reset) values"
                        + " (9601, 9601, 10, 'BOM', 'yyyymm-', 3, 2)");
        String bom = "t_busi_bom bomid t_busi_bom_seq t_busi_bom_dtl bomdtlid t_busi_bom_dtl_seq bomid";
        // The two rows for product 9601 merge into one BOM. 9602 is already a material of that
        // BOM, so making it a product is refused, which keeps every BOM one level deep.
        assertEquals("导入成功|导入成功|Excel数据检查失败：产品已存在材料中，不能导入！", imp("9601", 9601, "BOMDynamic", bom,
                "*productid productuseunitid productuseqty +materialid +materialuseunitid +materialuseqty",
                new Object[]{"9601", "9601", "2", "9602", "9602", "500"}, new Object[]{"9601", "9601", "2", "9603", "9601", "1"},
                new Object[]{"9602", "9601", "1", "9603", "9601", "1"}));
        // Number from rule 9601: prefix BOM, then 202401- from 'yyyymm-', then three digits. The
        // BOM is stored with usestatus 0 and the plan as inputmanid.
        assertEquals("BOM202401-001,2024,1,2,9601,0,9601", value("select billno, accyear, accmonth, productqty, productunitid, usestatus,"
                + " inputmanid from t_busi_bom where accountsetid = 9601"));
        // Material quantities are kept in the base unit: 500 of 克 at 0.001 gives 0.5 in unit 9601,
        // and 1 of 千克 stays 1.
        assertEquals("9602,0.5,9601|9603,1,9601", value("select materialid, materialqty, materialunitid from t_busi_bom_dtl"
                + " where accountsetid = 9601 order by materialid"));
    }
}
