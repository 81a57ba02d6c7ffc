/*
 * Defines the column layout of voucher entry rows and marks entryid as the key drawn from its
 * sequence. It uses VoucherMasterDbmodel.createCols, so numeric, text and date columns follow in
 * that order. VoucherSaveProcess clears entryid on each row before saving the rows as new.
 */
package com.callebex.tfn.gl.client.voucher.dbmodel;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 凭证分录(t_gl_voucherentry)的数据模型，主键 entryid 取自 t_gl_voucherentry_seq；
 * commodityid 为分录在凭证中的序号
 */
public class VoucherEntryDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public VoucherEntryDbmodel() {
        super(VoucherMasterDbmodel.createCols(new String[]{"entryid", "voucherid", "accountsetid", "commodityid", "accountid",
                "fmid", "fmmoney", "debit", "credit", "fmdebit", "fmcredit", "debitqty", "creditqty", "debituseqty",
                "credituseqty", "unitid", "useunitid", "unitqty", "useunitqty", "unitprice", "settletypeid", "deptid",
                "employeeid", "companyid", "goodsid", "projectid", "ext1id", "ext2id", "ext3id", "ext4id", "ext5id",
                "ext6id"}, new String[]{"businessno", "settleno", "deptname", "employeename", "companyname", "goodsname",
                "projectname", "extname1", "extname2", "extname3", "extname4", "extname5", "extname6"},
                new String[]{"businessdate"}));
        // The key flag and sequence name can only be set after the constructor has built the
        // columns they refer to.
        getDBColumnDisplayInfo("entryid").setIspk(true);
        getDBColumnDisplayInfo("entryid").setSeqname("t_gl_voucherentry_seq");
    }
}
