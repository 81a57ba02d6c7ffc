/*
 * Reads server settings from a properties file under the application directory on each call,
 * without caching.
 */
package com.callebex.npserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 服务器设置 WEB-INF/npserver/server.properties
 */
public class GetServerConfig {

    /**
     * 许可类型，缺省为1(检查许可证与加密狗)
     */
    public static String getLictype() {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(new File(CurrentappHelper.guessAppdir(), "WEB-INF/npserver/server.properties"));
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // 没有设置文件时取缺省值
        }
        // A missing file or key gives "1"; blanks around the value are trimmed.
        return p.getProperty("lictype", "1").trim();
    }

    /**
     * 许可检查不通过时给客户端的信息
     */
    public static String[] getInfoMsg(String lictype) {
        // Returns a two-element array: the -ERROR: prefix and the license type itself.
        return new String[]{"-ERROR:", lictype};
    }
}
