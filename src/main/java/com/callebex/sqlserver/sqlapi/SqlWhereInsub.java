/*
 * Renders column in (...), whose contents are either a nested select or literal list text,
 * depending on isSubSelect.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;

/**
 * col in (子查询)，或 col in (列表文本)
 */
public class SqlWhereInsub implements SqlCond {
    private String columnname;
    private SqlSelect subselect;
    private String instr;
    /**
     * Defaults to the subselect form; setIsSubSelect(false) switches to instr.
     */
    private boolean isSubSelect = true;

    public void setColumnname(String columnname) {
        this.columnname = columnname;
    }

    public void setSubSelect(SqlSelect subselect) {
        this.subselect = subselect;
    }

    public void setInstr(String instr) {
        this.instr = instr;
    }

    public void setIsSubSelect(boolean isSubSelect) {
        this.isSubSelect = isSubSelect;
    }

    public void render(StringBuilder sql, List<Object> params) {
        sql.append(columnname).append(" in (");
        if (isSubSelect) {
            subselect.render(sql, params);
        } else {
            // The list text is written verbatim with no parameters, e.g. instr 1,2,3 gives col in
            // (1,2,3).
            sql.append(instr);
        }
        sql.append(')');
    }
}
