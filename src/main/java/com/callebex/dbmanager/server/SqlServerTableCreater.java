/*
 * Brings a SQL Server table in line with the column, primary-key, index and foreign-key
 * definitions held in the sys_column_cn, sys_pk, sys_index and sys_foreignkey tables, issuing DDL
 * over the JDBC Connection it is handed. synctable reads the table's column rows and either
 * creates the table (columns, then key, indexes, foreign keys) or alters it, matching each row to
 * the caller's previous definitions by seqid to choose a rename, type change, nullability change
 * or add; it then drops live columns no row names and writes column descriptions. synptable,
 * synitable and synftable separately rebuild the primary key, indexes and foreign keys, comparing
 * dictionary rows with the caller's old rows by seqid. The type words varchar2, number and date
 * are mapped to varchar, decimal and datetime, and a nullable value of "1" means the column allows
 * nulls. The only shared state is the logger, and the dictionary tables must already hold the new
 * definitions when these methods run.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * execSelect, used throughout to run SqlSelect and SqlJoinSelect queries into DBTableModel
 * results, is inherited from RequestProcessorAdapter; every method takes the Connection from its
 * caller and never closes it.
 */
public class SqlServerTableCreater extends RequestProcessorAdapter {
  /**
   * Debug-level sink for the SQL text run by executestmt and executePrepared, for the primary-key
   * statement in addpk, and for exceptions that synptable swallows.
   */
  Category logger = Category.getInstance(OracleTableCreater.class);

  /**
   * 改变表字段以及表SQL语句的生成和执行方法
   *
   * @throws Exception
   */
  public void synctable(String tablename, Connection con, DBTableModel columnmodel,
      DBTableModel oldmodel) throws Exception {
    // Dictionary rows for this table; each row describes one target column by colname, data_type,
    // data_length, data_scale, nullable, memo and a seqid that links the row to its previous
    // definition even when colname changes.
    SqlSelect select = new SqlSelect("sys_column_cn");
    select.column("*");
    select.where("tablename", tablename);
    DBTableModel dbcolumn = this.execSelect(con, select);// 新表
    // Ascending column_id makes create table list the columns, and the alter loop visit them, in
    // dictionary order.
    dbcolumn.sort("column_id:asc");

    // 创建表或者修改表
    if (isTableExist(con, tablename)) {
      // Existing table: live columns are reconciled with the dictionary, using oldmodel (the
      // previous definitions) to detect renames and type or nullability changes.
      updateTable(con, tablename, dbcolumn, columnmodel, oldmodel);
    } else {
      // New table: oldmodel is not consulted; the key, indexes and foreign keys are read from
      // their own dictionary tables.
      createTable(tablename, con, dbcolumn);
    }

    // Runs after the create or alter, when the columns are in place; rows whose memo is empty get
    // no description.
    for (int row = 0; row < dbcolumn.getRowCount(); row++) {
      String colname = dbcolumn.getItemValue(row, "colname");
      String memo = dbcolumn.getItemValue(row, "memo");
      if (!"".equals(memo)) {
        // Builds an sp_addextendedproperty call for MS_Description at user dbo, table tablename,
        // column colname; single quotes are doubled, so a memo like it's becomes it''s and stays
        // inside its N'...' literal.
        String sql = new StringBuilder("exec sp_addextendedproperty N'MS_Description', N'")
            .append(String.valueOf(memo).replace("'", "''"))
            .append("', N'user', N'dbo', N'table', N'").append(tablename.replace("'", "''"))
            .append("', N'column', N'").append(String.valueOf(colname).replace("'", "''"))
            .append("'").toString();
        // Any SQLException from the add triggers exactly one retry with sp_updateextendedproperty
        // on the same text; an exception from the retry propagates out of synctable and stops the
        // remaining descriptions.
        try {
          executestmt(con, sql);
        } catch (SQLException e) {
          // 已有说明时改为更新
          executestmt(con, sql.replace("sp_addextendedproperty", "sp_updateextendedproperty"));
        }
      }
    }
  }

  /**
   * 修改表
   *
   * @param con
   * @param tablename
   * @param dbcolumn
   * @param columnmodel
   * @param oldmodel
   * @throws Exception
   */
  private void updateTable(Connection con, String tablename, DBTableModel dbcolumn,
      DBTableModel columnmodel, DBTableModel oldmodel) throws Exception {
    // Selects every column of the live table under a where on two constants; only the result's
    // column names are used, giving the table's current column list.
    SqlSelect select = new SqlSelect(tablename);
    select.column("*");
    select.where("0", "1");
    DBTableModel nowtablecol = this.execSelect(con, select);// 现在在数据库中的表结构的
    Vector<String> nowColumns = new Vector<String>();

    // Collects the live column names in result order for comparison with the dictionary colname
    // values below.
    for (int i = 0; i < nowtablecol.getColumnCount(); i++) {
      nowColumns.add(nowtablecol.getColumnName(i));
    }

    // Empty models with columnmodel's structure, handed on to updateColumn.
    DBTableModel insert = columnmodel.copyStruct();
    DBTableModel rename = columnmodel.copyStruct();
    DBTableModel alter = columnmodel.copyStruct();
    List<String> delete = new ArrayList<String>();

    // 删除列，获得要删除的列名
    for (int i = 0; i < nowColumns.size(); i++) {
      // A live column with no dictionary row carrying the same colname is scheduled for dropping;
      // the drops run only after updateColumn has renamed, altered and added columns.
      if (dbcolumn.searchColumnvalue("colname", nowColumns.get(i)) == -1) {
        delete.add(nowColumns.get(i));// 没有得到则需要删除此字段
      }
    }

    // 修改已有的列字段（名字、类型、长度、非空），新增没有的列字段
    updateColumn(con, tablename, dbcolumn, columnmodel, oldmodel, nowtablecol, insert, rename,
        alter);
    // 如果有要删除的列字段的话，就进行删除
    for (String colname : delete) {
      Statement st = null;
      st = con.createStatement();
      String sql = new StringBuilder("alter table ").append(tablename).append(" drop column ")
          .append(colname).toString();
      // Each drop runs in its own statement and any failure is only printed, so one column that
      // cannot be dropped does not stop the others or abort synctable.
      try {
        st.execute(sql);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (st != null) {
          st.close();
        }
      }
    }
  }

