/*
 * Renders sub-conditions as one parenthesized OR clause into a shared SQL builder and parameter
 * list.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;
import java.util.Vector;

/**
 * 条件组 ( c1 or c2 or ... )，与其他条件以 and 连接
 */
public class SqlwhereCondgroup extends SqlWheresubcond {
    private Vector<SqlWheresubcond> conds = new Vector<SqlWheresubcond>();

    public SqlwhereCondgroup() {
        super(null, null, null, 0);
    }

    public void addCond(SqlWheresubcond cond) {
        conds.add(cond);
    }

    public void render(StringBuilder sql, List<Object> params) {
        sql.append("( ");
        // An empty group renders as "( 1 = 1 )", which stays valid SQL and matches every row.
        if (conds.isEmpty()) sql.append("1 = 1");
        for (int i = 0; i < conds.size(); i++) {
            if (i > 0) sql.append(" or ");
            // Members append into the same builder and list, so parameters keep the order of the
            // SQL text.
            conds.elementAt(i).render(sql, params);
        }
        sql.append(" )");
    }
}
