/*
 * Named string parameters kept in insertion order. Adding a name that already exists replaces its
 * value but keeps its original position.
 */
package com.callebex.np.communicate;

import java.util.LinkedHashMap;

/**
 * 参数命令：名称与值的列表
 */
public class ParamCommand extends Command {
    private static final long serialVersionUID = 1L;
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * 没有该参数时返回null
     */
    public String getValue(String name) {
        return params.get(name);
    }
}
