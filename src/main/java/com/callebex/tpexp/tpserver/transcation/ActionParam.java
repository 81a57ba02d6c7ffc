/*
 * Describes one declared parameter of a ServerAction; the only part read back is the name, which
 * ServerAction.setParamvalues uses to fetch the event parameter of the same name.
 */
package com.callebex.tpexp.tpserver.transcation;

/**
 * 服务器动作的一个参数：名称、类型名与说明
 */
public class ActionParam {
    private String name;
    private String typename;
    private String desc;

    public ActionParam(String name, String typename) {
        this.name = name;
        this.typename = typename;
    }

    public String getName() {
        return name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
