/*
 * Process-wide singleton that maps an account set id to its decryption providers.
 */
package com.callebex.npserver.crypt;

/**
 * 帐套数据的加密方式；没有设置加密的帐套返回null
 */
public class Cryptsystem {
    private static final Cryptsystem instance = new Cryptsystem();

    public static Cryptsystem getInstance() {
        return instance;
    }

    public AccbalancecryptIF getAccbalancecryptProvider(String accountsetid) {
        // Returns null for any id; callers must treat null as no decryption.
        return null;
    }

    public VouchernumbercryptIF getVouchernumbercryptProvider(String accountsetid) {
        return null;
    }
}
