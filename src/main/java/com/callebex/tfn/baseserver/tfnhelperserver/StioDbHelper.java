/*
 * Builds and maintains stock in/out documents for a source record. getSource loads and checks the
 * source row, and genStin turns it into one header in t_st_io_doc and one detail line in
 * t_st_io_dtl. AppStIo sets the approval status of every document from that source, and keepin
 * marks a single document as registered. All writes use the caller's connection, and
 * NpbusiCreateBatchHlp shares getSource, so both reject the same sources.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.billno.BillNoService;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;

/**
 * 出入库单(t_st_io_doc, t_st_io_dtl)：由来源单据生成入库单，审核，登记。
 * 来源(comefrom) "0" 为库存期初(T_ST_IO_INIT)，sourceid 为其 initid
 */
public class StioDbHelper {

    /**
     * 来源单据的行
     */
    static DBTableModel getSource(Connection con, String comefrom, String sourceid) throws Exception {
        // Only the opening-stock source "0" is accepted; any other comefrom fails here, which
        // blocks both document and batch creation for it.
        if (!comefrom.equals("0")) throw new Exception("单据来源" + comefrom + "不能生成入库单");
        SqlSelect select = new SqlSelect("T_ST_IO_INIT");
        select.addSelectcolumn("*");
        // All columns are fetched because callers read several of them from row 0: store, goods,
        // quantity, price, aux code, lot and position.
        select.where("initid", sourceid);
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        // An empty result throws, so callers may read row 0 without checking the count.
        if (dm.getRowCount() == 0) throw new Exception("没有找到来源单据：" + sourceid);
        return dm;
    }

    /**
     * 按来源单据生成一张未审核的入库单，单号按单据类型3(入库)在操作员当前期间取得
     */
    public static void genStin(Connection con, String comefrom, String sourceid, TUserinfo userinfo) throws Exception {
        // The source is loaded before the sequence value and bill number are drawn, so a rejected
        // source consumes neither.
        DBTableModel src = getSource(con, comefrom, sourceid);
        // The same inoutid keys the header and its detail line, linking the two rows.
        String inoutid = SequenceService.getSequence(con, "t_st_io_doc_seq", "t_st_io_doc", "inoutid");
        SqlInsert doc = new SqlInsert();
        doc.table("t_st_io_doc");
        doc.columnvalue("inoutid", inoutid, 3);
        doc.columnvalue("accountsetid", userinfo.getAccountsetid(), 0);
        // The bill number is taken from the operator's current period in userinfo, not from any
        // date on the source.
        doc.columnvalue("billno", BillNoService.getBillNo(con, "3", userinfo.getAccyear(), userinfo.getAccmonth(),
                userinfo.getAccountsetid()), 1);
        doc.columnvalue("inoutflag", "1", 0); //1 入库
        doc.columnvalue("comefrom", comefrom, 0);
        doc.columnvalue("sourceid", sourceid, 0);
        doc.columnvalue("storeid", src.getItemValue(0, "storeid"), 0);
        doc.columnvalue("busidate", userinfo.getOperatedate(), 2);
        doc.columnvalue("accyear", userinfo.getAccyear(), 0);
        doc.columnvalue("accmonth", userinfo.getAccmonth(), 0);
        // New documents start unapproved; AppStIo later sets this to "1".
        doc.columnvalue("usestatus", "0", 0);
        doc.columnvalue("inputmanid", userinfo.getOperatorid(), 0);
        SqlapiFactory.getDefault().execInsert(con, doc);

        // Only row 0 of the source becomes a detail line, so each document genStin writes has
        // exactly one line.
        String goodsid = src.getItemValue(0, "goodsid");
        String goodsqty = src.getItemValue(0, "goodsqty");
        String price = src.getItemValue(0, "price");
        SqlInsert dtl = new SqlInsert();
        dtl.table("t_st_io_dtl");
        // Unlike inoutid, the detail id is given as the sequence name rather than as a value drawn
        // beforehand.
        dtl.columnvalue("inoutdtlid", "t_st_io_dtl_seq", 3);
        dtl.columnvalue("inoutid", inoutid, 0);
        dtl.columnvalue("accountsetid", userinfo.getAccountsetid(), 0);
        dtl.columnvalue("goodsid", goodsid, 0);
        dtl.columnvalue("goodsauxcode", src.getItemValue(0, "goodsauxcode"), 1);
        dtl.columnvalue("lotid", src.getItemValue(0, "lotid"), 0);
        dtl.columnvalue("posid", src.getItemValue(0, "posid"), 0);
        // The unit comes from pub_goods and is "" when the goods row is missing.
        dtl.columnvalue("goodsunitid", GoodsService.getGoodsColValue(con, goodsid, "unitid"), 0);
        dtl.columnvalue("goodsqty", goodsqty, 0);
        dtl.columnvalue("price", price, 0);
        // An empty price leaves money empty. Otherwise money is quantity times price to 2
        // decimals; for example, quantity 4 and price 2.5 give 10.
        dtl.columnvalue("money", price.length() == 0 ? "" : DecimalHelper.multi(goodsqty, price, 2), 0);
        SqlapiFactory.getDefault().execInsert(con, dtl);
    }

    /**
     * 审核(flag为true)或取消审核来源单据生成的出入库单：usestatus 1 已审核，0 未审核
     */
    public static void AppStIo(Connection con, String comefrom, String sourceid, boolean flag) throws Exception {
        SqlUpdate update = new SqlUpdate();
        update.table("t_st_io_doc");
        update.columnvalue("usestatus", flag ? "1" : "0", 0);
        // Matching on comefrom and sourceid means every document generated from the same source
        // changes status together.
        update.where("comefrom", comefrom);
        update.where("sourceid", sourceid);
        SqlapiFactory.getDefault().execUpdate(con, update);
    }

    /**
     * 单据登记：出入库单记为已登记(keepflag 1)，记下登记日期和登记人
     */
    public static void keepin(Connection con, TUserinfo userinfo, String inoutid, String credate) throws Exception {
        SqlUpdate update = new SqlUpdate();
        update.table("t_st_io_doc");
        update.columnvalue("keepflag", "1", 0);
        // credate is the registration date supplied by the caller, not the operator's date from
        // userinfo.
        update.columnvalue("keepdate", credate, 2);
        update.columnvalue("keepmanid", userinfo.getOperatorid(), 0);
        update.where("inoutid", inoutid);
        SqlapiFactory.getDefault().execUpdate(con, update);
    }
}
