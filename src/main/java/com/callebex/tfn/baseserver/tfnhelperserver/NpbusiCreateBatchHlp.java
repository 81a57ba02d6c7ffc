/*
 * Creates one t_busi_batch row for an inbound source record. The source row supplies goods and
 * store, a fresh batchid comes from t_busi_batch_seq, and the user info supplies the account set
 * and creation date. The returned batchid is the caller's only handle on the new row.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;

/**
 * 库存批次(t_busi_batch)：来源单据的每一行入库形成一个新批次
 */
public class NpbusiCreateBatchHlp {

    /**
     * 为来源单据(comefrom, sourceid，见 StioDbHelper)新建批次，返回批次id
     */
    public static String createBatchID(Connection con, TUserinfo userinfo, String operatorid, String comefrom,
                                       String sourceid) throws Exception {
        // getSource runs first, so an unsupported comefrom or a missing source throws before any
        // sequence value is drawn or any row is written.
        DBTableModel src = StioDbHelper.getSource(con, comefrom, sourceid);
        String batchid = SequenceService.getSequence(con, "t_busi_batch_seq", "t_busi_batch", "batchid");
        SqlInsert insert = new SqlInsert();
        insert.table("t_busi_batch");
        insert.columnvalue("batchid", batchid, 3);
        insert.columnvalue("accountsetid", userinfo.getAccountsetid(), 0);
        insert.columnvalue("goodsid", src.getItemValue(0, "goodsid"), 0);
        insert.columnvalue("storeid", src.getItemValue(0, "storeid"), 0);
        insert.columnvalue("comefrom", comefrom, 0);
        insert.columnvalue("sourceid", sourceid, 0);
        insert.columnvalue("credate", userinfo.getOperatedate(), 2);
        insert.columnvalue("inputmanid", operatorid, 0);
        SqlapiFactory.getDefault().execInsert(con, insert);
        return batchid;
    }
}
