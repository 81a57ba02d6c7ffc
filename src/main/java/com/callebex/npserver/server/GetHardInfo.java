/*
 * Builds a fingerprint of the host from hardware and platform facts and hashes it with MD5Helper
 * into 32 uppercase hex characters.
 */
package com.callebex.npserver.server;

import com.callebex.np.utils.MD5Helper;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TreeSet;

/**
 * 服务器特征码：本机网卡的物理地址、磁盘分区的容量、处理器个数与体系结构、操作系统，取MD5
 */
public class GetHardInfo {

    public static String genAllCodeInfo() throws Exception {
        // A TreeSet sorts and deduplicates the facts, so the enumeration order of interfaces and
        // drives does not change the result.
        TreeSet<String> parts = new TreeSet<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            // Interfaces without a hardware address, and virtual sub-interfaces, are skipped.
            if (mac == null || ni.isVirtual()) continue;
            StringBuilder sb = new StringBuilder("mac:");
            for (byte b : mac) sb.append(String.format("%02X", b));
            parts.add(sb.toString());
        }
        for (File root : File.listRoots()) parts.add("disk:" + root.getPath() + root.getTotalSpace());
        parts.add("cpu:" + Runtime.getRuntime().availableProcessors() + System.getProperty("os.arch"));
        parts.add("os:" + System.getProperty("os.name"));
        return MD5Helper.MD5(parts.toString()).toUpperCase();
    }
}
