/*
 * Blocks an import change when a row's source template is already used by roles under more than
 * one organization. It collects every row's template id and fetches all roles built from those
 * templates in one query. It then groups the quoted organization names by template and checks each
 * row's set.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 导入修改校验
 * 角色是否已被添加到多个组织下
 */
public class OthRoleImportChangeValidator extends AbstractValidator implements OthStructConstants {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // One template id per row, with duplicates kept; the single query below then covers the
        // whole batch.
        List<Long> roleTplIds = Arrays.stream(dataEntities).map(t -> t.getDataEntity().getDynamicObject("sourcetpl").getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection roleCol = otherRoleEmpService.queryRoleByTplIds("sourcetpl,adminorg.name", roleTplIds);

        // Names are wrapped in quote marks and kept in a set, so repeats collapse: roles under
        // orgs A, A and B give a set of two.
        Map<String, Set<String>> sourceTplAdminOrgNames = roleCol.stream().collect(Collectors.groupingBy(t -> t.getString("sourcetpl"), Collectors.mapping(t -> "“" + t.getString("adminorg.name") + "“", Collectors.toSet())));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            String sourceTplId = dataEntity.getDataEntity().getDynamicObject("sourcetpl").getString("id");
            Set<String> adminOrgNames = sourceTplAdminOrgNames.get(sourceTplId);
            // Two or more distinct organizations fail the row, and exactly one passes.
            if (adminOrgNames.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("角色已被添加到组织”%s“，无法修改，可通过页面进行操作",
                        "OthRoleImportChangeValidator_1",
                        "hrmp-haos-opplugin",
                        String.join("，", adminOrgNames)));
            }
        }

    }

}
