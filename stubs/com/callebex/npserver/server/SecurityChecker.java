package com.callebex.npserver.server;

/**
 * Stand-in for the licence checker (customer licence file and USB dongle). It always refuses:
 * there is no customer licence and no dongle.
 */
public class SecurityChecker {

    public SecurityChecker(String accgrpid) {
    }

    /** No customer licence. */
    public Object getCuslicense() {
        return null;
    }

    public String getCustomname() {
        return "";
    }

    /** No dongle: anything but 0 refuses. */
    public int onCheckDog() {
        return -1;
    }
}
