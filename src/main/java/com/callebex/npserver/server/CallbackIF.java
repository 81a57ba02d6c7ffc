/*
 * Declares one unit of work run against a connection the caller supplies.
 */
package com.callebex.npserver.server;

import java.sql.Connection;

/**
 * 在一个连接上执行的处理，见 RequestProcessorAdapter.exec
 */
public interface CallbackIF {
    void exec(Connection con) throws Exception;
}
