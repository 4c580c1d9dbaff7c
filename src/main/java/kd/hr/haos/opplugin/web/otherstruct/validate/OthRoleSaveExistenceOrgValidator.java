/*
 * Rejects a new role when a role with the same number already exists under the same organization.
 * The organization ids of all rows go into one query of existing roles. Their numbers are grouped
 * by organization id, and each row checks its own number against its organization's list.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 角色新增
 * 在对应组织下是否存在
 */
public class OthRoleSaveExistenceOrgValidator extends AbstractValidator implements OthStructConstants {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        List<Long> adminOrgIds = Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("adminorg.id")).collect(Collectors.toList());

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection allHaveOthRole = otherRoleEmpService.queryRoleByAdminOrg("adminorg.id,adminorg.name,number", adminOrgIds);

        // Keyed by the organization id as a string, to match the getString lookup below. For
        // example, roles R1 and R2 under org 10 give {"10": [R1, R2]}.
        Map<String, List<String>> numberMapByAdminOrgId = allHaveOthRole.stream().collect(Collectors.groupingBy(
                data -> data.getString("adminorg.id"),
                Collectors.mapping(data -> data.getString("number"), Collectors.toList())
        ));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String adminOrgId = dataEntity.getString("adminorg.id");
            String adminOrgName = dataEntity.getString("adminorg.name");
            String number = dataEntity.getString("number");
            List<String> numbers = numberMapByAdminOrgId.get(adminOrgId);
            // A null list means the organization has no roles in the result, so the row passes.
            // The row fails only when its own number is already in that organization's list.
            if (null != numbers && numbers.contains(number)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该角色在组织中已存在，请修改",
                        "OthRoleSaveExistenceOrgValidator_1",
                        "hrmp-haos-opplugin",
                        number, adminOrgName));
            }
        }
    }
}
