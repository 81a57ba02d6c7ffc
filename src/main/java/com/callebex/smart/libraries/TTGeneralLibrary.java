/*
 * Works on hierarchical codes in a table model, where a code's parent is the text before its last
 * dot. genfullname fills each row's full name by walking parent codes, then relies on setAllisleaf
 * to clear the leaf flag on rows that have children.
 */
package com.callebex.smart.libraries;

import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 分级编码(如 1001、1001.01)的公共处理：上级编码为最后一个"."之前的部分
 */
public class TTGeneralLibrary {

    /**
     * 根据编码生成全名(上级全名-本级名称)，并维护末级标志：有下级的为0，其余为1
     */
    public static void genfullname(DBTableModel dm, String codecol, String namecol, String fullnamecol, String isleafcol) {
        HashMap<String, Integer> coderows = new HashMap<String, Integer>();
        for (int row = 0; row < dm.getRowCount(); row++) {
            // With duplicate codes the last row wins, so parents resolve to that row.
            coderows.put(dm.getItemValue(row, codecol), row);
        }
        for (int row = 0; row < dm.getRowCount(); row++) {
            dm.setItemValue(row, fullnamecol, fullname(dm, coderows, row, codecol, namecol));
            // Every row is first marked as a leaf because setAllisleaf only writes 0.
            dm.setItemValue(row, isleafcol, "1");
        }
        setAllisleaf(dm, codecol, isleafcol);
    }

    private static String fullname(DBTableModel dm, HashMap<String, Integer> coderows, int row, String codecol, String namecol) {
        String code = dm.getItemValue(row, codecol);
        int idx = code.lastIndexOf(".");
        Integer parentrow = idx < 0 ? null : coderows.get(code.substring(0, idx));
        String name = dm.getItemValue(row, namecol);
        // Recursion stops at a code without a dot or whose parent code has no row: rows 1001 Cash
        // and 1001.01 Bank give "Cash-Bank", while 1001.01 alone gives "Bank".
        return parentrow == null ? name : fullname(dm, coderows, parentrow, codecol, namecol) + "-" + name;
    }

    /**
     * 设置所有不为末级(有下级编码)的行的末级标志为0
     */
    public static void setAllisleaf(DBTableModel dm, String codecol, String isleafcol) {
        HashSet<String> parents = new HashSet<String>();
        for (int row = 0; row < dm.getRowCount(); row++) {
            String code = dm.getItemValue(row, codecol);
            // Requiring the dot past position 0 gives codes like ".5" no parent entry.
            if (code.lastIndexOf(".") > 0) parents.add(code.substring(0, code.lastIndexOf(".")));
        }
        for (int row = 0; row < dm.getRowCount(); row++) {
            if (parents.contains(dm.getItemValue(row, codecol))) dm.setItemValue(row, isleafcol, "0");
        }
    }
}
