/*
 * Tells whether an org name holds one of the separators that org full names and structure long
 * numbers are built with.
 */
package kd.hr.haos.business.util;

/**
 * 名称特殊字符校验工具
 */
public class PatternUtil {

    private static final String SEPARATOR = "!_\\";

    /**
     * 名称是否含有分隔符
     */
    public boolean validName4Config(String name) {
        return name != null && name.chars().anyMatch(c -> SEPARATOR.indexOf(c) >= 0);
    }

    public String getSeparator() {
        return SEPARATOR;
    }

    /**
     * 名称是否含有分隔符
     */
    public static boolean valideName(String name) {
        return new PatternUtil().validName4Config(name);
    }
}
