/*
 * Evaluates a JEXL expression against one row of a DBTableModel. Each variable is resolved through
 * a context that reads the column of that name from the row. The result is turned back into the
 * string form that the model uses.
 */
package com.callebex.tpexp.tpclient.expr;

import com.callebex.np.gui.control.DBTableModel;

import java.math.BigDecimal;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;

/**
 * 在数据模型的一行上计算表达式(如 checkflag == 1 || amount > 100)。列名即变量，不区分大小写，
 * 数值列取数值；表达式的解析与计算由 commons-jexl3 完成。逻辑结果为 "1" 或 "0"
 */
public class Exprcalcer {
    /**
     * Strict mode makes JEXL raise errors instead of quietly treating them as null; the single
     * engine is shared by every instance.
     */
    private static JexlEngine engine = new JexlBuilder().strict(true).create();
    private DBTableModel dm;

    public Exprcalcer(DBTableModel dm) {
        this.dm = dm;
    }

    public String calc(final int row, String expr) throws Exception {
        JexlContext context = new JexlContext() {
            public Object get(String name) {
                String v = dm.getItemValue(row, name);
                // An empty cell stays "" even in a number column, because new BigDecimal("") would
                // throw; "12.50" becomes 12.50 in a number column and stays a string in any other.
                return v.length() > 0 && dm.getColumninfo(name).getColtype().equals("number") ? new BigDecimal(v) : v;
            }

            public void set(String name, Object value) {
                throw new UnsupportedOperationException("表达式不能给列赋值：" + name);
            }

            public boolean has(String name) {
                // Only names that are columns of the model count as defined variables.
                return dm.getColumnindex(name) >= 0;
            }
        };
        Object result = engine.createExpression(expr).evaluate(context);
        if (result instanceof Boolean) return ((Boolean) result).booleanValue() ? "1" : "0";
        if (result instanceof Number) {
            BigDecimal d = new BigDecimal(result.toString());
            // Numbers are normalised so that equal values print alike: 12.50 gives "12.5", a
            // Double 3.0 gives "3", 1E+2 gives "100", and any zero such as 0.00 gives "0".
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        return result == null ? "" : result.toString();
    }
}
