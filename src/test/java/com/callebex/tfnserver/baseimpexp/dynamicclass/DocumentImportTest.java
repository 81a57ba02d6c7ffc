/*
 * Runs the generic Excel import for the document post-processing classes (sales and purchase
 * documents and invoices, advance receipts and payments, opening stock, vouchers) through
 * MasterDataImportTest.imp, then reads the stored rows back with value and compares them as comma-
 * and pipe-joined strings. A static block seeds the shared reference data once, when the class
 * loads: periods, bill-number rules, parties, currencies, goods, units, lot, position, aux
 * attributes and one checkout row. Each import uses its own plan number, because imp inserts plan
 * rows keyed by that number and the plan also serves as the operator. messages turns the joined
 * result into a list so the per-row outcomes can be compared in order.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.npserver.server.ServerTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.callebex.tfnserver.baseimpexp.dynamicclass.MasterDataImportTest.imp;
import static com.callebex.tfnserver.baseimpexp.dynamicclass.MasterDataImportTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each document post-processing class run by the generic import under a plan that names it
 * (MasterDataImportTest.imp); the business documents in account set 10001, vouchers in 10003.
 */
class DocumentImportTest extends ServerTestSupport {
    /**
     * Prefix that the import puts before a rejected row's text; tests either expect it literally
     * or strip it with replace(E, "") before comparing.
     */
    static final String E = "Excel数据检查失败：";

