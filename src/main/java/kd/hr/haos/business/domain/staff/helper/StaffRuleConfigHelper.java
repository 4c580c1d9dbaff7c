/*
 * Helpers of the staffing rule configuration. A code rule is a row of bos_coderule for the entity
 * (bizobjectid), in force while enabled.
 */
package kd.hr.haos.business.domain.staff.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
        return new HRBaseServiceHelper("bos_coderule").queryOne("id", new QFilter[]{
            new QFilter("bizobjectid", "=", entityNumber), new QFilter("enable", "=", "1")}) != null;
    }
}
