/*
 * A registered table whose selectsql stays null until setSelectsql is called; RegfileInfo passes
 * it to the record writer.
 */
package com.callebex.ndbi.pub;

/**
 * 登记的表：表名，以及取表记录的查询语句
 */
public class DBTableinfo {
    String tablename;
    String selectsql;

    public DBTableinfo(String tablename) {
        this.tablename = tablename;
    }

    public String getTablename() {
        return tablename;
    }

    public String getSelectsql() {
        return selectsql;
    }

    public void setSelectsql(String selectsql) {
        this.selectsql = selectsql;
    }
}
