/*
 * Produces the next primary-key value of a named sequence as a plain decimal string. For any
 * database other than "sqlserver", it reads nextval of that database sequence. For SQL Server, it
 * increments a row in t_sys_sequence, creating the row from the table's current maximum key on
 * first use. It then reads the row back on the same connection.
 */
package com.callebex.tpexp.tpserver.server;

import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 主键序列的下一个值。Oracle取序列；SQL Server没有这些序列，由计数表 t_sys_sequence 模拟
 */
public class SequenceService {

    public static String getSequence(Connection con, String seqname, String tablename, String pkcolname) throws Exception {
        if (SqlapiFactory.defaultdb.equals("sqlserver")) return genSqlserverSequence(con, seqname, tablename, pkcolname);
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery("select " + seqname + ".nextval from dual");
            rs.next();
            // toPlainString keeps exponent notation out of the key, so a value of 1E+3 is returned
            // as "1000".
            return rs.getBigDecimal(1).toPlainString();
        } finally {
            st.close();
        }
    }

    /**
     * SQL Server：计数表中该序列加一；第一次使用时从表中最大的主键开始
     */
    public static String genSqlserverSequence(Connection con, String seqname, String tablename, String pkcolname) throws Exception {
        // Names are lowercased, so "SEQ_A" and "seq_a" share one counter row.
        String name = seqname.toLowerCase();
        PreparedStatement ps = con.prepareStatement("update t_sys_sequence set seqvalue = seqvalue + 1 where seqname = ?");
        try {
            ps.setString(1, name);
            // Zero updated rows means this sequence has no counter row yet.
            if (ps.executeUpdate() == 0) {
                Statement st = con.createStatement();
                BigDecimal max;
                try {
                    ResultSet rs = st.executeQuery("select max(" + pkcolname + ") from " + tablename);
                    rs.next();
                    max = rs.getBigDecimal(1);
                } finally {
                    st.close();
                }
                PreparedStatement ins = con.prepareStatement("insert into t_sys_sequence (seqname, seqvalue) values (?, ?)");
                try {
                    ins.setString(1, name);
                    // The first value is max+1, or 1 for an empty table; with keys up to 41 the
                    // row starts at 42, and that inserted value is what this call returns, with no
                    // further increment.
                    ins.setBigDecimal(2, (max == null ? BigDecimal.ZERO : max).add(BigDecimal.ONE));
                    ins.executeUpdate();
                } finally {
                    ins.close();
                }
            }
        } finally {
            ps.close();
        }
        // The value is read back rather than computed here, so both branches return whatever the
        // counter row now holds.
        ps = con.prepareStatement("select seqvalue from t_sys_sequence where seqname = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getBigDecimal(1).toPlainString();
        } finally {
            ps.close();
        }
    }
}
