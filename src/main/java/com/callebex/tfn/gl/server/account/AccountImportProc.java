package com.callebex.tfn.gl.server.account;

/**
 * <p>Description: 科目模板。模板文件 data/&lt;行业&gt;.txt 与本类同包(GBK，首行为标题，
 * 每行：科目编码、科目名称、科目类型、余额方向，TAB 分隔)，由建账导航读取</p>
 */
public class AccountImportProc {
}
