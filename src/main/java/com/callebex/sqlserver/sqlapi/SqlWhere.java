/*
 * Collects conditions of several kinds and renders them joined by and. Each condition writes its
 * own SQL and adds its parameters in insertion order.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;
import java.util.Vector;

/**
 * 以 and 连接的条件列表
 */
public class SqlWhere {
    private Vector<SqlCond> conds = new Vector<SqlCond>();

    public void addSubcond(SqlWheresubcond cond) {
        conds.add(cond);
    }

    public void addInsub(SqlWhereInsub cond) {
        conds.add(cond);
    }

    public void addExistsub(SqlWhereExistsub cond) {
        conds.add(cond);
    }

    public void addJoincond(SqlWhereJoincond cond) {
        conds.add(cond);
    }

    /**
     * 写出 " where c1 and c2 ..."，other为附加的SQL条件文本
     */
    void render(StringBuilder sql, List<Object> params, String other) {
        // Text that is only whitespace counts as absent.
        boolean hasother = other != null && other.trim().length() > 0;
        // With no conditions and no extra text, nothing is written, not even the where keyword.
        if (conds.isEmpty() && !hasother) return;
        sql.append(" where ");
        for (int i = 0; i < conds.size(); i++) {
            if (i > 0) sql.append(" and ");
            conds.elementAt(i).render(sql, params);
        }
        if (hasother) {
            if (!conds.isEmpty()) sql.append(" and ");
            // The extra text is wrapped in parentheses so that an or inside it cannot bind with
            // the surrounding and terms.
            sql.append('(').append(other).append(')');
        }
    }
}
