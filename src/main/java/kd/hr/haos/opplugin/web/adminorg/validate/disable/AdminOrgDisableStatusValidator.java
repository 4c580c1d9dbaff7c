/*
 * Prevents disabling an organization that is already disabled, judging by its stored record rather
 * than the submitted entity. It batch-loads stored rows for all entities' boids through the shared
 * context and reduces them to a boid-to-enable-flag map. It then adds msg to each entity whose
 * stored flag is "0".
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 停用组织时，判断组织是否已停用，阻止重复停用
 */
public class AdminOrgDisableStatusValidator extends AdminOrgFromListValidator {

    /** 组织的enable是禁用的不允许停用 */
    protected String msg = ResManager.loadKDString("组织已停用，不允许再次停用。", "AdminOrgDisableStatusValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        super.validate();
        List<Long> adminOrgIdList = Arrays.stream(this.getDataEntities())
            .map(dataEntity -> dataEntity.getDataEntity().getLong("boid"))
            .collect(Collectors.toList());
        Map<Long, DynamicObject> orgDbMap = getOrgValidateContext().getOrgDbMap(adminOrgIdList);
        // Keyed by the boid read from each stored row, so the later lookups use the same key as
        // the entity's "boid".
        Map<Long, String> idEnableMap = Maps.newHashMapWithExpectedSize(orgDbMap.size());
        for (DynamicObject orgDbDy : orgDbMap.values()) {
            long boId = orgDbDy.getLong("boid");
            idEnableMap.put(boId, orgDbDy.getString("enable"));
        }

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");

            // An organization with no stored row maps to null, which is not equal to "0", so that
            // entity passes.
            String enable = idEnableMap.get(adminOrgId);
            // 以数据库中组织的启用标志判断是否已停用
            if (HRStringUtils.equals("0", enable)) {
                this.addErrorMessage(dataEntity, msg);
            }
        });
    }
}