    static {
        // Seeding happens in a static initializer so the rows exist before any test method runs,
        // whatever order the tests run in.
        try {
            sql("insert into t_sys_period (periodid, accyear, accmonth, begindate, enddate, accountsetid) values"
                            + " (10001, 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 10001), (10003, 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 10003)",
                    "insert into t_busi_billno_rule (ruleid, accountsetid, billtypes, prefix, dateformat, numlen, reset) values"
                            + " (10001, 10001, 1, 'SU', 'yyyymm', 3, 2), (10002, 10001, 2, 'SA', 'yyyymm', 3, 2), (10003, 10001, 3, 'ST', 'yyyymm', 3, 2),"
                            + " (10005, 10001, 5, 'SUINV', 'yyyymm', 3, 2), (10006, 10001, 6, 'SAINV', 'yyyymm', 3, 2),"
                            + " (10007, 10001, 7, 'REC', 'yyyymm', 3, 2), (10008, 10001, 8, 'PAY', 'yyyymm', 3, 2)",
                    "insert into pub_customer (customid, customname, accountsetid) values (10001, '客户甲', 10001)",
                    "insert into pub_supplyer (supplyid, supplyname, accountsetid) values (10001, '供应商甲', 10001)",
                    "insert into pub_employee (employeeid, employeename, accountsetid) values (10001, '张三', 10001)",
                    "insert into pub_company (companyid, companyname, companytype, accountsetid) values (10001, '销售部', 0, 10001)",
                    "insert into pub_formoney (fmid, exchange, fmflag, accountsetid) values (10001, 1, 0, 10001), (10002, 6.5, 1, 10001),"
                            + " (10011, 1, 0, 10003), (10012, 6.5, 1, 10003), (10013, null, 3, 10003)",
                    "insert into pub_goods (goodsid, goodsname, unitid, islot, accountsetid) values (10001, '螺丝', 10011, 0, 10001),"
                            + " (10002, '药品', 10011, 1, 10001), (10003, '衬衫', 10011, 0, 10001)",
                    "insert into t_busi_units_dtl (unitid, unitsid, isbasic, converrate, accountsetid) values (10011, 10001, 1, 1, 10001),"
                            + " (10012, 10001, 0, 12, 10001)",
                    "insert into t_busi_lot (lotid, goodsid, accountsetid) values (10001, 10002, 10001)",
                    "insert into t_busi_pos (posid, storeid, accountsetid) values (10001, 10001, 10001)",
                    "insert into pub_goods_dtl (goodsdtlid, goodsid, auxclassid, accountsetid) values (10001, 10003, 10001, 10001),"
                            + " (10002, 10003, 10002, 10001)",
                    "insert into pub_goods_aux (auxid, auxclassid, auxcode, auxname, accountsetid) values (10001, 10001, 'R', '红', 10001),"
                            + " (10002, 10001, 'B', '蓝', 10001), (10003, 10002, 'L', '大', 10001)",
                    "insert into t_busi_period_checkout (accountsetid, accyear, accmonth, checkout) values (10002, 2024, 1, 1)");
        } catch (Exception e) {
            // A static block cannot throw a checked exception, so the failure is wrapped; the
            // class then fails to load and no test runs against partly seeded data.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Column spec shared by the sales and purchase tests: `person` names the column behind the
     * person title (salerid or buyerid). The leading * makes 单号 the unique column, so rows with
     * the same number form one document (the two X1 rows give one header), and + marks the six
     * detail columns. The 13 titles match the 13 values of every row array below.
     */
    static String docs(String person) {
        return "*单号=billno 日期=busidate 客户=customid 供应商=supplyid 人员=" + person + " 部门=deptid 币别=fmid +货品=goodsid"
                + " +单位=goodsuseunitid +数量=goodsuseqty +单价=useprice +税率=taxrate +税额=taxmoney";
    }

    @Test
    void salesDocumentsGetAmountsWithoutTaxBillNumbersAndTheirPeriodOrAreRefused() throws Exception {
        // One business date inside period 10001 (2024-01-01 to 2024-01-31), reused by every row
        // that should pass the date check.
        String h = "2024-01-10";
        // One message per spreadsheet row, in row order. Both X1 rows succeed; X2 to X9 each break
        // exactly one rule: empty date, empty customer, empty goods, empty unit, zero price,
        // negative quantity, negative tax and negative tax rate.
        assertEquals(Arrays.asList("导入成功", "导入成功", E + "业务日期必填", E + "客户编码不能为空", E + "货品编码不能为空！",
                E + "使用单位不能为空！", E + "单价不能为空、零或负数！", E + "使用单位数量不能为空、零或负数！", E + "税额不能为负数！",
                E + "税率不能为负数！"), messages(imp("10001", 10001, "SaSellDynamic",
                "t_sa_sell sellid t_sa_sell_seq t_sa_sell_dtl selldtlid t_sa_sell_dtl_seq sellid", docs("salerid"),
                new Object[]{"X1", h, "10001", "", "10001", "10001", "10002", "10001", "10012", "2", "50", "13", ""},
                new Object[]{"X1", h, "10001", "", "10001", "10001", "10002", "10001", "10011", "3", "10", "0", "1.5"},
                new Object[]{"X2", "", "10001", "", "", "", "", "10001", "10011", "1", "1", "0", ""},
                new Object[]{"X3", h, "", "", "", "", "", "10001", "10011", "1", "1", "0", ""},
                new Object[]{"X4", h, "10001", "", "", "", "", "", "10011", "1", "1", "0", ""},
                new Object[]{"X5", h, "10001", "", "", "", "", "10001", "", "1", "1", "0", ""},
                new Object[]{"X6", h, "10001", "", "", "", "", "10001", "10011", "1", "0", "0", ""},
                new Object[]{"X7", h, "10001", "", "", "", "", "10001", "10011", "-1", "1", "0", ""},
                new Object[]{"X8", h, "10001", "", "", "", "", "10001", "10011", "1", "1", "0", "-1"},
                new Object[]{"X9", h, "10001", "", "", "", "", "10001", "10011", "1", "1", "-1", ""})));
        // Header of X1: the number comes from rule 10002 (billtypes 2, prefix SA, yyyymm, three
        // digits) and the spreadsheet number is kept in orgbillno. The period 2024/1 is the one
        // holding 2024-01-10, and the names are looked up from the ids. Currency 10002 has rate
        // 6.5, so total 130 gives curtotal 845. inputmanid 10001 is the plan number that imp uses
        // as operator.
        assertEquals("SA202401001,X1,2024,1,客户甲,张三,销售部,10002,6.5,130,845,1,1,0,10001", value("select billno, orgbillno, accyear,"
                + " accmonth, customname, salername, deptname, fmid, exchange, total, curtotal, initflag, billtypes, usestatus, inputmanid"
                + " from t_sa_sell where accountsetid = 10001"));
        // Line trace, first row: unit 10012 converts at 12, so 2 units give goodsqty 24. Money is
        // 2 × 50 = 100 and curmoney 650 at rate 6.5. With the tax cell empty and rate 13, tax is
        // 100 × 13 / 113 = 11.50, and 650 × 13 / 113 = 74.78. Second row: 3 × 10 = 30, curmoney
        // 195, the given tax 1.5 is kept and becomes 9.75 at rate 6.5.
        assertEquals("24,10011,100,650,11.5,74.78|3,10011,30,195,1.5,9.75", value("select goodsqty, goodsunitid, money, curmoney,"
                + " taxmoney, curtaxmoney from t_sa_sell_dtl where accountsetid = 10001 order by money desc"));

        // no period holds the date: the number is issued in the operator's period
        assertEquals("导入成功", imp("10001", 10002, "SaInvoiceDynamic", "t_sa_invoice invoiceid t_sa_invoice_seq t_sa_invoice_dtl"
                        + " invoicedtlid t_sa_invoice_dtl_seq invoiceid", docs("salerid"),
                new Object[]{"I1", "2023-06-01", "10001", "", "", "", "", "10001", "10011", "4", "2.5", "17", ""}));
        // Period columns stay empty, and with the currency cell empty fmid is 10001 at rate 1.
        // Total is 4 × 2.5 = 10 and tax 10 × 17 / 117 = 1.45. The number comes from rule 10006
        // (prefix SAINV).
        assertEquals("SAINV202401001,,,10001,1,10,1.45,1.45", value("select billno, accyear, accmonth, fmid, exchange, total, taxmoney,"
                + " curtaxmoney from t_sa_invoice m, t_sa_invoice_dtl d where m.invoiceid = d.invoiceid and m.accountsetid = 10001"));
    }

    @Test
    void purchaseDocumentsCostTheirLinesWithoutTax() throws Exception {
        // P1 succeeds; P2 has no supplier and gets the purchase message, which ends in "！", unlike
        // the supplier invoice's message below.
        assertEquals(Arrays.asList("导入成功", E + "供应商编码不能为空！"), messages(imp("10001", 10003, "SuPurchaseDynamic",
                "t_su_purchase purchaseid t_su_pruchase_seq t_su_purchase_dtl purchasedtlid t_su_pruchase_dtl_seq purchaseid",
                docs("buyerid"), new Object[]{"P1", "2024-01-11", "", "10001", "10001", "", "10002", "10001", "10011", "2", "50", "17", "10"},
                new Object[]{"P2", "2024-01-11", "", "", "", "", "", "10001", "10011", "2", "50", "17", ""})));
        // P1 trace: 2 × 50 = 100 at rate 6.5 gives curtotal 650. The given tax 10 becomes
        // curtaxmoney 65, costmoney is 650 − 65 = 585, and costprice is 585 / 2 = 292.5.
        assertEquals("SU202401001,供应商甲,张三,100,650,65,585,292.5", value("select billno, supplyname, buyername, total, curtotal,"
                + " curtaxmoney, costmoney, costprice from t_su_purchase m, t_su_purchase_dtl d where m.purchaseid = d.purchaseid"
                + " and m.accountsetid = 10001"));
        assertEquals(Arrays.asList("导入成功", E + "供应商编码不能为空"), messages(imp("10001", 10004, "SuInvoiceDynamic",
                "t_su_invoice invoiceid t_su_invoice_seq t_su_invoice_dtl invoicedtlid t_su_invoice_dtl_seq invoiceid", docs("buyerid"),
                new Object[]{"V1", "2024-01-11", "", "10001", "", "", "", "10001", "10011", "3", "10", "13", ""},
                new Object[]{"V2", "2024-01-11", "", "", "", "", "", "10001", "10011", "3", "10", "13", ""})));
        // V1 trace: total 3 × 10 = 30; with the tax cell empty, tax is 30 × 13 / 113 = 3.45,
        // costmoney 30 − 3.45 = 26.55 and costprice 26.55 / 3 = 8.85.
        assertEquals("SUINV202401001,30,3.45,26.55,8.85", value("select billno, total, taxmoney, costmoney, costprice"
                + " from t_su_invoice m, t_su_invoice_dtl d where m.invoiceid = d.invoiceid and m.accountsetid = 10001"));
    }

    @Test
    void advanceReceiptsAndPaymentsAreConvertedAndNumberedUntilTheBusinessSystemStarts() throws Exception {
        // No unique column here, so every row is a separate receipt or payment, and one spec
        // serves both classes with the unused party column left blank.
        String cols = "日期=busidate 客户=customid 供应商=supplyid 业务员=salerid 采购员=buyerid 币别=fmid 金额=total";
        // Receipt failures carry the text of a java.lang.Exception after the prefix. In order, the
        // rows fail for an empty amount, an empty customer and an empty date.
        assertEquals(Arrays.asList("导入成功", E + "java.lang.Exception: 金额为空，不能导入！", E + "java.lang.Exception: 客户必填！",
                E + "java.lang.Exception: 业务日期必填"), messages(imp("10001", 10005, "AdvSarecDynamic", "t_acc_sarec sarecid t_acc_sarec_seq",
                cols, new Object[]{"2024-01-12", "10001", "", "10001", "", "10002", "100"},
                new Object[]{"2024-01-12", "10001", "", "", "", "", ""}, new Object[]{"2024-01-12", "", "", "", "", "", "1"},
                new Object[]{"", "10001", "", "", "", "", "1"})));
        // Receipt trace: 100 at rate 6.5 gives curtotal 650; the number REC202401001 comes from
        // rule 10007.
        assertEquals("REC202401001,2024,1,客户甲,张三,6.5,650,2,0,1", value("select billno, accyear, accmonth, customname, salername,"
                + " exchange, curtotal, billtypes, usestatus, initflag from t_acc_sarec where accountsetid = 10001"));
        assertEquals(Arrays.asList("导入成功", E + "供应商必填！", E + "业务日期必填！"), messages(imp("10001", 10006, "AdvSupayDynamic",
                "t_acc_supay supayid T_ACC_SUPAY_SEQ", cols, new Object[]{"2024-01-12", "", "10001", "", "10001", "", "80"},
                new Object[]{"2024-01-12", "", "", "", "", "", "1"}, new Object[]{"", "", "10001", "", "", "", "1"})));
        // With the currency cell empty the payment takes fmid 10001 at rate 1, so curtotal equals
        // the amount 80; the PAY prefix comes from rule 10008.
        assertEquals("PAY202401001,供应商甲,张三,10001,1,80", value("select billno, supplyname, buyername, fmid, exchange, curtotal"
                + " from t_acc_supay where accountsetid = 10001"));

        // Account set 10002 is where the checkout row for 2024/1 is seeded. The whole job is
        // refused, so imp returns the status text with its -Error: prefix instead of per-row
        // messages.
        assertEquals("-Error:" + E + "业务系统已经启用，不能导入", imp("10002", 10007, "AdvSupayDynamic", "t_acc_supay supayid"
                + " T_ACC_SUPAY_SEQ", cols, new Object[]{"2024-01-12", "", "10001", "", "", "", "80"}));
    }

    @Test
    void openingStockGetsABatchAPostedStockInDocumentAndItsBalance() throws Exception {
        // Fifteen stock rows, each aimed at one rule; the prefix is stripped so the list compares
        // plain texts.
        List<String> results = messages(imp("10001", 10008, "StInitDynamic", "t_st_io_init initid t_st_io_init_seq",
                "仓库=storeid 货位=posid 货品=goodsid 辅助属性=goodsauxcode 批号=lotid 数量=goodsqty 单价=price",
                new Object[]{"10001", "10001", "10002", "", "10001", "5", "2.5"}, new Object[]{"10001", "", "10003", "R/L", "", "3", ""},
                new Object[]{"10001", "", "10003", "R/L", "", "1", ""}, new Object[]{"10001", "", "10001", "", "", "0", ""},
                new Object[]{"10001", "", "", "", "", "1", ""}, new Object[]{"", "", "10001", "", "", "1", ""},
                new Object[]{"10001", "", "10001", "R", "", "1", ""}, new Object[]{"10001", "", "10003", "", "", "1", ""},
                new Object[]{"10001", "", "10003", "R", "", "1", ""}, new Object[]{"10001", "", "10003", "R/B", "", "1", ""},
                new Object[]{"10001", "", "10003", "R/X", "", "1", ""}, new Object[]{"10001", "", "10002", "", "", "1", ""},
                new Object[]{"10001", "", "10001", "", "10001", "1", ""}, new Object[]{"10001", "", "10002", "", "10009", "1", ""},
                new Object[]{"10001", "10009", "10001", "", "", "1", ""}).replace(E, ""));
        // In row order: a lot good with lot and price, and an aux good with R/L, succeed.
        // Repeating R/L is a duplicate, quantity 0 is refused, then come missing goods and missing
        // store. Then the aux rules: aux given for goods without classes, none given, R missing
        // class 10002's attribute, R/B two from one class, and unknown X. Then the lot rules: lot
        // missing, lot on a non-lot good, and lot 10009 not belonging to the good. Last, position
        // 10009 does not belong to store 10001.
        assertEquals(Arrays.asList("导入成功", "导入成功", "相同仓库、货位、货品、货品辅助属性、批号的信息已存在，不能导入。", "基本单位数量必须大于0。",
                "货品不能为空", "仓库不能为空", "货品为不指定辅助属性，不能填写辅助属性", "货品指定了辅助属性，辅助属性编码必填",
                "货品指定的每个辅助属性大类都应该有辅助属性", "同一辅助属性大类下的辅助属性只能指定一个", "辅助属性X与货品指定的辅助属性大类不一致",
                "货品为批号管理，批号必填", "货品不是批号管理，批号必须为空", "该批号与货品不一致，请填写有效的批号", "该货位与指定仓库不一致"),
                results);
        // goodsauxname holds "红,大", so its comma shows up as an extra field in the joined string.
        // isskflag is empty on the unpriced row.
        assertEquals("10002,10011,,1,1,2024,1|10003,10011,红,大,1,,2024,1", value("select goodsid, goodsunitid, goodsauxname, usestatus,"
                + " isskflag, accyear, accmonth from t_st_io_init where accountsetid = 10001 order by goodsid"));
        // Each imported good gets a batch, but the left join shows a balance row only for the
        // priced one: 5 × 2.5 = 12.5. Good 10003 has a batch with no balance.
        assertEquals("5,2.5,12.5,2024,1,10002|,,,,,10003", value("select r.beginqty, r.price, r.beginmoney, r.accyear, r.accmonth, b.goodsid from t_busi_batch b"
                + " left join t_sk_rem_init r on r.batchid = b.batchid where b.accountsetid = 10001 order by b.goodsid"));
        // Each successful init row gets its own posted stock-in document, numbered in sequence
        // from rule 10003 (prefix ST). Money stays empty where no price was given.
        assertEquals("ST202401001,1,1,1,10002,5,12.5|ST202401002,1,1,1,10003,3,", value("select billno, inoutflag, m.usestatus, keepflag,"
                + " goodsid, goodsqty, money from t_st_io_doc m, t_st_io_dtl d where m.inoutid = d.inoutid and m.comefrom = 0"
                + " and m.accountsetid = 10001 order by billno"));
    }

    /**
     * Eighteen voucher columns. The * makes 凭证号 the unique column, so rows sharing a number form
     * one voucher, and the + columns are entry-level.
     */
    static final String VOUCHER = "*凭证号=serialnum 日期=credate 凭证字=vouchertypeid 附件=attachments +科目=accountid +币别=fmid"
            + " +借方=debit +贷方=credit +原币借方=fmdebit +原币贷方=fmcredit +借方数量=debitqty +贷方数量=creditqty +货品=goodsid"
            + " +业务编号=businessno +结算方式=settletypeid +票号=settleno +部门=deptid +业务日期=businessdate";

    /** A voucher row: 100 debit to cash in the local currency, with the given "标题=值" changes */
    static Object[] entry(String serial, String... changes) {
        // Titles in column order, with the markers and "=colname" removed, so an index here is
        // also an index into the row array.
        List<String> titles = Arrays.asList(VOUCHER.replaceAll("[*+]|=\\w+", "").split(" "));
        // Default row: voucher type 10001, one attachment, account 10001 in currency 10011, debit
        // 100, everything else empty.
        Object[] row = {serial, "2024-01-20", "10001", "1", "10001", "10011", "100", "", "", "", "", "", "", "", "", "", "", ""};
        // The value is everything after the first '=', so "借方=" blanks a cell. A title missing
        // from VOUCHER gives index −1 and the assignment throws.
        for (String c : changes) row[titles.indexOf(c.split("=")[0])] = c.substring(c.indexOf('=') + 1);
        return row;
    }

    @Test
    void vouchersAreCheckedAgainstTypeAccountsAndPeriodAndSavedBalancedWithNewNumbers() throws Exception {
        // Set 10003 gets voucher type 记 with serial length 4, two GL parameters, six accounts with
        // different flags (6001 is the non-leaf one), and an existing voucher 记0005 for the
        // duplicate-number check.
        sql("insert into t_gl_vouchertype (vouchertypeid, shortname, serialnumlen, accountsetid) values (10001, '记', 4, 10003)",
                "insert into t_sys_param (paramid, paramcode, paramvalue, accountsetid) values (10001, 'GL.07', '1', 10003),"
                        + " (10002, 'GL.19', '1', 10003)",
                "insert into t_gl_account (accountid, accountcode, fmid, isleaf, cashflag, busiaccounting, numberaccounting,"
                        + " goodsaccounting, accountsetid) values (10001, '1001', 10011, 1, 1, 0, 0, 0, 10003),"
                        + " (10002, '1002', 10013, 1, 2, 0, 0, 0, 10003), (10003, '1122', 10011, 1, 0, 1, 0, 0, 10003),"
                        + " (10004, '1405', 10011, 1, 0, 0, 1, 1, 10003), (10005, '1403', 10011, 1, 0, 0, 1, 0, 10003),"
                        + " (10006, '6001', 10011, 0, 0, 0, 0, 0, 10003)",
                "insert into t_gl_voucher (voucherid, accountsetid, accyear, accmonth, vouchertypeid, voucherno, serialnum)"
                        + " values (10001, 10003, 2024, 1, 10001, '0005', '记0005')");
        // Account shorthands: 10002 is the bank account whose currency is 10013; 10005 is flagged
        // for quantity accounting.
        String bank = "科目=10002";
        String qty = "科目=10005";
        // One message per row, in order. 记0001's two rows balance: a 100 debit with quantity 5,
        // and a 100 credit in currency 10012 with original amount 15.38. Each later voucher breaks
        // one rule, and 记0031's lone 100 debit fails the balance check (100.00 against 0.00).
        assertEquals(Arrays.asList("导入成功", "导入成功", "凭证号记0005重复，不能导入", "凭证号：记01长度不符合凭证字要求，不能导入！",
                "凭证号：记0010的 没有找到对应的凭证字，不能继续导入", "凭证号：记0011的 凭证字没有找到，不能继续导入",
                "凭证号：记0012的 制单日期为空不能导入", "取制单日期对应的会计期间错误", "附件张数不能为负数！", "科目：6001非明细科目，不能导入！",
                "业务日期必须小于等于制单日期", "分录没有指定币别，不能导入！", "分录币别和科目定义币别不符，不能导入！", "数量借贷不能都为0或空！",
                "数量借贷不能都有值！", "数量不能为负数！", "没有指定货品信息", "没有找到货品信息", "本币借贷不能都为0或空！", "本币借贷不能同时有值！",
                "原币借贷不能都为0或空！", "原币借贷不能同时有值！", "往来业务核算科目，必须填写业务编号", "银行存款科目，必须填写结算方式",
                "银行存款科目，必须填写票号", "凭证号：记0031的凭证处理出错：借方合计100.00不等于贷方合计0.00，凭证不平衡"),
                messages(imp("10003", 10009, "VoucherDynamic", "t_gl_voucher voucherid x t_gl_voucherentry entryid x voucherid", VOUCHER,
                        entry("记0001", "科目=10004", "借方数量=5", "货品=10001", "部门=10001"),
                        entry("记0001", bank, "币别=10012", "借方=", "贷方=100", "原币贷方=15.38", "结算方式=1", "票号=N1"),
                        entry("记0005"), entry("记01"), entry("记0010", "凭证字=99"), entry("记0011", "凭证字="), entry("记0012", "日期="),
                        entry("记0013", "日期=2023-06-01"), entry("记0014", "附件=-1"), entry("记0015", "科目=10006"),
                        entry("记0016", "业务日期=2024-01-21"), entry("记0017", "币别="), entry("记0018", "币别=10012"), entry("记0019", qty),
                        entry("记0020", qty, "借方数量=1", "贷方数量=1"), entry("记0021", qty, "借方数量=-1"),
                        entry("记0022", "科目=10004", "借方数量=1"), entry("记0023", "科目=10004", "借方数量=1", "货品=10099"),
                        entry("记0024", "借方="), entry("记0025", "贷方=100"), entry("记0026", bank, "币别=10012", "结算方式=1", "票号=N"),
                        entry("记0027", bank, "币别=10012", "原币借方=1", "原币贷方=1", "结算方式=1", "票号=N"), entry("记0028", "科目=10003"),
                        entry("记0029", bank), entry("记0030", bank, "结算方式=1"), entry("记0031")).replace(E, "")));
        // Only 记0001 is stored, renumbered to the next free number after the existing 0005, giving
        // 记0006. preparerid is the plan number 10009.
        assertEquals("记0005,0005,|记0006,0006,10009", value("select serialnum, voucherno, preparerid"
                + " from t_gl_voucher where accountsetid = 10003 order by voucherno"));
        // Entries are ordered by commodityid 1 and 2. The debit keeps quantity 5 with unit 10011
        // and the department name; the bank credit keeps its original amount and ticket number.
        assertEquals("1,10004,100,,100,5,10011,销售部,|2,10002,,100,15.38,,,,N1", value("select commodityid, accountid, debit, credit, fmmoney,"
                + " unitqty, unitid, deptname, settleno from t_gl_voucherentry e, t_gl_voucher v where e.voucherid = v.voucherid"
                + " and v.serialnum = '记0006' and v.accountsetid = 10003 order by commodityid"));
        // The voucher staging table is left empty for the set once the import finishes.
        assertEquals("0", value("select count(*) from t_gl_voucher_temp where accountsetid = 10003"));
    }

    /** The row messages of an import */
    static List<String> messages(String joined) {
        // The bar is escaped because split takes a regular expression, where | means alternation;
        // a message that itself contained | would be split apart.
        return Arrays.asList(joined.split("\\|"));
    }
}
