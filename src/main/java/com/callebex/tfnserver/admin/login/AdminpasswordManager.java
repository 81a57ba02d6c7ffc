/*
 * Keeps one admin password per account-set group id, stored as keys of a properties file under the
 * application directory. load reads the whole file on every call. writePassword loads the file,
 * changes one key and rewrites the whole file. Both methods hold the class lock, so a read cannot
 * run in the middle of a write.
 */
package com.callebex.tfnserver.admin.login;

import com.callebex.npserver.server.CurrentappHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 帐套组管理员(admin)的密码，按帐套组存放在 WEB-INF/npserver/adminpassword.properties
 */
public class AdminpasswordManager {

    static File passwordfile() {
        return new File(CurrentappHelper.guessAppdir(), "WEB-INF/npserver/adminpassword.properties");
    }

    static synchronized Properties load() throws Exception {
        Properties p = new Properties();
        File f = passwordfile();
        // A missing file is not an error: an empty Properties comes back, so every group reads as
        // having no password.
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }

    /**
     * 没有设置密码时返回""
     */
    public static String getAdminpassword(String accgrpid) throws Exception {
        return load().getProperty(accgrpid, "");
    }

    public static synchronized void writePassword(String newpassword, String accgrpid) throws Exception {
        // Loading first keeps the other groups' passwords, because store writes out the full set
        // and FileOutputStream truncates the file before writing.
        Properties p = load();
        p.setProperty(accgrpid, newpassword);
        OutputStream out = new FileOutputStream(passwordfile());
        try {
            p.store(out, "admin password");
        } finally {
            out.close();
        }
    }
}
