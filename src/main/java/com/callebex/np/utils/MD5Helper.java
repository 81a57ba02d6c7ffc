/*
 * Computes MD5 digests of a UTF-8 string or of a file's contents and renders them as 32 lowercase
 * hex characters.
 */
package com.callebex.np.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，小写十六进制
 */
public class MD5Helper {

    public static String MD5(String s) {
        MessageDigest md = digest();
        return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String MD5(File file) throws Exception {
        MessageDigest md = digest();
        InputStream in = new FileInputStream(file);
        try {
            // The file is hashed in 8192-byte chunks, so it is never held in memory whole.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            in.close();
        }
        return hex(md.digest());
    }

    private static MessageDigest digest() {
        try {
            // Every Java platform must provide MD5, so the checked exception is rethrown unchecked
            // instead of being declared.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two digits:
        // byte -1 becomes "ff", 10 becomes "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
