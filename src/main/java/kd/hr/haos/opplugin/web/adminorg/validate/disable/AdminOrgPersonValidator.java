/*
 * Blocks disabling an administrative organization while people are still attached to it. The
 * parent's validate runs first. One batch query then maps each organization boid to a list of
 * person strings. Every row whose boid maps to a non-empty list gets the error.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;

/**
 * 是否存在在职人员【来源列表】
 */
public class AdminOrgPersonValidator extends AdminOrgFromListValidator {

    private final String msg = ResManager.loadKDString("存在在职人员，不允许停用，请修改。",
            "AdminOrgPersonValidator_0", "hrmp-haos-opplugin", new Object[0]);

    public AdminOrgPersonValidator() {
        // Clears the inherited fromListCanSkip flag for every instance of this validator.
        super.fromListCanSkip = false;
    }

    @Override
    public void validate() {
        super.validate();
        //根据组织id，获取人员信息
        AdminOrgDetailHelper orgDetailHelper = new AdminOrgDetailHelper();
        Map<Long, List<String>> adminOrgPersonMap = orgDetailHelper.queryPersonByOrgId(this.dataEntities);

        //依次检查所有的行政组织中的人员的信息
        Arrays.stream(dataEntities).forEach((ExtendedDataEntity dataEntity) -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");
            // Only organizations whose boid maps to a non-empty list are flagged, with one error
            // per row however many people are listed.
            if(!CollectionUtils.isEmpty(adminOrgPersonMap.get(adminOrgId))){
                addErrorMessage(dataEntity, msg);
            }
        });
    }
}
