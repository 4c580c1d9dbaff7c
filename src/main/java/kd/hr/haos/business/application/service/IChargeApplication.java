/*
 * The application service that adds, modifies and removes charge-person records.
 */
package kd.hr.haos.business.application.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.application.service.impl.ChargePersonParam;
import kd.hr.haos.common.constants.ChangeSourceEnum;

/**
 * 部门负责人应用服务
 */
public interface IChargeApplication {

    /**
     * 新增负责人
     */
    void addChargePerson(ChargePersonParam param);

    /**
     * 新增负责人，保存的负责人id写入customData
     */
    void addChargePerson(ChargePersonParam param, Map<String, String> customData);

    /**
     * 修改负责人
     */
    void modifyChargePerson(DynamicObject chargePerson, ChangeSourceEnum changeSource, Map<String, String> customData);

    /**
     * 解除负责人，失效日期和说明已在记录上
     */
    void removeChargePerson(ChargePersonParam param, Map<String, String> customData);
}
