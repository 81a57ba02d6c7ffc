/*
 * Holds the application root in a static field, starting as a relative default until the servlet
 * sets it, and derives library and class directories from it.
 */
package com.callebex.npserver.server;

import java.io.File;

/**
 * 应用目录(含WEB-INF)，由servlet按其上下文设置
 */
public class CurrentappHelper {
    private static File appdir = new File("src/main/webapp");

    public static void setAppdir(File dir) {
        appdir = dir;
    }

    public static File guessAppdir() {
        return appdir;
    }

    /**
     * 类所在的目录
     */
    public static File getClassesdir() {
        try {
            // Falls back to WEB-INF/classes when the code source location is missing or cannot be
            // turned into a file.
            return new File(CurrentappHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return new File(appdir, "WEB-INF/classes");
        }
    }

    public static File getLibrarydir() {
        return new File(appdir, "WEB-INF/lib");
    }
}
