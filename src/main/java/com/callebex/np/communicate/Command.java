/*
 * Serializable base type for every command carried in requests and responses.
 */
package com.callebex.np.communicate;

import java.io.Serializable;

/**
 * 客户端请求与服务器应答中的一条命令
 */
public abstract class Command implements Serializable {
    private static final long serialVersionUID = 1L;
}
