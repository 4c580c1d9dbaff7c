/*
 * Stops enabling an organization that the database already records as enabled. Stored records for
 * every row's boid are loaded through the shared validate context and reduced to a
 * boid-to-enable-flag map. Each row whose stored flag is the string "1" is then flagged. Unlike
 * the sibling validators, there is no constructor here, so fromListCanSkip keeps its inherited
 * value.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.enable;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织已启用，不允许再次启用【来源列表】
 */
public class AdminOrgEnableStatusValidator extends AdminOrgFromListValidator {

    private final String msg = ResManager.loadKDString("组织已启用，不允许再次启用。",
            "AdminOrgEnableStatusValidator_0", "hrmp-haos-opplugin", new Object[0]);


    @Override
    public void validate() {
        super.validate();
        // Duplicate boids stay in this list, but the result is a map, so repeated rows resolve to
        // the same stored record.
        List<Long> adminOrgIdList = Arrays.stream(this.getDataEntities())
                .map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());

        Map<Long, DynamicObject> orgDbMap = this.getOrgValidateContext().getOrgDbMap(adminOrgIdList);
        // Keys come from the stored record's own boid, which is what the per-row lookup below
        // matches against.
        Map<Long, String> idEnableMap = Maps.newHashMapWithExpectedSize(orgDbMap.size());

        for(DynamicObject orgDbDy : orgDbMap.values()){
            long boId = orgDbDy.getLong("boid");
            idEnableMap.put(boId, orgDbDy.getString("enable"));
        }

        //依次检查所有行政组织在库中的启用状态
        Arrays.stream(dataEntities).forEach((ExtendedDataEntity dataEntity) -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");
            String enable = idEnableMap.get(adminOrgId);
            // Only an exact "1" is rejected, so "0" or any other stored value lets the row
            // through.
            if(HRStringUtils.equals("1", enable)){
                addErrorMessage(dataEntity, msg);
            }
        });


    }
}
