/*
 * Each cache registers itself in DbcacheFactory's map when it is constructed; a later cache with
 * the same name replaces the earlier one.
 */
package com.callebex.tpexp.tpserver.dbcache;

import java.sql.Connection;

/**
 * 服务器端的数据缓存；建立时以名称登记到 DbcacheFactory
 */
public abstract class DbcacheBase {

    public DbcacheBase(String cachename) {
        DbcacheFactory.caches.put(cachename, this);
    }

    /**
     * 重建一个账套的缓存索引
     */
    public abstract void buildIndex(Connection con, String accountsetid) throws Exception;
}
