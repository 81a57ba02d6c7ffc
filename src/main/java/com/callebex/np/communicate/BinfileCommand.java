/*
 * Carries one uploaded chunk. The constructor keeps the array reference it is given, and the
 * getter returns that same array.
 */
package com.callebex.np.communicate;

/**
 * 二进制文件命令：上传文件的一块数据
 */
public class BinfileCommand extends Command {
    private static final long serialVersionUID = 1L;
    private byte[] bindata;

    public BinfileCommand(byte[] bindata) {
        this.bindata = bindata;
    }

    public byte[] getBindata() {
        return bindata;
    }
}
