/*
 * Builds an initials string by mapping each Chinese character to the first letter of its first
 * pinyin reading through pinyin4j, leaving every other character unchanged.
 */
package com.callebex.np.gui.pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 汉字拼音；读音取自 pinyin4j
 */
public class PinyinHelper {

    /**
     * 拼音首字母：每个汉字取第一个读音的首字母(小写)，其他字符原样保留
     */
    public static String tranFirstpinyin(String s) throws Exception {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            String[] py = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            // A null or empty result means the character has no reading, so the original character
            // is appended.
            sb.append(py == null || py.length == 0 ? c : py[0].charAt(0));
        }
        return sb.toString();
    }
}
