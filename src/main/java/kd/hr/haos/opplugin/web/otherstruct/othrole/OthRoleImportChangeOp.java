/*
 * During an import, copies each imported role's name and description onto its source role template
 * and writes the templates with an update, leaving the template number unchanged.
 */
package kd.hr.haos.opplugin.web.otherstruct.othrole;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 导入更新字段
 * 同步更新角色模板的名称和描述
 */
public final class OthRoleImportChangeOp extends HRDataBaseOp implements OthStructConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every imported role is expected to carry a sourcetpl reference. The ids may repeat when
        // several roles share one template.
        List<Long> sourceTplIds = Arrays.stream(dataEntities).map(t -> t.getDynamicObject("sourcetpl").getLong("id")).collect(Collectors.toList());
        DynamicObject[] roleTpls = otherRoleEmpService.loadRoleTplByIds("name,description", sourceTplIds);

        for (DynamicObject roleTpl : roleTpls) {
            long id = roleTpl.getLong("id");
            // When several imported roles point to the same template, the first in the array
            // decides its name and description.
            Optional<DynamicObject> first = Arrays.stream(dataEntities).filter(t -> t.getDynamicObject("sourcetpl").getLong("id") == id).findFirst();

            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                roleTpl.set("name", dynamicObject.getString("name"));
                roleTpl.set("description", dynamicObject.getString("description"));
            }
        }

        // Only the templates are written here. The imported roles are saved by the import
        // operation itself.
        SaveServiceHelper.update(roleTpls);
    }
}