  /**
   * 列字段的修改
   *
   * @param con 数据库链接
   * @param tablename 表名
   * @param dbcolumn sys_column_cn表
   * @param columnmodel 新修改的表
   * @param oldmodel 列字段没有改动前的内容
   * @param nowtablecol 实际表里列字段的内容
   * @param insert 新增的列字段内容
   * @param rename 重命名列字段的内容
   * @param alter 修改列字段的类型等内容
   * @throws Exception sql执行错误异常 SQLException 数据库连接异常
   */
  private void updateColumn(Connection con, String tablename, DBTableModel dbcolumn,
      DBTableModel columnmodel, DBTableModel oldmodel, DBTableModel nowtablecol, DBTableModel insert,
      DBTableModel rename, DBTableModel alter) throws Exception, SQLException {
    // 查询到旧表中主键名
    String colSql =
        "select  a.name columnname,b.name tablename  FROM   syscolumns   a   join   sysobjects   b   on   a.id=b.id       and   b.xtype='U'   and     b.name<>'dtproperties' where  exists ( SELECT   1 FROM   sysobjects where   xtype='PK' and   name   in ( SELECT   name FROM   sysindexes WHERE   indid in ( SELECT   indid FROM   sysindexkeys WHERE   id   =   a.id   AND   colid=a.colid ) ) ) and    b.name=?";
    // Stays empty when the table has no primary-key column or the lookup fails; with a
    // multi-column key the loop below leaves the last returned column name.
    String columnname = "";// 旧表中主键的名称
    PreparedStatement stt = null;
    ResultSet rs = null;
    try {
      // The catalog query joins syscolumns to user tables in sysobjects and keeps columns
      // belonging to an index whose name is a PK object, filtered by the table name bound as its
      // only parameter.
      stt = con.prepareStatement(colSql);
      stt.setString(1, tablename);
      rs = stt.executeQuery();
      while (rs.next()) {
        columnname = rs.getString("columnname");
      }
    } catch (Exception e) {
      // A failed lookup is printed and the column loop below still runs, with an empty key name.
      e.printStackTrace();
    } finally {
      if (stt != null) {
        stt.close();
      }
      if (rs != null) {
        rs.close();
      }
    }
    // Walks the target columns in column_id order; seqid ties each row to its previous definition
    // in oldmodel.
    for (int row = 0; row < dbcolumn.getRowCount(); row++) {
      String seqid = dbcolumn.getItemValue(row, "seqid");// 主键
      // -1 means the seqid is new, so the column is added rather than changed.
      int oldRow = oldmodel.searchColumnvalue("seqid", seqid);
      String colname = dbcolumn.getItemValue(row, "colname");// 新字段名
      String oldtype = "";// 原字段类型
      String oldlength = "";// 原字段长度
      String oldscale = "";// 原字段小数长度
      String oldcolumnname = "";// 原字段名
      String newtype = dbcolumn.getItemValue(row, "data_type");// 新字段类型
      String newlength = dbcolumn.getItemValue(row, "data_length");// 新字段长度
      String newscale = dbcolumn.getItemValue(row, "data_scale");// 新字段小数长度
      String oldnullable = "";// 原字段非空判断
      String newnullable = dbcolumn.getItemValue(row, "nullable");// 新字段非空判断
      // 如果旧表中存在这个字段，就修改这个字段
      if (oldRow > -1) {
        // Previous definition values; the new ones come from the dictionary row, and
        // updateNaTyNull compares each old/new pair.
        oldtype = oldmodel.getItemValue(oldRow, "data_type");
        oldlength = oldmodel.getItemValue(oldRow, "data_length");
        oldscale = oldmodel.getItemValue(oldRow, "data_scale");
        oldcolumnname = oldmodel.getItemValue(oldRow, "colname");
        oldnullable = oldmodel.getItemValue(oldRow, "nullable");
        // 修改列字段的类型、名字、非空
        updateNaTyNull(con, tablename, dbcolumn, oldmodel, columnname, row, oldRow, colname,
            oldtype, oldlength, oldscale, oldcolumnname, newtype, newlength, newscale, oldnullable,
            newnullable);
      } else {
        // 如果旧表中不存在这个字段，就新增字段
        addColumn(dbcolumn, tablename, con, row, newscale, newlength, newtype, newnullable);
      }
    }
  }

