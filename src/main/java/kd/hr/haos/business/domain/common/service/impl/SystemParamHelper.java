/*
 * Reads the admin-organisation app's system parameters; an unset parameter reads as false.
 */
package kd.hr.haos.business.domain.common.service.impl;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数工具类
 */
public class SystemParamHelper {

    /**
     * Reads the homs app parameter for the org; a missing value is false, and anything else is
     * turned to text and is true only when it reads "true" in any case, so "1" gives false.
     */
    private static boolean getBoolean(Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter("homs", orgId, key);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 是否允许选择非本组织任职人员为负责人
     */
    public static boolean getChooseChargePersonParameter(long orgId) {
        return getBoolean(orgId, "choosechargeperson");
    }

    /**
     * 是否忽略行政组织同级名称唯一
     */
    public static boolean getIgnoreOrgNameUniqueParameter() {
        // Read with a null org id, as a parameter not tied to one org.
        return getBoolean(null, "ignoreorgnameunique");
    }

    /**
     * 组织架构创建人是否具有其下组织的权限
     */
    public static boolean getCreatorHasPermission(long orgId) {
        return getBoolean(orgId, "creatorhaspermission");
    }
}
