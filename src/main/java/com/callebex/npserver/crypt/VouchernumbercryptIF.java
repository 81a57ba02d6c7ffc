/*
 * Declares two decryption hooks, one for voucher header rows and one for voucher entry rows.
 */
package com.callebex.npserver.crypt;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 凭证数据的解密
 */
public interface VouchernumbercryptIF {
    void voucherdecrypt(DBTableModel dm) throws Exception;

    void voucherentrydecrypt(DBTableModel dm) throws Exception;
}
