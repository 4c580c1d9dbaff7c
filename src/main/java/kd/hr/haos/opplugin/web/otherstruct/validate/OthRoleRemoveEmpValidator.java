/*
 * Blocks removing a role while any employee-role record still points to it. All row ids go into
 * one query of employee-role records by role id. Each row is then matched against that result in
 * memory, and the first match supplies the organization and role names for the message.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 角色删除 校验
 * 角色下是否有人员
 */
public class OthRoleRemoveEmpValidator extends AbstractHRBizRuleBaseValidator implements OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OthRoleRemoveEmpValidator.class);

    @Override
    public void validate() {
        LOG.info("OthRoleRemoveEmpValidator  begin validate");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Ids of the roles being removed, so assignments for the whole batch come back in one
        // query, not one query per row.
        List<Long> ids = Stream.of(dataEntities).map(t -> t.getDataEntity().getLong("id")).collect(Collectors.toList());

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection empRoleCol = otherRoleEmpService.queryEmpRoleByRoleId("id,adminorg.name,otherrole.name,otherrole.id", ids);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");
            // Scans the whole result for each row, and a single assignment is enough to fail,
            // hence findAny. Long.equals compares by value against the autoboxed long.
            Optional<DynamicObject> anyEmpRole = empRoleCol.stream().filter(t -> id.equals(t.getLong("otherrole.id"))).findAny();
            if (anyEmpRole.isPresent()) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“%s”-“%s”下还有任职人员，请先移除角色下的人员",
                        "OthRoleRemoveValidator_1", "hrmp-haos-opplugin",
                        anyEmpRole.get().getString("adminorg.name"), anyEmpRole.get().getString("otherrole.name")));
            }
        }
    }
}
