/*
 * Helpers of the staffing rule configuration.
 */
package kd.hr.haos.business.domain.staff.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编制规则配置工具
 */
public class StaffRuleConfigHelper {

    private StaffRuleConfigHelper() {
    }

    /**
     * 实体是否有启用的编码规则
     *
     * @param entityNumber 实体编码
     * @param dataEntity   单据数据；编码规则按实体查找，不区分数据
     */
    public static Boolean codeRuleExistFlag(String entityNumber, DynamicObject dataEntity) {
        return CodeRuleServiceHelper.getCodeRule(entityNumber, 0L) != null;
    }
}
