/*
 * Declares one hook that decrypts account balance rows held in the given table model.
 */
package com.callebex.npserver.crypt;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 科目余额的解密
 */
public interface AccbalancecryptIF {
    void decrypt(DBTableModel dm) throws Exception;
}
