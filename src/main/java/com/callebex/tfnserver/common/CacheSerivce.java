/*
 * Rebuilds the index of the named database cache for one account set, and throws when no cache is
 * registered under that name.
 */
package com.callebex.tfnserver.common;

import com.callebex.tpexp.tpserver.dbcache.DbcacheBase;
import com.callebex.tpexp.tpserver.dbcache.DbcacheFactory;

import java.sql.Connection;

public class CacheSerivce {
	public static void synCache(Connection con,String cachename,String accountsetid) throws Exception{
		DbcacheBase dbcache = DbcacheFactory.getCache(cachename);
		if(dbcache==null)
			throw new Exception("找不到缓存\"" + cachename + "\"");
		dbcache.buildIndex(con,accountsetid);
	}
}
