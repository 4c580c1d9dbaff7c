/*
 * Builds the parameters that the HR permission service takes.
 */
package kd.hr.haos.business.infrastructure.client.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限工具类
 */
public class HAOSPermUtils {

    /**
     * 按架构方案取有权限组织的自定义参数
     *
     * @param propKey         组织属性
     * @param structProjectId 架构方案id
     */
    public static Map<String, Object> getStructProjectCustomInParam(String propKey, long structProjectId) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("propkey", propKey);
        param.put("structproject", structProjectId);
        return param;
    }
}
