/*
 * Converts a tax-inclusive amount to the tax-exclusive amount.
 */
package com.callebex.tfn.base.tfnhelper;

import com.callebex.np.utils.DecimalHelper;

/**
 * 不含税金额的计算
 */
public class NotaxCostHelper {

    /**
     * 含税金额折算为不含税金额：含税金额/(1+税率)，保留2位；税率为小数，如0.17
     */
    public static String getNotaxtmoney(String money, String taxrate) {
        // For example, 117 with rate 0.17: 1 + 0.17 = 1.17, and 117 / 1.17 = 100.00.
        return DecimalHelper.divide(money, DecimalHelper.add("1", taxrate, 6), 2);
    }
}
