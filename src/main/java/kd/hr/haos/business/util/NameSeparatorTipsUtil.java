/*
 * Gives the separators that an org name may not hold, as a message shows them.
 */
package kd.hr.haos.business.util;

import java.util.stream.Collectors;

/**
 * 名称分隔符提示工具
 */
public class NameSeparatorTipsUtil {

    public String getAllSeparator() {
        return new PatternUtil().getSeparator().chars().mapToObj(c -> String.valueOf((char) c))
            .collect(Collectors.joining(" "));
    }
}
