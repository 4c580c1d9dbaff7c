/*
 * The languages that names may be given in, with the name that messages show for each.
 */
package kd.hr.haos.common.constants;

/**
 * 多语言
 */
public enum MultiLangEnum {

    ZH_CN("zh_CN", "中文"),
    ZH_TW("zh_TW", "繁體中文"),
    EN("en", "英文");

    private final String key;
    private final String name;

    MultiLangEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * 语言的显示名称，未知语言返回其编码
     */
    public static String getName(String langKey) {
        for (MultiLangEnum lang : values()) {
            if (lang.key.equals(langKey)) {
                return lang.name;
            }
        }
        return langKey;
    }
}
