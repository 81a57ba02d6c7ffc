/*
 * Wraps one commons-dbcp BasicDataSource configured from a Properties set; the properties stay
 * referenced, so the getters report the settings the pool was built with.
 */
package com.callebex.npserver.dbcp;

import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * 一个数据库连接池及其设置
 */
public class DBConnectPool {
    private Properties props;
    private BasicDataSource ds = new BasicDataSource();

    DBConnectPool(Properties props) {
        this.props = props;
        ds.setDriverClassName(getDriverclassname());
        ds.setUrl(getUrl());
        ds.setUsername(getUsername());
        ds.setPassword(getPassword());
        // The size and wait settings are parsed here, so a non-numeric value makes the constructor
        // throw NumberFormatException; absent keys fall back to 8, 8 and 10000 milliseconds.
        ds.setMaxActive(Integer.parseInt(getMaxActive()));
        ds.setMaxIdle(Integer.parseInt(getMaxIdle()));
        ds.setMaxWait(Long.parseLong(getMaxWait()));
    }

    /**
     * Package-private, so it is reached only through DBConnectPoolFactory in this package.
     */
    Connection getConnection() throws Exception {
        return ds.getConnection();
    }

    void close() throws Exception {
        ds.close();
    }

    public String getDriverclassname() {
        return props.getProperty("driverClassName", "");
    }

    public String getUrl() {
        return props.getProperty("url", "");
    }

    public String getUsername() {
        return props.getProperty("username", "");
    }

    public String getPassword() {
        return props.getProperty("password", "");
    }

    public String getMaxActive() {
        return props.getProperty("maxActive", "8");
    }

    public String getMaxIdle() {
        return props.getProperty("maxIdle", "8");
    }

    public String getMaxWait() {
        return props.getProperty("maxWait", "10000");
    }
}