  /**
   * 修改表字段的名字、非空、类型
   *
   * @param con
   * @param tablename
   * @param dbcolumn sys_column_cn
   * @param oldmodel
   * @param columnname
   * @param row
   * @param oldRow
   * @param colname
   * @param oldtype
   * @param oldlength
   * @param oldscale
   * @param oldcolumnname
   * @param newtype
   * @param newlength
   * @param newscale
   * @param oldnullable
   * @param newnullable
   * @throws Exception SQLException
   */
  private void updateNaTyNull(Connection con, String tablename, DBTableModel dbcolumn,
      DBTableModel oldmodel, String columnname, int row, int oldRow, String colname,
      String oldtype, String oldlength, String oldscale, String oldcolumnname, String newtype,
      String newlength, String newscale, String oldnullable, String newnullable)
      throws Exception, SQLException {
    // 有改动:1.名字----sp_rename
    // 考虑主键:有主键则主键同时修改，没主键，则不需要管
    // 如果列名改变了,重命名
    if (oldcolumnname.length() > 0 && !oldcolumnname.equals(colname)) {
      // Name changed: renameColumnName handles the rename together with any type or nullability
      // change, so the branches below only see columns whose name is kept.
      renameColumnName(oldtype, oldlength, oldscale, oldnullable, newnullable, oldRow, oldmodel,
          columnname, oldcolumnname, con, dbcolumn, row, colname, tablename, newtype, newlength,
          newscale);
    } else if (oldcolumnname.length() > 0 && oldcolumnname.equals(colname)
        && !oldtype.equals(newtype) || !oldlength.equals(newlength) || !oldscale.equals(newscale)) {
      // Java binds && before ||, so this branch runs when the name is unchanged and the type
      // differs, or whenever length or scale differ; for example the same name and type with
      // length 10 going to 20 lands here.
      chanageType(oldtype, oldlength, oldscale, newtype, newlength, newscale, oldnullable,
          newnullable, oldRow, oldmodel, columnname, oldcolumnname, con, dbcolumn, row, colname,
          tablename);
    } else if (oldcolumnname.length() > 0 && oldcolumnname.equals(colname)
        && oldtype.equals(newtype) && oldlength.equals(newlength) && oldscale.equals(newscale)) {
      // Only nullability can differ here; sql stays empty when no change is needed.
      String sql = "";
      // Nullable becoming anything else adds not null; e.g. old "1" and new "0" give alter column
      // ... not null.
      if ("1".equals(oldnullable) && !oldnullable.equals(newnullable)) {
        sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
            newlength, newscale) + " not null";
      }
      // Any value becoming "1" adds null; the two tests cannot both hold, since one needs old "1"
      // and the other new "1" while the values differ.
      if ("1".equals(newnullable) && !newnullable.equals(oldnullable)) {
        sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
            newlength, newscale) + " null";
      }
      // No statement for pairs such as old "0" and new "", neither of which is "1".
      if (sql.length() > 0) {
        executestmt(con, sql);
      }
    }
  }

  /**
   * 给表的字段添加字段
   *
   * @param dbcolumn
   * @param tablename
   * @param con
   * @param row
   * @param newscale
   * @param newlength
   * @param newtype
   * @param newnullable
   */
  private void addColumn(DBTableModel dbcolumn, String tablename, Connection con, int row,
      String newscale, String newlength, String newtype, String newnullable) throws SQLException {
    // colname is read from the dictionary row here; the type arguments are reassigned locally,
    // which leaves the caller's strings as they were.
    String colname = dbcolumn.getItemValue(row, "colname");
    String sql = new StringBuilder("alter table ").append(tablename).append(" add ").append(colname)
        .toString();
    // Maps the stored type words to SQL Server types; any other word passes through unchanged.
    if ("varchar2".equals(newtype)) {
      newtype = "varchar";
    }
    if ("number".equals(newtype)) {
      newtype = "decimal";
    }
    if ("date".equals(newtype)) {
      newtype = "datetime";
    }
    // Types other than datetime with an empty or "0" length get length 1, so varchar2 with no
    // length becomes varchar(1).
    if (!"datetime".equals(newtype)) {
      // 设置在类型长度为空或者0的情况下的默认值为1
      if (newlength.equals("") || "0".equals(newlength)) {
        newlength = "1";
      }
    }
    sql = new StringBuilder("alter table ").append(tablename).append(" add  ").append(colname)
        .append("  ").toString();
    // Appends (length[,scale]) only for a non-empty, non-"0" length, and the scale only when it
    // too is non-empty and not "0"; e.g. number 10,2 gives decimal(10,2) and number 10,0 gives
    // decimal(10).
    String typesql = newtype
        + (!"".equals(newlength) && !"0".equals(newlength)
            ? new StringBuilder("(").append(newlength)
                .append(!"".equals(newscale) && !"0".equals(newscale)
                    ? new StringBuilder(",").append(newscale).toString() : "")
                .append(")").toString()
            : "");
    sql += typesql;
    // Nullable columns are added with an explicit null in a single statement.
    if ("1".equals(newnullable)) {
      sql += "  null";
      executestmt(con, sql);
    } else {
      // Other columns are first added without a nullability clause, then altered to the same
      // typesql with not null, as two separate statements.
      executestmt(con, sql);
      sql = new StringBuilder("alter table ").append(tablename).append(" alter column ")
          .append(colname).append("  ").append(typesql).append(" not null").toString();
      executestmt(con, sql);
    }
  }

  /**
   * 修改表字段类型
   *
   * @param oldtype
   * @param oldlength
   * @param oldscale
   * @param newtype
   * @param newlength
   * @param newscale
   * @param oldnullable
   * @param newnullable
   * @param oldRow
   * @param oldmodel
   * @param columnname
   * @param oldcolumnname
   * @param con
   * @param dbcolumn
   * @param row
   * @param colname
   * @param tablename
   */
  private void chanageType(String oldtype, String oldlength, String oldscale, String newtype,
      String newlength, String newscale, String oldnullable, String newnullable, int oldRow,
      DBTableModel oldmodel, String columnname, String oldcolumnname, Connection con,
      DBTableModel dbcolumn, int row, String colname, String tablename) throws Exception {
    // Joins syscolumns to sysobjects on id to list the column names of objects named tablename, to
    // check whether the old column is still present.
    SqlJoinSelect jselect = new SqlJoinSelect();
    jselect.addTable(new SqlTable("syscolumns"));
    jselect.addTable(new SqlTable("sysobjects"));
    jselect.columns("syscolumns.name");
    jselect.whereJoin("syscolumns.id", "sysobjects.id");
    jselect.where("sysobjects.name", tablename);
    try {
      DBTableModel dbmodel = execSelect(con, jselect);
      // 表中没有原字段就新增，否则修改原字段
      if (dbmodel.searchColumnvalue("name", oldcolumnname) == -1) {
        syncAddColumn(oldtype, oldlength, oldscale, oldRow, oldmodel, oldcolumnname, con, dbcolumn,
            row, tablename, newtype, newlength, newscale, newnullable);
      } else {
        // Nullability pairs: old "1" to another value gives not null, another value to new "1"
        // gives null, equal values or a "0"/"" pair give a bare type change, and any other pair,
        // such as "0" to "2", issues nothing.
        String sql = "";
        if ("1".equals(oldnullable) && !oldnullable.equals(newnullable)) {
          sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
              newlength, newscale) + " not null";
          executestmt(con, sql);
        }
        if ("1".equals(newnullable) && !oldnullable.equals(newnullable)) {
          sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
              newlength, newscale) + " null";
          executestmt(con, sql);
        }
        // 有效的SQL:一样(原表不改变)/空的改成0或者0的改成空
        if (newnullable.equals(oldnullable) || (newnullable.equals("0") && ("").equals(oldnullable))
            || (oldnullable.equals("0") && ("").equals(newnullable))) {
          // The bare alter column carries only the type change; for example old "" and new "0"
          // arrive here with no null clause.
          sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
              newlength, newscale);
          executestmt(con, sql);
        }
      }
    } catch (Exception e) {
      // Failures, including those from syncAddColumn, are rethrown unchanged to updateColumn and
      // on out of synctable.
      throw e;
    }
  }

  /**
   * 同步增加表字段
   *
   * @param oldtype
   * @param oldlength
   * @param oldscale
   * @param oldRow
   * @param oldmodel
   * @param oldcolumnname
   * @param con
   * @param dbcolumn
   * @param row
   * @param tablename
   * @param newtype
   * @param newlength
   * @param newscale
   * @param newnullable
   */
  private void syncAddColumn(String oldtype, String oldlength, String oldscale, int oldRow,
      DBTableModel oldmodel, String oldcolumnname, Connection con, DBTableModel dbcolumn, int row,
      String tablename, String newtype, String newlength, String newscale, String newnullable)
      throws SQLException {
    // Same type mapping as addColumn, but an empty or "0" length is not replaced with 1, so
    // varchar2 with no length yields a bare varchar.
    if ("varchar2".equals(newtype)) {
      newtype = "varchar";
    }
    if ("number".equals(newtype)) {
      newtype = "decimal";
    }
    if ("date".equals(newtype)) {
      newtype = "datetime";
    }
    // The column is added under oldcolumnname, not under the dictionary's current colname.
    String sql = new StringBuilder("alter table ").append(tablename).append(" add ")
        .append(oldcolumnname).append(" ").toString();
    // Nullable "1" appends null and every other value appends not null; e.g. number, length 8,
    // scale 0, nullable "0" gives add C decimal(8) not null.
    if ("1".equals(newnullable)) {
      sql += newtype
          + (!"".equals(newlength) && !"0".equals(newlength)
              ? new StringBuilder("(").append(newlength)
                  .append(!"".equals(newscale) && !"0".equals(newscale)
                      ? new StringBuilder(",").append(newscale).toString() : "")
                  .append(")").toString()
              : "")
          + " null";

    } else {
      sql += newtype
          + (!"".equals(newlength) && !"0".equals(newlength)
              ? new StringBuilder("(").append(newlength)
                  .append(!"".equals(newscale) && !"0".equals(newscale)
                      ? new StringBuilder(",").append(newscale).toString() : "")
                  .append(")").toString()
              : "")
          + " not null";
    }
    executestmt(con, sql);
  }

  /**
   * 为表字段修改名字
   *
   * @param oldtype
   * @param oldlength
   * @param oldscale
   * @param oldnullable
   * @param newnullable
   * @param oldRow
   * @param oldmodel
   * @param columnname
   * @param oldcolumnname
   * @param con
   * @param dbcolumn
   * @param row
   * @param colname
   * @param tablename
   * @param newtype
   * @param newlength
   * @param newscale
   * @throws Exception
   */
  private void renameColumnName(String oldtype, String oldlength, String oldscale,
      String oldnullable, String newnullable, int oldRow, DBTableModel oldmodel, String columnname,
      String oldcolumnname, Connection con, DBTableModel dbcolumn, int row, String colname,
      String tablename, String newtype, String newlength, String newscale) throws Exception {
    // The first three blocks cover an unchanged type and the last two a changed type; each alters
    // under the old name before sp_rename, so the alter still finds the column. When nullability
    // differs but neither value is "1", such as "0" and "", no block issues a statement and the
    // column is not renamed.
    String sql = "";
    // 列字段名改变和非空改为not null
    if ("1".equals(oldnullable) && !oldnullable.equals(newnullable) && oldtype.equals(newtype)
        && oldlength.equals(newlength) && oldscale.equals(newscale)) {
      // Nullable to not nullable with the type kept: the alter restates the type built by
      // alteNameAndType plus not null, then the rename runs as a separate executestmt call.
      sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
          newlength, newscale) + "  not null";
      executestmt(con, sql);
      sql = renameColumnSql(tablename, oldcolumnname, colname);
      executestmt(con, sql);
    }
    // 列字段名改变和非空改为null
    if ("1".equals(newnullable) && !oldnullable.equals(newnullable) && oldtype.equals(newtype)
        && oldlength.equals(newlength) && oldscale.equals(newscale)) {
      // Not nullable to nullable "1" with the type kept, in the same two steps.
      sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
          newlength, newscale) + "  null";
      executestmt(con, sql);
      sql = renameColumnSql(tablename, oldcolumnname, colname);
      executestmt(con, sql);
    }
    // 只改列字段名
    if (newnullable.equals(oldnullable) && oldtype.equals(newtype) && oldlength.equals(newlength)
        && oldscale.equals(newscale)) {
      // Only the name differs, so only sp_rename runs.
      sql = renameColumnSql(tablename, oldcolumnname, colname);
      executestmt(con, sql);
    }
    // 如果类型有改变-不修改非空
    if (newnullable.equals(oldnullable)
        && (!oldtype.equals(newtype) || !oldlength.equals(newlength) || !oldscale.equals(newscale))) {
      // Type changed with nullability kept: alter and rename share one Statement; a failure rolls
      // back and rethrows.
      Statement stmt = null;
      try {
        sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
            newlength, newscale);
        stmt = con.createStatement();
        stmt.execute(sql);
        sql = renameColumnSql(tablename, oldcolumnname, colname);
        stmt.execute(sql);
      } catch (Exception e) {
        e.printStackTrace();
        con.rollback();
        throw e;
      } finally {
        if (stmt != null) {
          stmt.close();
          // The finally closes and commits whenever the Statement was created, which includes the
          // path through the rollback in the catch block.
          con.commit();
        }
      }
    }
    // 类型和非空都变
    if (!newnullable.equals(oldnullable)
        && (!oldtype.equals(newtype) || !oldlength.equals(newlength) || !oldscale.equals(newscale))) {
      // 从可空改为非空
      if ("1".equals(oldnullable) && !oldnullable.equals(newnullable)) {
        // Type changed and nullable "1" becoming another value: alter with not null, then rename,
        // with the same rollback and commit pattern.
        Statement stmt = null;
        try {
          stmt = con.createStatement();
          sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
              newlength, newscale) + " not null";
          stmt.execute(sql);
          sql = renameColumnSql(tablename, oldcolumnname, colname);
          stmt.execute(sql);
        } catch (Exception e) {
          e.printStackTrace();
          con.rollback();
          throw e;
        } finally {
          if (stmt != null) {
            stmt.close();
            con.commit();
          }
        }
      }
      // 从非空改为可空
      if ("1".equals(newnullable) && !oldnullable.equals(newnullable)) {
        // Type changed and becoming nullable "1": alter with null, then rename.
        Statement stmt = null;
        try {
          stmt = con.createStatement();
          sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype,
              newlength, newscale) + "  null";
          stmt.execute(sql);
          sql = renameColumnSql(tablename, oldcolumnname, colname);
          stmt.execute(sql);
        } catch (Exception e) {
          e.printStackTrace();
          con.rollback();
          throw e;
        } finally {
          if (stmt != null) {
            stmt.close();
            con.commit();
          }
        }
      }
    }
    // Runs on every path of this method, including one where no block above issued a statement,
    // replacing oldcolumnname with colname in the sys_pk and sys_index column lists.
    synPkOrIndex(con, colname, tablename, oldcolumnname);
  }

  /**
   * Builds sp_rename 'table.old','new','column' with single quotes doubled; e.g. T, a and b give
   * sp_rename 'T.a','b','column'.
   */
  private String renameColumnSql(String tablename, String oldcolumnname, String colname) {
    return new StringBuilder("sp_rename '").append(tablename.replace("'", "''")).append(".")
        .append(oldcolumnname.replace("'", "''")).append("','")
        .append(colname.replace("'", "''")).append("','column'").toString();
  }

  /**
   * 更新表的主键和表的索引信息
   *
   * @param con
   * @param colname
   * @param tablename
   * @param oldcolumnname
   * @throws SQLException
   */
  private void synPkOrIndex(Connection con, String colname, String tablename, String oldcolumnname)
      throws SQLException {
    // 同步主键或者索引：字典中本表主键和各索引的字段列表
    String sql = "select 1 ispk, cols name from sys_pk where tablename = ? union all select 0, cols from sys_index where tablename = ?";
    PreparedStatement stmt = null;
    ResultSet res = null;
    try {
      // One query returns the key's cols with ispk 1 and each index's cols with ispk 0, both bound
      // to tablename.
      stmt = con.prepareStatement(sql);
      stmt.setString(1, tablename);
      stmt.setString(2, tablename);
      res = stmt.executeQuery();
      while (res.next()) {
        String coname = res.getString("name");
        // cols is a comma list and names are compared exactly, so a space after a comma keeps a
        // name from matching.
        String[] names = coname.split(",");
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        // 是否存在将要更新的列字段（oldcolumnname是原字段名，换成新字段名colname）
        if (list.contains(oldcolumnname)) {
          // Replaces the first occurrence in place, keeping column order: id,code with code
          // renamed to no becomes id,no.
          list.set(list.indexOf(oldcolumnname), colname);
          if (res.getInt("ispk") == 1) {
            // 如果是主键
            String joined = "";
            // Rejoins the names with commas and no trailing comma.
            for (int i = 0; i < list.size(); i++) {
              if (i > 0) {
                joined += ',';
              }
              joined += list.get(i);
            }
            // The key row is updated by tablename alone.
            String sqled = "update sys_pk set cols = ? where tablename = ?";
            executePrepared(con, sqled, joined, tablename);
          } else {
            // 如果是索引，只需要修改表sys_index的内容就好了
            String joined = "";
            for (int i = 0; i < list.size(); i++) {
              if (i > 0) {
                joined += ',';
              }
              joined += list.get(i);
            }
            // Index rows are keyed by tablename and the old cols string, so every index of the
            // table with that exact list is updated at once.
            String sqled = "update sys_index set cols = ? where tablename = ? and cols = ?";
            executePrepared(con, sqled, joined, tablename, coname);
          }
        }
      }
    } catch (Exception e) {
      // Errors are printed, not rethrown; the finally still commits when the statement was
      // prepared.
      e.printStackTrace();
    } finally {
      if (stmt != null) {
        stmt.close();
        con.commit();
      }
      if (res != null) {
        res.close();
      }
    }
  }

  /**
   * Builds alter table T alter column C followed by the mapped new type and sizes, with no
   * nullability clause; callers append null or not null. oldtype is not read, and a newtype other
   * than varchar2, number or date leaves the type word empty.
   */
  private String alteNameAndType(String tablename, String oldcolumnname, String oldtype,
      String oldlength, String oldscale, String newtype, String newlength, String newscale) {
    String type = "";
    if ("varchar2".equals(newtype)) {
      type = "varchar";
    }
    if ("number".equals(newtype)) {
      type = "decimal";
    }
    if ("date".equals(newtype)) {
      type = "datetime";
    }
    // These two assignments leave oldlength and oldscale equal to the new values in every case, so
    // the sizes always come from the new definition; e.g. number 12,4 gives decimal(12,4).
    if (!oldlength.equals(newlength)) {
      oldlength = newlength;
    }
    if (!oldscale.equals(newscale)) {
      oldscale = newscale;
    }
    // Sizes follow the same rule as addColumn: no parentheses for an empty or "0" length, and no
    // scale for an empty or "0" scale.
    return new StringBuilder("alter table ").append(tablename).append(" alter column ")
        .append(oldcolumnname).append("  ").append(type)
        .append(!"".equals(oldlength) && !"0".equals(oldlength)
            ? new StringBuilder("(").append(oldlength).append(
                !"".equals(oldscale) && !"0".equals(oldscale)
                    ? new StringBuilder(",").append(oldscale).toString() : "")
                .append(")").toString()
            : "")
        .toString();
  }

  /**
   * alteNull builds the same kind of alter column statement from the old definition in oldmodel's
   * row, mapping its data_type the same way.
   */
  @SuppressWarnings("unused")
  private String alteNull(int oldRow, DBTableModel oldmodel, String oldcolumnname,
      String tablename) {
    String type = "";
    if ("varchar2".equals(oldmodel.getItemValue(oldRow, "data_type"))) {
      type = "varchar";
    }
    if ("number".equals(oldmodel.getItemValue(oldRow, "data_type"))) {
      type = "decimal";
    }
    if ("date".equals(oldmodel.getItemValue(oldRow, "data_type"))) {
      type = "datetime";
    }
    String sql = new StringBuilder("alter table ").append(tablename).append(" alter column ")
        .append(oldcolumnname).append(" ").append(type)
        .append(oldmodel.getItemValue(oldRow, "data_length") != ""
            && oldmodel.getItemValue(oldRow, "data_length") != "0"
                ? new StringBuilder("(").append(oldmodel.getItemValue(oldRow, "data_length")).append(
                    oldmodel.getItemValue(oldRow, "data_scale") != ""
                        && oldmodel.getItemValue(oldRow, "data_scale") != "0"
                            ? new StringBuilder(",")
                                .append(oldmodel.getItemValue(oldRow, "data_scale"))
                                .toString()
                            : "")
                    .append(")").toString()
                : "")
        .toString();
    return sql;
  }

  /**
   * 对索引表字段进行更新
   *
   * @param con
   * @param tablename 表名
   * @param dbcolumn 新修改的表
   * @param oldcolumnname 旧表字段名
   * @param colname 新表字段名
   */
  @SuppressWarnings("unused")
  private void renameIndexColumn(Connection con, DBTableModel oldmodel, String tablename,
      DBTableModel dbcolumn, String oldcolumnname, String colname) {
    // renameIndexColumn reads every sys_index row of the table and, where cols contains the old
    // name, removes it, appends the new name and updates that row by seqid; errors are printed.
    SqlSelect select = new SqlSelect("sys_index");
    select.column("*");
    select.where("tablename", tablename);
    try {
      DBTableModel model = execSelect(con, select);
      for (int row = 0; row < model.getRowCount(); row++) {
        Vector<String> vec = new Vector<String>();
        String[] cols = model.getItemValue(row, "cols").split(",");
        String seqid = model.getItemValue(row, "seqid");
        for (String piece : cols) {
          vec.add(piece);
        }
        // Order changes here: a,b,c with a renamed to x becomes b,c,x.
        if (vec.contains(oldcolumnname)) {
          vec.remove(oldcolumnname);
          vec.add(colname);
          String joined = "";
          for (int i = 0; i < vec.size(); i++) {
            if (i > 0) {
              joined += ',';
            }
            joined += vec.get(i);
          }
          String sql = "update table sys_index set cols = ? where seqid = ?";
          executePrepared(con, sql, joined, seqid);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Binds each argument as a string at positions 1, 2 and so on; returns false after printing any
   * failure and true otherwise, and logs the SQL text either way.
   */
  private boolean executePrepared(Connection con, String sql, String... params) {
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
        stmt.setString(i + 1, params[i]);
      }
      stmt.execute();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      logger.debug("执行的SQL语句是：" + sql);
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return true;
  }

  /**
   * Unlike executePrepared, failures propagate to the caller; the SQL is logged and the statement
   * closed in the finally, and the method returns true whenever it returns.
   */
  private boolean executestmt(Connection con, String sql) throws SQLException {
    Statement stmt = null;
    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    } finally {
      logger.debug("执行的SQL语句是：" + sql);
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return true;
  }

  /**
   * 改变表字段名时候，把外建的字段名也进行相应的修改
   *
   * @param con
   * @param tablename 新修改的表明
   * @param colname 新修改的字段
   * @param indexold 原表中与外表建立相应外键字段的字段名
   * @throws Exception
   */
  private void foreignkeyAlterColumn(Connection con, String tablename, String colname,
      Vector<String> indexold) throws Exception {
    // When indexold is non-null, sets col to the new name on every sys_foreignkey row of the
    // table; failures are ignored.
    if (indexold != null) {
      String sql = "update sys_foreignkey set col = ? where tablename = ?";
      PreparedStatement stmt = null;
      try {
        stmt = con.prepareStatement(sql);
        stmt.setString(1, colname);
        stmt.setString(2, tablename);
        stmt.execute();
      } catch (Exception e) {
        // 更新失败时忽略
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
  }

  /**
   * 改变表字段名的时候，一同把索引的字段名进行相应的修改
   *
   * @param con
   * @param tablename 新修改的表名
   * @param colname 新修改的字段名
   * @param indexold 原表中带有索引的字段名
   * @throws SQLException
   */
  private void indexAlterColumn(Connection con, String tablename, String colname,
      Vector<String> indexold) throws SQLException {
    // A null indexold skips the update; otherwise every sys_index row of the table gets a cols
    // list ending in colname.
    if (indexold != null) {
      if (indexold.size() > 0) {
        // Each name is prepended before the text built so far, reversing their order: a then b
        // gives b,a, and with colname x the stored value is b,a,x.
        String joined = ",";
        for (String col : indexold) {
          joined = col + joined;
        }
        String sql = "update sys_index set cols = ? where tablename = ?";
        PreparedStatement stmt = null;
        try {
          stmt = con.prepareStatement(sql);
          stmt.setString(1, joined + colname);
          stmt.setString(2, tablename);
          stmt.execute();
        } catch (Exception e) {
          // 更新失败时忽略
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
      } else {
        // An empty indexold stores colname alone.
        String sql = "update sys_index set cols = ? where tablename = ?";
        PreparedStatement stmt = null;
        try {
          stmt = con.prepareStatement(sql);
          stmt.setString(1, colname);
          stmt.setString(2, tablename);
          stmt.execute();
        } catch (Exception e) {
          // 更新失败时忽略
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
      }
    }
  }

  /**
   * 改变表字段名的时候，查询此字段在数据库视图层面是否已经建立外键关系
   *
   * @param con
   * @param tablename 新修改的表
   * @param dbname 新修改的字段
   * @return 已经建立外键关系的字段名
   * @throws Exception
   */
  @SuppressWarnings("unused")
  private Vector<String> selectforeignkeyAlter(Connection con, String tablename, String dbname)
      throws Exception {
    // selectforeignkeyAlter lists columns of referential ('R') constraints on the table from the
    // user_cons_columns and user_constraints views, returning null when there are none or the
    // query fails.
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement(
          "select column_name from user_cons_columns where constraint_name in (select c.constraint_name from user_constraints c where c.constraint_type = 'R' and c.table_name=?)");
      stmt.setString(1, tablename);
      ResultSet rs = stmt.executeQuery();
      Vector<String> vec = new Vector<String>();
      while (rs.next()) {
        vec.add(rs.getString("column_name"));
      }
      if (vec.size() > 0) {
        return vec;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    return null;
  }

  /**
   * 改变表字段名的时候，查询此字段在数据库视图层面是否已经建立索引
   *
   * @param con
   * @param tablename 新修改的表
   * @param dbname 新修改的字段
   * @return 已经建立索引的字段名
   * @throws Exception
   */
  @SuppressWarnings("unused")
  private Vector<String> selectIndexAlter(Connection con, String tablename, String dbname)
      throws Exception {
    // 视图表中查询列名是否建立索引
    SqlSelect select = new SqlSelect("user_ind_columns");
    // selectIndexAlter scans the user_ind_columns rows of the table, splitting each column_name on
    // commas.
    select.column("*");
    select.where("table_name", tablename);
    DBTableModel dbmodel = execSelect(con, select);
    for (int row = 0; row < dbmodel.getRowCount(); row++) {
      String[] parts = dbmodel.getItemValue(row, "column_name").split(",");
      for (int i = 0; i < parts.length; i++) {
        // At the first row holding dbname, returns that row's other non-empty names; returns null
        // when no row holds it.
        if (parts[i] != null && parts[i].length() != 0 && parts[i].equals(dbname)) {
          Vector<String> vec = new Vector<String>();
          for (int j = 0; j < parts.length; j++) {
            if (parts[j] != null && parts[j].length() != 0 && !parts[j].equals(dbname)) {
              vec.add(parts[j]);
            }
          }
          return vec;
        }
      }
    }
    return null;
  }

  /**
   * 修改表主键列名是否非空属性
   *
   * @param con
   * @param tablename 表名
   * @param columnmodel 新表model
   * @param rename 重命名的表model
   * @param r
   * @param dbname 修改前的字段名
   * @param newnullable 新字段的非空属性
   * @param oldnullable
   * @throws SQLException
   */
  private void alterColumNull(Connection con, String tablename, DBTableModel columnmodel,
      DBTableModel rename, int r, String dbname, String newnullable, String oldnullable)
      throws SQLException {
    // Copies row r of columnmodel into rename, then issues an alter ... modify statement when
    // nullability changes from "1" (not null) or to "1" (null), and none otherwise.
    rename.appendRecord(columnmodel.getRecordThunk(r));
    Statement stmt = null;
    stmt = con.createStatement();
    if (!oldnullable.equals(newnullable) && oldnullable.equals("1")) {
      String sql = new StringBuilder("alter table ").append(tablename).append(" modify  ")
          .append(dbname).append(" not null").toString();
      stmt.execute(sql);
    } else if (!oldnullable.equals(newnullable) && newnullable.equals("1")) {
      String sql = new StringBuilder("alter table ").append(tablename).append(" modify  ")
          .append(dbname).append(" null").toString();
      stmt.execute(sql);
    }
    if (stmt != null) {
      stmt.close();
    }
  }

  /**
   * 修改表中字段如果是主键的话，就把sys_pk表中的主键名情况也进行相应修改
   *
   * @param con
   * @param tablename 表名
   * @param colname 新修改的字段名
   * @param dbconstraint 视图表
   * @param dbname 修改前的字段名
   * @param r1 此字段在视图表中的位置，索引
   * @param sfr 最后一项为10的话代表是主键
   * @throws SQLException
   */
  private void alterPkColumn(Connection con, String tablename, String colname,
      DBTableModel dbconstraint, String dbname, int r1, Vector<String> sfr) throws SQLException {
    // Acts only when a constraint row was found and its name does not start with SYS_.
    if (r1 != -1 && !dbconstraint.getItemValue(r1, "constraint_name").startsWith("SYS_")) {
      // sys_pk表中更新字段名
      String colname1 = "";
      // Skips the last two entries of sfr and prepends the remaining names other than dbname; e.g.
      // sfr a,b,10 visits only a and gives "a," before the new name is appended.
      for (int i = 0; i < sfr.size() - 2; i++) {
        if (!sfr.get(i).equals(dbname)) {
          colname1 = sfr.get(i) + "," + colname1;
        }
      }
      PreparedStatement stmt = con.prepareStatement("update sys_pk set cols = ? where tablename = ?");
      // The update runs only when the final entry is the "10" marker set by getDbConstraintIndex;
      // the stored value is the collected names followed by colname.
      if (sfr.get(sfr.size() - 1).equals("10")) {
        stmt.setString(1, colname1 + colname);
        stmt.setString(2, tablename);
        stmt.execute();
      }
    }
  }

  /**
   * 对索引进行查询重新变更索引
   *
   * @param dbconstraint 视图表
   * @param dbname 修改前的字段名
   * @return 同一约束中的其他字段名加上标记
   */
  private Vector<String> getDbConstraintIndex(DBTableModel dbconstraint, String dbname,
      String tablename) {
    // Visits rows whose table_name equals tablename ignoring case; returns null when none leads to
    // a result.
    for (int rownum = 0; rownum < dbconstraint.getRowCount(); rownum++) {
      String tableName = dbconstraint.getItemValue(rownum, "table_name");
      if (tableName.equalsIgnoreCase(tablename)) {
        String[] parts = dbconstraint.getItemValue(rownum, "column_name").split(",");
        for (String part : parts) {
          // The first part decides the result unless it is a non-empty, non-matching name on a
          // non-SYS_ constraint, in which case the next part is tried.
          if (part != null && part.length() != 0 && part.toLowerCase().equals(dbname.toLowerCase())
              && !dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")) {
            Vector<String> vec = new Vector<String>();
            for (int j = 0; j < parts.length; j++) {
              if (!parts[j].equals(part)) {
                vec.add(parts[j]);
              }
            }
            // Match on a non-SYS_ constraint: the row's other names, compared exactly, followed by
            // the marker "10"; e.g. a,b matched on b gives a,10.
            vec.add("10");
            return vec;
          } else if (!dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")
              && (part == null
                  || (part.length() == 0 && !part.toLowerCase().equals(dbname.toLowerCase())))) {
            // A null or empty part on a non-SYS_ constraint returns the single marker -1.
            Vector<String> vec = new Vector<String>();
            // 没有需要添加的索引，所以不执行
            vec.add("-1");
            return vec;
          } else if (dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")) {
            // Any SYS_ constraint returns the single marker 0 at its first part.
            Vector<String> vec = new Vector<String>();
            // 有主键索引，也有其他索引，因此不需要进行刷新，把它代替为0
            vec.add("0");
            return vec;
          } else if (dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")
              && (part == null
                  || (part.length() == 0 && !part.toLowerCase().equals(dbname.toLowerCase())))) {
            Vector<String> vec = new Vector<String>();
            // 有主键索引，也有其他索引，因此不需要进行刷新，把它代替为0
            vec.add("0");
            return vec;
          }
        }
      }
    }
    return null;
  }

  /**
   * 修改表的列字段的类型
   *
   * @param con
   * @param tablename 表名
   * @param nowtablecol 实际表字段内容
   * @param alter 是实际表字段和新表中都存在的字段内容，只需要根据字段名修改就好了
   * @throws SQLException
   */
  @SuppressWarnings("unused")
  private void updateTypeAndLength(Connection con, String tablename, DBTableModel nowtablecol,
      DBTableModel alter) throws SQLException {
    // updateTypeAndLength issues one alter ... modify per alter row, looking up the live column by
    // upper-cased colname, and commits after each row in the finally.
    for (int row = 0; row < alter.getRowCount(); row++) {
      Statement stmt = null;
      try {
        String colname = alter.getItemValue(row, "colname");
        String sql1 = new StringBuilder("alter table ").append(tablename).append(" modify ")
            .append(colname).append(" ").toString();
        String sql = "";
        stmt = con.createStatement();
        int nowRow = nowtablecol.searchColumnvalue("column_name", colname.toUpperCase());
        if (nowRow > -1) {
          // 如果类型相同
          if (alter.getItemValue(row, "data_type")
              .equals(nowtablecol.getItemValue(nowRow, "data_type").toLowerCase())) {
            // Same date type: the continue skips the execute, though the finally still closes and
            // commits.
            if (alter.getItemValue(row, "data_type").equals("date")) {
              sql = sql1 + "date";
              continue;
            }
            if (alter.getItemValue(row, "data_type").equals("varchar2")) {
              sql = sql1 + "varchar2" + "(" + alter.getItemValue(row, "data_length") + ")";
            }
            if (alter.getItemValue(row, "data_type").equals("number")
                && alter.getItemValue(row, "data_scale").length() > 0) {
              sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + ","
                  + alter.getItemValue(row, "data_scale") + ")";
            }
            if (alter.getItemValue(row, "data_type").equals("number")
                && alter.getItemValue(row, "data_scale").length() == 0) {
              sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + ")";
            }
          } else {
            if (alter.getItemValue(row, "data_type").equals("date")) {
              sql = sql1 + "date";
            }
            if (alter.getItemValue(row, "data_type").equals("varchar2")) {
              sql = sql1 + "varchar2" + "(" + alter.getItemValue(row, "data_length") + ")";
            }
            if (alter.getItemValue(row, "data_type").equals("number")) {
              if (alter.getItemValue(row, "data_scale").length() > 0) {
                sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + ","
                    + alter.getItemValue(row, "data_scale") + ")";
              } else if (alter.getItemValue(row, "data_scale").length() == 0) {
                sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + ")";
              }
            }
          }
        }
        stmt.execute(sql);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (stmt != null) {
          stmt.close();
          con.commit();
        }
      }
    }
  }

  /**
   * 创建表，以及给表添加主键、索引和外键
   *
   * @param con
   * @param tablename 表名
   * @param dbcol 实际表字段内容
   * @throws Exception SQLException
   */
  private void createTable(String tablename, Connection con, DBTableModel dbcol) throws Exception {
    // 创建表
    createTableModel(con, tablename, dbcol);
    // 创建主键
    addpk(con, tablename);
    // 创建索引
    addindex(con, tablename);
    // 创建外键
    addfk(con, tablename);

  }

  /**
   * NP中给表添加主键
   *
   * @param con
   * @param tablename 表名
   * @return true代表创建主键成功
   * @throws Exception
   */
  private boolean addpk(Connection con, String tablename) throws Exception {
    // Only the first sys_pk row of the table is used; the key is added only when pkname and cols
    // are both non-empty.
    SqlSelect sqlselect = new SqlSelect("sys_pk");
    sqlselect.column("*");
    sqlselect.where("tablename", tablename);
    DBTableModel db = this.execSelect(con, sqlselect);
    Statement stmt = null;
    String pkname = null;
    String cols = null;
    try {
      if (db != null && db.getRowCount() != 0) {
        pkname = db.getItemValue(0, "pkname");
        cols = db.getItemValue(0, "cols");
        if (pkname != null && cols != null && pkname.length() > 0) {
          if (cols.length() > 0) {
            stmt = con.createStatement();
            stmt.execute("alter table " + tablename + " add constraint " + pkname + " primary key("
                + cols + ")");
          }
        }
      }
    } catch (Exception e1) {
      throw e1;
    } finally {
      if (stmt != null) {
        stmt.close();
        // Commits whenever the statement was created; when no key was added nothing is committed
        // here.
        con.commit();
      }
      // The statement text is logged even when nothing ran, with null shown for values that were
      // never read.
      logger.debug("执行的给表添加主键的语句是：alter table " + tablename + " add constraint " + pkname
          + " primary key(" + cols + ")");
    }
    // Returns true on every path that does not throw.
    return true;
  }

  /**
   * NP中创建表
   *
   * @param con
   * @param tablename 表名
   * @param dbcol 实际表的列字段内容
   * @throws Exception SQLException
   */
  private void createTableModel(Connection con, String tablename, DBTableModel dbcol)
      throws Exception {
    // decideDataType appends each column definition, prefixing rows after the first with a comma;
    // rows id number 10 not null and name varchar2 20 nullable give create table T(id
    // decimal(10,0) not null,name varchar(20)).
    String sql = "create table " + tablename + "(";
    String sql2 = "";
    for (int row = 0; row < dbcol.getRowCount(); row++) {
      sql2 = decideDataType(dbcol, sql2, row);
    }
    sql += sql2 + ")";
    executestmt(con, sql);
    // Committed before the key, index and foreign-key steps run.
    con.commit();
  }

  /**
   * NP中添加索引
   *
   * @param con
   * @param tablename 表名
   * @return true代表创建成功
   * @throws Exception
   */
  private boolean addindex(Connection con, String tablename) throws Exception {
    SqlSelect sqlselect = new SqlSelect("sys_index");
    sqlselect.column("*");
    sqlselect.where("tablename", tablename);
    DBTableModel db = execSelect(con, sqlselect);
    String sql = null;
    String indexname = null;
    String cols = null;
    try {
      if (db != null && db.getRowCount() != 0) {
        String isunique = null;
        for (int row = 0; row < db.getRowCount(); row++) {
          indexname = db.getItemValue(row, "indexname");
          isunique = db.getItemValue(row, "isunique");
          cols = db.getItemValue(row, "cols");
          if (indexname != null && cols != null) {
            sql = "";
            // isunique "1" makes a unique index, empty or "0" a plain one; any other value leaves
            // sql empty before executestmt.
            if (isunique.length() > 0 && "1".equals(isunique)) {
              sql = "create unique index " + indexname + " on " + tablename + "(" + cols + ")";
            } else if (isunique.length() == 0 || "0".equals(isunique)) {
              sql = "create index " + indexname + " on " + tablename + "(" + cols + ")";
            }
            // Each index is committed as soon as it is created; a failure propagates and later
            // indexes are not created.
            executestmt(con, sql);
            con.commit();
          }
        }
      }
    } catch (Exception e) {
      throw e;
    }
    return true;
  }

  /**
   * NP中添加外键
   *
   * @param con
   * @param tablename 表名
   * @return true/false
   * @throws Exception
   */
  public boolean addfk(Connection con, String tablename) throws Exception {
    SqlSelect sqlselect = new SqlSelect("sys_foreignkey");
    sqlselect.column("*");
    sqlselect.where("tablename", tablename);
    DBTableModel db;
    try {
      db = this.execSelect(con, sqlselect);
      // No rows means nothing to add and counts as success.
      if (db == null || db.getRowCount() == 0) {
        return true;
      } else {
        String sql = null;
        String foreignkeyname = null;
        String col = null;
        String refcol = null;
        String reftable = null;
        for (int row = 0; row < db.getRowCount(); row++) {
          foreignkeyname = db.getItemValue(row, "foreignkeyname");
          col = db.getItemValue(row, "col");
          refcol = db.getItemValue(row, "refcol");
          reftable = db.getItemValue(row, "reftable");
          // Rows missing any of the four values are skipped.
          if (reftable != null && foreignkeyname != null && refcol != null && col != null) {
            sql = "alter table " + tablename + " add constraint " + foreignkeyname
                + " foreign key(" + col + ") references " + reftable + "(" + refcol + ")";
            this.executestmt(con, sql);
          }
        }
        return true;
      }
    } catch (Exception e) {
      // The first failure is printed and reported as false; later rows are not attempted.
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 动态判断SQL语句执行的语句
   *
   * @param dbcol
   * @param sql2 已写的sql语句
   * @param row 行号
   * @return 判断语句
   */
  private String decideDataType(DBTableModel dbcol, String sql2, int row) {
    String s;
    String length = dbcol.getItemValue(row, "data_length");
    String dotlength = dbcol.getItemValue(row, "data_scale");
    String nullable = dbcol.getItemValue(row, "nullable");
    // An empty scale becomes "0", so number columns get decimal(length,scale); e.g. length 8 with
    // no scale gives decimal(8,0).
    if ("".equals(dotlength)) {
      dotlength = "0";
    }
    // An empty or "0" length becomes 1 for every type.
    if ("".equals(length) || "0".equals(length)) {
      length = "1";
    }
    s = "";
    if (dotlength.length() > 0) {
      if ("number".equalsIgnoreCase(dbcol.getItemValue(row, "data_type"))) {
        s = "decimal(" + length + "," + dotlength + ")";
      }
    } else {
      if ("number".equalsIgnoreCase(dbcol.getItemValue(row, "data_type"))) {
        s = "decimal(" + length + ")";
      }
    }
    // Types match ignoring case; a type other than number, varchar2 or date leaves s empty, so
    // only the column name and nullability are written.
    if ("varchar2".equalsIgnoreCase(dbcol.getItemValue(row, "data_type"))) {
      s = "varchar(" + length + ")";
    }
    if ("date".equalsIgnoreCase(dbcol.getItemValue(row, "data_type"))) {
      s = "datetime";
    }
    if (row > 0) {
      sql2 += ",";
    }
    // Nullable "1" writes no clause; every other value, including empty, writes not null.
    if ("1".equals(nullable)) {
      sql2 += dbcol.getItemValue(row, "colname") + " " + s;
    } else {
      // not null:非空
      sql2 += dbcol.getItemValue(row, "colname") + " " + s + " not null";
    }
    return sql2;
  }

  /**
   * insertcol returns colname, the word type and the mapped type, e.g. amount type  decimal(10,2);
   * a "0" scale is dropped, giving decimal(10).
   */
  private String insertcol(DBTableModel dbcol, int row) {
    String s;
    String length = dbcol.getItemValue(row, "data_length");
    String dotlength = dbcol.getItemValue(row, "data_scale");
    if ("".equals(length) || "0".equals(length)) {
      length = "1";
    }
    if ("0".equals(dotlength)) {
      dotlength = "";
    }
    s = "";
    if ("number".equals(dbcol.getItemValue(row, "data_type"))) {
      if (dotlength.length() > 0) {
        s = "decimal(" + length + "," + dotlength + ")";
      } else {
        s = "decimal(" + length + ")";
      }
    }
    if ("varchar2".equals(dbcol.getItemValue(row, "data_type"))) {
      s = "varchar(" + length + ")";
    }
    if ("date".equals(dbcol.getItemValue(row, "data_type"))) {
      s = "datetime";
    }
    return dbcol.getItemValue(row, "colname") + " type  " + s;
  }

  /**
   * NP中判断表是否存在
   *
   * @param con
   * @param tablename
   * @return true代表表存在
   * @throws Exception
   */
  private boolean isTableExist(Connection con, String tablename) throws Exception {
    // Any sysobjects row whose name equals the upper-cased table name counts, whatever its object
    // type.
    SqlSelect select = new SqlSelect("sysobjects");
    select.column("*");
    select.where("name", tablename.toUpperCase());
    DBTableModel db = execSelect(con, select);
    if (db != null && db.getRowCount() != 0) {
      return true;
    } else
      return false;
  }

  /**
   * NP中同步表的主键
   *
   * @param tablename 表名
   * @param con
   * @param pkname 主键名
   * @param cols 主键列名
   * @throws Exception
   */
  public void synptable(String tablename, Connection con, String pkname, String cols)
      throws Exception {
    // Finds the name of the PK constraint whose parent is the user table named tablename.
    String sq = "select b.name from sysobjects a join sysobjects b on a.id"
        + " = b.parent_obj where a.xtype='U' and b.xtype = 'PK' and " + "a.name=?";
    PreparedStatement stt = null;
    ResultSet rs = null;
    try {
      stt = con.prepareStatement(sq);
      stt.setString(1, tablename);
      rs = stt.executeQuery();
      // Only the first constraint row is read.
      if (rs.next()) {
        String consname = rs.getString("name");
        if (consname != null && consname.length() > 0) {
          // Drops the existing key and re-adds it with the pkname and cols passed in.
          this.executestmt(con, "alter table " + tablename + " drop constraint " + consname);
          this.executestmt(con,
              "alter table " + tablename + " add constraint " + pkname + " primary key(" + cols
                  + ")");
        }
      } else {
        // With no live key, addpk builds it from sys_pk's first row instead of from the arguments.
        this.addpk(con, tablename);
      }
    } catch (Exception e) {
      // Any failure, including a failed re-add after the drop, is only logged at debug level and
      // not rethrown.
      logger.debug(e);
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stt != null) {
        stt.close();
      }
    }
  }

  /**
   * NP中同步索引表
   *
   * @param tablename
   * @param con
   * @param columnmodel
   * @param oldmodel
   * @throws Exception
   */
  public void synitable(String tablename, Connection con, DBTableModel columnmodel,
      DBTableModel oldmodel) throws Exception {
    // Current index definitions for the table, each compared with oldmodel by seqid.
    SqlSelect select = new SqlSelect("sys_index");
    select.column("*");
    select.where("tablename", tablename);
    DBTableModel dbmodel = execSelect(con, select);
    DBTableModel update = dbmodel.copyStruct();
    DBTableModel insert = dbmodel.copyStruct();
    // Rows whose seqid exists in oldmodel are changes and the rest are new; only dictionary rows
    // are visited, so index definitions found only in oldmodel are left alone.
    for (int row = 0; row < dbmodel.getRowCount(); row++) {
      String seqid = dbmodel.getItemValue(row, "seqid");
      int oldRow = oldmodel.searchColumnvalue("seqid", seqid);
      if (oldRow > -1) {
        update.appendRecord(dbmodel.getRecordThunk(row));
      } else {
        insert.appendRecord(dbmodel.getRecordThunk(row));
      }
    }
    for (int row = 0; row < update.getRowCount(); row++) {
      String seqid = update.getItemValue(row, "seqid");
      int oldRow = oldmodel.searchColumnvalue("seqid", seqid);
      String colsname = oldmodel.getItemValue(oldRow, "cols");
      String indexname = oldmodel.getItemValue(oldRow, "indexname");
      String newcolsname = update.getItemValue(row, "cols");
      String newindexname = update.getItemValue(row, "indexname");
      String unique = update.getItemValue(row, "isunique");
      String oldunique = oldmodel.getItemValue(oldRow, "isunique");
      // A change of column list or uniqueness needs a drop and re-create; a name change alone is
      // handled by sp_rename below.
      if (!colsname.equals(newcolsname) || !unique.equals(oldunique)) {
        Statement stmt = null;
        // SQL Server's drop index table.index form, using the old index name.
        String sql = new StringBuilder("drop index ").append(tablename).append(".")
            .append(indexname).toString();
        stmt = con.createStatement();
        try {
          stmt.execute(sql);
        } catch (Exception e) {
          // A failed drop is rolled back and printed, and the create is still attempted.
          con.rollback();
          e.printStackTrace();
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
        // isunique empty or "0" gives a plain index; any other value gives a unique one.
        if (unique.equals("") || unique.equals("0")) {
          sql = new StringBuilder("create index ").append(newindexname).append(" on ")
              .append(tablename).append("(").append(newcolsname).append(")").toString();
        } else {
          sql = new StringBuilder("create unique index ").append(newindexname).append(" on ")
              .append(tablename).append("(").append(newcolsname).append(")").toString();
        }
        stmt = con.createStatement();
        try {
          // A failed create rolls back and rethrows, ending the sync before the remaining indexes.
          stmt.execute(sql);
        } catch (Exception e) {
          con.rollback();
          throw e;
        } finally {
          if (stmt != null) {
            stmt.close();
          }
        }
      } else {
        // Same columns and uniqueness with a new name are renamed in place; an unchanged index
        // issues nothing.
        if (colsname.equals(newcolsname) && !indexname.equals(newindexname)) {
          Statement stmt = null;
          // Quotes are doubled as in renameColumnSql, e.g. sp_rename 'T.ix_a','ix_b','index'.
          String sql = new StringBuilder("sp_rename '").append(tablename.replace("'", "''")).append(".")
              .append(indexname.replace("'", "''")).append("','").append(newindexname.replace("'", "''"))
              .append("','index'").toString();
          stmt = con.createStatement();
          try {
            stmt.execute(sql);
          } catch (Exception e) {
            con.rollback();
            throw e;
          } finally {
            if (stmt != null) {
              stmt.close();
            }
          }
        }
      }
    }
    // New dictionary rows are created with the same uniqueness rule.
    for (int row = 0; row < insert.getRowCount(); row++) {
      String unique = insert.getItemValue(row, "isunique");
      Statement stmt = null;
      String sql = "";
      if (unique.equals("") || unique.equals("0")) {
        sql = new StringBuilder("create index ").append(insert.getItemValue(row, "indexname"))
            .append(" on ").append(tablename).append("(").append(insert.getItemValue(row, "cols"))
            .append(")").toString();
      } else {
        sql = new StringBuilder("create unique index ").append(insert.getItemValue(row, "indexname"))
            .append(" on ").append(tablename).append("(").append(insert.getItemValue(row, "cols"))
            .append(")").toString();
      }
      stmt = con.createStatement();
      try {
        stmt.execute(sql);
      } catch (Exception e) {
        con.rollback();
        throw e;
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
  }

  /**
   * NP中同步外键表
   *
   * @param tablename 表名
   * @param con
   * @param fkmodel 新model
   * @param oldmodel 旧model
   * @throws Exception
   */
  public void synftable(String tablename, Connection con, DBTableModel fkmodel,
      DBTableModel oldmodel) throws Exception {
    // Current foreign-key definitions for the table, split as in synitable into rows with a seqid
    // in oldmodel and new rows.
    SqlSelect select = new SqlSelect("sys_foreignkey");
    select.column("*");
    select.where("tablename", tablename);
    DBTableModel dbmodel = this.execSelect(con, select);
    // new 一个没有值的外键表
    DBTableModel update = dbmodel.copyStruct();
    DBTableModel insert = dbmodel.copyStruct();
    for (int row = 0; row < dbmodel.getRowCount(); row++) {
      String seqid = dbmodel.getItemValue(row, "seqid");
      int oldRow = oldmodel.searchColumnvalue("seqid", seqid);
      if (oldRow > -1) {
        update.addRecord(dbmodel.getRecordThunk(row));
      } else {
        insert.addRecord(dbmodel.getRecordThunk(row));
      }
    }
    // Every matched constraint is dropped by its old name and re-added from the current row,
    // whether or not any value changed.
    for (int row = 0; row < update.getRowCount(); row++) {
      String seqid = update.getItemValue(row, "seqid");
      String oldfkname =
          oldmodel.getItemValue(oldmodel.searchColumnvalue("seqid", seqid), "foreignkeyname");
      String sql = new StringBuilder("alter table ").append(tablename).append(" drop constraint ")
          .append(oldfkname).toString();
      Statement stmt = null;
      try {
        stmt = con.createStatement();
        stmt.execute(sql);
      } catch (Exception e) {
        // A failed drop ends the sync with a new Exception naming the old key, without a rollback.
        throw new Exception("没有外建名为：" + oldfkname + "外键，删除未成功！！！");
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
      // Rebuilds alter table T add constraint name foreign key(col) references reftable(refcol)
      // from the current row.
      sql = new StringBuilder("alter table ").append(tablename).append(" add constraint ")
          .append(update.getItemValue(row, "foreignkeyname")).append(" foreign key(")
          .append(update.getItemValue(row, "col")).append(") references ")
          .append(update.getItemValue(row, "reftable")).append("(")
          .append(update.getItemValue(row, "refcol")).append(")").toString();
      try {
        stmt = con.createStatement();
        stmt.execute(sql);
      } catch (Exception e) {
        // A failed re-add rolls back and rethrows.
        con.rollback();
        throw e;
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    // New rows are only added; a failure rolls back and rethrows.
    for (int row = 0; row < insert.getRowCount(); row++) {
      String sql = new StringBuilder("alter table ").append(tablename).append(" add constraint ")
          .append(insert.getItemValue(row, "foreignkeyname")).append(" foreign key(")
          .append(insert.getItemValue(row, "col")).append(") references ")
          .append(insert.getItemValue(row, "reftable")).append("(")
          .append(insert.getItemValue(row, "refcol")).append(")").toString();
      Statement stmt = null;
      try {
        stmt = con.createStatement();
        stmt.execute(sql);
      } catch (Exception e) {
        con.rollback();
        throw e;
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    }
  }
}
