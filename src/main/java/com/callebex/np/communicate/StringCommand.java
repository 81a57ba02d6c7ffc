/*
 * Holds one text value: either the request's command string or a response status line.
 */
package com.callebex.np.communicate;

/**
 * 文本命令：请求的命令串，应答的 +OK / -ERROR: 状态
 */
public class StringCommand extends Command {
    private static final long serialVersionUID = 1L;
    private String string;

    public StringCommand(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
