/*
 * Holds a view name; RegfileInfo fetches the view's definition when saving.
 */
package com.callebex.ndbi.pub;

/**
 * 登记的视图
 */
public class DBViewinfo {
    String viewname;

    public DBViewinfo(String viewname) {
        this.viewname = viewname;
    }

    public String getViewname() {
        return viewname;
    }
}
