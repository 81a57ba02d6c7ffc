/*
 * Adds no behavior to its parent and renders as a plain column-operator-value condition.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 条件组中以 or 连接的一个条件
 */
public class SqlWhereORsubcond extends SqlWheresubcond {

    public SqlWhereORsubcond(String colname, String op, String value, int type) {
        super(colname, op, value, type);
    }
}
