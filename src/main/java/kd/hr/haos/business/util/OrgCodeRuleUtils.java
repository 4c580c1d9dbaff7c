/*
 * The coding rule of the admin org (haos_adminorgdetail) for a business unit: whether it has one,
 * whether its numbers may be edited, and the next number.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 行政组织编码规则工具类
 */
public class OrgCodeRuleUtils {

    private static final String ENTITY = "haos_adminorgdetail";

    public static boolean isExistCodeRule(long orgId) {
        return CodeRuleServiceHelper.getCodeRule(ENTITY, orgId) != null;
    }

    public static boolean isModifiable(long orgId) {
        DynamicObject rule = CodeRuleServiceHelper.getCodeRule(ENTITY, orgId);
        return rule == null || rule.getBoolean("modifiable");
    }

    /**
     * 按编码规则生成编码
     */
    public static String getNumber(DynamicObject org, long orgId, boolean reset) {
        return CodeRuleServiceHelper.getNumber(ENTITY, org, orgId);
    }
}
