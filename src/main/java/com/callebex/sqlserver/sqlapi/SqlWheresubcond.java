/*
 * Renders a single column-operator-value condition and provides appendValue, which update set
 * lists also use. appendValue uses the type code to turn each value into a ? placeholder with a
 * bound parameter, a null literal, or raw SQL text. Date values are parsed by toDate before
 * binding.
 */
package com.callebex.sqlserver.sqlapi;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 条件 col op value。值类型：0数值 1字符串 2日期 3原样表达式(单独的序列名取下一个值) 9列
 */
public class SqlWheresubcond implements SqlCond {
    String colname;
    String op;
    String value;
    int type;

    public SqlWheresubcond(String colname, String op, String value, int type) {
        this.colname = colname;
        this.op = op;
        this.value = value;
        this.type = type;
    }

    public void render(StringBuilder sql, List<Object> params) {
        // The operator is trimmed, so padded input such as " >= " still gets exactly one space on
        // each side.
        sql.append(colname).append(' ').append(op.trim()).append(' ');
        appendValue(sql, params, value, type);
    }

    /**
     * 按类型写出一个值：数值、字符串与日期作为参数，空的数值与日期为null
     */
    static void appendValue(StringBuilder sql, List<Object> params, String value, int type) {
        // Null always renders as null. An empty string renders as null only for types 0 and 2; an
        // empty type-1 value is bound as an empty string.
        if (value == null || (value.length() == 0 && (type == 0 || type == 2))) {
            sql.append("null");
        } else if (type == 0) {
            sql.append('?');
            // Numeric text is bound as a BigDecimal, e.g. " 12.50 " binds 12.50; any other text is
            // bound unchanged.
            params.add(isNumber(value) ? new BigDecimal(value.trim()) : value);
        } else if (type == 2) {
            sql.append('?');
            Timestamp t = toDate(value);
            // Date text that cannot be parsed is bound as the raw string.
            params.add(t == null ? value : t);
        } else if (type == 3) {
            // Type 3 still binds numeric literals. A bare identifier is treated as a sequence and
            // replaced by its next-value expression; anything else is written verbatim.
            if (isNumber(value)) {
                sql.append('?');
                params.add(new BigDecimal(value.trim()));
            } else if (isSeqname(value)) {
                // For example, seq_a becomes next value for seq_a when defaultdb is sqlserver, and
                // seq_a.nextval for any other value.
                sql.append(SqlapiFactory.defaultdb.equals("sqlserver") ? "next value for " + value : value + ".nextval");
            } else {
                sql.append(value);
            }
        } else if (type == 9) {
            // Type 9 writes the value as a column reference and binds nothing.
            sql.append(value);
        } else {
            // Type 1 and any unknown code bind the text as a string.
            sql.append('?');
            params.add(value);
        }
    }

    /**
     * 单独的序列名
     */
    static boolean isSeqname(String value) {
        // The whole string must match, so a.b or x+1 is not taken as a sequence name, and neither
        // is an empty string.
        return value.matches("[A-Za-z_][A-Za-z0-9_$#]*");
    }

    static boolean isNumber(String value) {
        // Accepts an optional sign followed by digits with an optional decimal point, such as 5,
        // -3. or +.25; exponents and thousands separators do not match.
        return value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /**
     * 日期文本：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd，或本机格式的日期时间；无法识别时返回null
     */
    public static Timestamp toDate(String value) {
        String v = value.trim();
        // Patterns are tried in order. Non-lenient parsing rejects out-of-range fields such as
        // month 13. parse ignores trailing text, so text shaped like yyyy-MM-dd HH:mm fails the
        // first pattern and matches the second.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd H:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return new Timestamp(f.parse(v).getTime());
            } catch (ParseException e) {
                // 下一种格式
            }
        }
        try {
            // This last attempt uses the default locale's date-time style, so whether it succeeds
            // depends on the JVM locale.
            return new Timestamp(DateFormat.getDateTimeInstance().parse(v).getTime());
        } catch (ParseException e) {
            return null;
        }
    }
}
