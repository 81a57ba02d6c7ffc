/*
 * Turns numeric strings into BigDecimal, does one arithmetic step, and formats the result back as
 * a plain string at the requested scale.
 */
package com.callebex.np.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串数值运算，空串视为0，结果按给定小数位四舍五入
 */
public class DecimalHelper {

    public static BigDecimal toDec(String s) {
        if (s == null || s.trim().length() == 0) return BigDecimal.ZERO;
        // Surrounding blanks are removed first; any other non-numeric text throws
        // NumberFormatException.
        return new BigDecimal(s.trim());
    }

    private static String format(BigDecimal d, int scale) {
        // HALF_UP with toPlainString: 2.345 at scale 2 gives "2.35", and 1E+3 at scale 0 prints as
        // "1000" rather than in exponent form.
        return d.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String add(String a, String b, int scale) {
        return format(toDec(a).add(toDec(b)), scale);
    }

    public static String sub(String a, String b, int scale) {
        return format(toDec(a).subtract(toDec(b)), scale);
    }

    public static String multi(String a, String b, int scale) {
        return format(toDec(a).multiply(toDec(b)), scale);
    }

    /**
     * 除数为空或0时返回""
     */
    public static String divide(String a, String b, int scale) {
        BigDecimal d = toDec(b);
        // Checking signum first avoids the ArithmeticException that BigDecimal.divide throws for a
        // zero divisor.
        if (d.signum() == 0) return "";
        return toDec(a).divide(d, scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * a-b 的符号：-1, 0, 1
     */
    public static int comparaDecimal(String a, String b) {
        // compareTo ignores scale, so "1.0" against "1" gives 0.
        return toDec(a).compareTo(toDec(b));
    }
}
