/*
 * Looks up the caches that DbcacheBase constructors put into this shared map; a concurrent map
 * lets registration and lookup run on different threads.
 */
package com.callebex.tpexp.tpserver.dbcache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按名称取已登记的数据缓存
 */
public class DbcacheFactory {
    static ConcurrentHashMap<String, DbcacheBase> caches = new ConcurrentHashMap<String, DbcacheBase>();

    /**
     * 没有该名称的缓存时返回null
     */
    public static DbcacheBase getCache(String cachename) {
        return caches.get(cachename);
    }
}
