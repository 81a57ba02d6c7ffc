/*
 * Holds a single compile-time integer flag, set to 0 here.
 */
package com.callebex.np.utils;

/**
 * 全局参数。debug为1时跳过加密狗检查并使用测试连接；发布时为0
 */
public class DefaultNPParam {
    public static final int debug = 0;
}
