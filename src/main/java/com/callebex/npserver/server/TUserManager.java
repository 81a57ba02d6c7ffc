/*
 * Keeps logged-in sessions in a static concurrent map from session string to user, shared by all
 * request threads.
 */
package com.callebex.npserver.server;

import com.callebex.np.auth.TUserinfo;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话：会话串对应登录的用户
 */
public class TUserManager {
    private static ConcurrentHashMap<String, TUserinfo> users = new ConcurrentHashMap<String, TUserinfo>();

    public static String genAuthstring(TUserinfo userinfo) {
        // The string is a random UUID, independent of the user.
        return UUID.randomUUID().toString();
    }

    public static void putLoginok(String authstring, TUserinfo userinfo, String ip) {
        users.put(authstring, userinfo);
    }

    /**
     * 会话串对应的用户，未登录时返回null
     */
    public static TUserinfo getUserinfo(String authstring) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key, as for a request without authstring.
        return authstring == null ? null : users.get(authstring);
    }
}
