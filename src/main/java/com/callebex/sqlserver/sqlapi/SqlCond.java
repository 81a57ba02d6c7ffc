/*
 * Declares one renderable where condition that emits SQL text and collects bind values in order.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;

/**
 * where子句中的一个条件：写出SQL文本，值作为参数加入params
 */
interface SqlCond {
    void render(StringBuilder sql, List<Object> params);
}
