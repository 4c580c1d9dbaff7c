/*
 * Checks new roles against role templates by number and name. A first pass over the batch maps
 * each number to the first name seen and records numbers that appear with differing names.
 * Templates with those numbers are then fetched within one organization classification. A row with
 * a conflicting number inside the batch fails; otherwise a row fails when a template has its
 * number but a different name.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色新增
 * 模板是否存在
 */
public class OthRoleSaveExistenceTplValidator extends AbstractValidator implements OthStructConstants {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Numbers seen with more than one name within this batch.
        Set<String> defNumber = new HashSet<>();
        Map<String, String> numberName = Arrays.stream(dataEntities).collect(HashMap::new, (map, t) -> {
            String number = t.getDataEntity().getString("number");
            String name = t.getDataEntity().getLocaleString("name").getLocaleValue();
            // Later rows are compared only with the first name stored. For example, rows (R1,
            // Sales), (R1, Sales) and (R1, Ops) put R1 in defNumber, while the map keeps Sales.
            if (map.containsKey(number)) {
                String existingName = map.get(number);
                if (!existingName.equals(name)) {
                    defNumber.add(number);
                }
            } else {
                map.put(number, name);
            }
        }, HashMap::putAll);

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // Only the first row's organization classification is read, and it scopes the template
        // query for every row in the batch.
        long otcId = dataEntities[0].getDataEntity().getDynamicObject("adminorg").getLong("otclassify.id");
        DynamicObject[] roleTplCol = otherRoleEmpService.queryRoleTplByNumbers("name,number", new ArrayList<>(numberName.keySet()), otcId);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getLocaleString("name").getLocaleValue();
            String number = dataEntity.getString("number");
            // Every row carrying a conflicting number fails, including the row whose name was kept
            // in the map.
            if (defNumber.contains(number)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("相同的角色编码有不同的名称",
                        "OthRoleExistenceTplValidator_2",
                        "hrmp-haos-opplugin"));
            } else {
                // A template with the same number and the same name passes, and so does a row with
                // an empty name. Only a same-number template with a different name fails.
                Optional<DynamicObject> first = Arrays.stream(roleTplCol).filter(t ->
                        t.getString("number").equals(number)
                                && HRStringUtils.isNotEmpty(name)
                                && !name.equals(t.getLocaleString("name").getLocaleValue())).findFirst();
                if (first.isPresent()){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在相同编码的角色，无法重复新增",
                            "OthRoleExistenceTplValidator_1",
                            "hrmp-haos-opplugin"));
                }
            }
        }
    }

}
