/*
 * Wraps the header save result of an imported voucher so the caller can read the values written
 * for the new header.
 */
package com.callebex.tfn.gl.server.voucherhelper.process;

import com.callebex.np.communicate.ResultCommand;

/**
 * 凭证保存的结果：凭证头保存后的值(含新的 voucherid 与凭证号 serialnum)
 */
public class VoucherSaveResult {
    private ResultCommand masterresult;

    public VoucherSaveResult(ResultCommand masterresult) {
        this.masterresult = masterresult;
    }

    public ResultCommand getMasterResult() {
        return masterresult;
    }
}
