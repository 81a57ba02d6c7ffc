package com.callebex.np.env.comm;

/**
 * Stand-in for the class that decodes the program's hidden strings. It decodes nothing and
 * returns its first argument.
 */
public class b {
    public static String a(String s, String key) {
        return s;
    }
}
