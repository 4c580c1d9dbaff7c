/*
 * Pushes the edited number, name and description of each role in the batch to its source role
 * template and to every other role built from that template. Templates are loaded by the incoming
 * roles' sourcetpl ids, and each one is overwritten from the first incoming role that points to
 * it. The other roles sharing those templates are then loaded, the incoming roles are left out,
 * and they are overwritten the same way. Both sets are written with a plain update, and the
 * incoming roles are left to the operation's own save.
 */
package kd.hr.haos.opplugin.web.otherstruct.othrole;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 当前字段变更
 */
public final class OthRoleChangeCurrentOp extends HRDataBaseOp implements OthStructConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // Assumes every incoming role has a sourcetpl reference. Duplicates are kept, so two roles
        // on template 7 give [7, 7].
        List<Long> sourceTplIds = Arrays.stream(dataEntities).map(t -> t.getDynamicObject("sourcetpl").getLong("id")).collect(Collectors.toList());
        DynamicObject[] roleTpls = otherRoleEmpService.loadRoleTplByIds("number,name,description", sourceTplIds);

        for (DynamicObject roleTpl : roleTpls) {
            long id = roleTpl.getLong("id");
            // If several incoming roles share a template, only the first one in the array supplies
            // the values.
            Optional<DynamicObject> first = Arrays.stream(dataEntities).filter(t -> t.getDynamicObject("sourcetpl").getLong("id") == id).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                roleTpl.set("number", dynamicObject.getString("number"));
                roleTpl.set("name", dynamicObject.getString("name"));
                roleTpl.set("description", dynamicObject.getString("description"));
            }
        }

        // These are the incoming roles' own ids. They are excluded below so that only the other
        // roles on the same templates are rewritten.
        Set<Long> ids = Arrays.stream(dataEntities).map(t -> t.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] roles = otherRoleEmpService.loadRoleByTplIds("name,number,description,sourcetpl", sourceTplIds);
        DynamicObject[] needUpdateRoles = Arrays.stream(roles).filter(t -> !ids.contains(t.getLong("id"))).toArray(DynamicObject[]::new);

        for (DynamicObject role : needUpdateRoles) {
            // sourcetpl was among the fields requested from loadRoleByTplIds, which lets this path
            // resolve.
            long sourceTpl = role.getLong("sourcetpl.id");
            Optional<DynamicObject> first = Arrays.stream(dataEntities).filter(t -> t.getDynamicObject("sourcetpl").getLong("id") == sourceTpl).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                role.set("number", dynamicObject.getString("number"));
                role.set("name", dynamicObject.getString("name"));
                role.set("description", dynamicObject.getString("description"));
            }
        }

        // update writes to existing rows. The incoming roles are not in either array.
        SaveServiceHelper.update(needUpdateRoles);
        SaveServiceHelper.update(roleTpls);
    }
}
