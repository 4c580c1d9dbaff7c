/*
 * Blocks deletion of a structure type while any org of that type at a level other than 1, or any
 * role whose admin org belongs to that type, still exists. The ids of every entity in the batch
 * are collected first, so the org service and the role service are each queried once. Both results
 * are grouped into maps keyed by structure type id, and the per-entity loop looks each id up in
 * them. An entity with either group non-empty gets one error that points the user to disabling
 * instead.
 */
package kd.hr.haos.opplugin.web.otherstruct.structtype.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;

/**
 * 删除实体校验
 */
public class StructTypeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 当前所有的其他组织架构id集合
        Set<Long> structTypeIds =
                Arrays.stream(dataEntities).filter(item -> item.getDataEntity() != null)
                        .map(item -> item.getDataEntity().getLong("id")).collect(
                                Collectors.toSet());
        // Querying by the whole id set returns orgs for every type in the batch in a single call;
        // the field list must include otclassify.id and level because the filter and grouping
        // below read them.
        OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
        // 其他组织集合
        DynamicObjectCollection othAdminOrgCollection =
                otherAdminOrgService.getOtherAdminOrgDataCollection(structTypeIds,
                        "id,number,otclassify.id,level,iscurrentversion");
        // 按架构分组的非一级组织
        Map<Long, List<DynamicObject>> othAdminOrgMap =
                othAdminOrgCollection.stream().filter(item -> 1 != item.getInt("level"))
                        .collect(Collectors.groupingBy(item -> item.getLong("otclassify.id")));
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // 根据架构查角色数据集合
        DynamicObjectCollection roleForStructTypeCollection =
                otherRoleEmpService.queryRoleByOtClassify("id,number,adminorg.otclassify.id",
                        structTypeIds);
        // Grouping by adminorg.otclassify.id ties each role to a structure type through its org;
        // type 7 holding roles r1 and r2 yields the entry 7 -> [r1, r2].
        Map<Long, List<DynamicObject>> roleForStructTypeMap = roleForStructTypeCollection.stream()
                .collect(Collectors.groupingBy(item -> item.getLong("adminorg.otclassify.id")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long id = data.getLong("id");
            List<DynamicObject> othAdminOrgList = othAdminOrgMap.get(id);
            List<DynamicObject> roleForStructTypeList = roleForStructTypeMap.get(id);
            // Either condition alone is enough to block the delete; a missing map key means no
            // matching rows, so null and empty lists both count as nothing found.
            if (null != othAdminOrgList && !othAdminOrgList.isEmpty()
                    || null != roleForStructTypeList && !roleForStructTypeList.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "该架构下存在组织结构、角色，不允许删除，只能禁用处理。", "StructTypeDeleteValidator_1",
                        "hrmp-haos-opplugin", new Object[0]));
            }
        }
    }
}
