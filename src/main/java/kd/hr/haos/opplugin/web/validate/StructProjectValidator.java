/*
 * Checks structure-project entities before an operation and adds an error message to each entity
 * that fails, choosing the checks from the operation key. Name clashes are found by grouping
 * records under a key built from the name and org id. Save and enable compare the batch with stored
 * projects fetched by the batch's names and org ids. Save also checks the root organization number
 * against current admin orgs and in-flight org batch change bills. Delete and disable only look at
 * each entity's own enable value.
 */
package kd.hr.haos.opplugin.web.validate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class StructProjectValidator extends AbstractValidator {
    public StructProjectValidator() {
    }

    /**
     * Any operation key other than the four matched here adds no errors.
     */
    public void validate() {
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            this.saveValidate();
        } else if (HRStringUtils.equals("enable", operateKey)) {
            this.enableValidate();
        } else if (HRStringUtils.equals("delete_project", operateKey)) {
            this.deleteValidate();
        } else if (HRStringUtils.equals("disable", operateKey)) {
            this.disableValidate();
        }

    }

    private void disableValidate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        int count = entities.length;

        for(int i = 0; i < count; ++i) {
            ExtendedDataEntity extendedDataEntity = entities[i];
            DynamicObject dataObject = extendedDataEntity.getDataEntity();
            String enable = dataObject.getString("enable");
            // Only the string value 10 blocks disabling; every other enable value passes.
            if (HRStringUtils.equals(enable, "10")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("数据为待启用，不能禁用。", "StructProjectValidator_5", "hrmp-haos-opplugin", new Object[]{extendedDataEntity.getValue("number")}));
            }
        }

    }

    private void saveValidate() {
        // The stored map is built once for the whole batch, so each entity costs a map lookup
        // rather than a query.
        Map<String, DynamicObject> structGroupMap = this.getStructGroupInfoMap();
        if (!CollectionUtils.isEmpty(structGroupMap)) {
            ExtendedDataEntity[] entities = this.dataEntities;
            int count = entities.length;

            for(int i = 0; i < count; ++i) {
                ExtendedDataEntity extendedDataEntity = entities[i];
                DynamicObject dataObject = extendedDataEntity.getDataEntity();
                String groupKey = this.fetchGroupKey(dataObject);
                DynamicObject structProjectFromDB = structGroupMap.get(groupKey);
                // A stored match with the same id is the record being saved, so re-saving an
                // existing project with an unchanged name passes. Org is part of the key, so a
                // project of another org with the same name is no clash.
                if (structProjectFromDB != null && dataObject.getLong("id") != structProjectFromDB.getLong("id")) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s：名称已存在，请修改。", "StructProjectValidator_0", "hrmp-haos-opplugin", new Object[]{extendedDataEntity.getValue("number")}));
                }
            }
        }

        ExtendedDataEntity[] rootEntities = this.dataEntities;
        int rootCount = rootEntities.length;

        for(int j = 0; j < rootCount; ++j) {
            ExtendedDataEntity extendedDataEntity = rootEntities[j];
            String roottype = extendedDataEntity.getDataEntity().getString("roottype");
            // Only entities with roottype 2 get the root number checks; other root types skip both
            // queries.
            if ("2".equals(roottype)) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
                QFilter filter = new QFilter("number", "=", extendedDataEntity.getValue("rootnumber"));
                long rootOrgId = extendedDataEntity.getDataEntity().getLong("rootorg.id");
                // When the entity already points at a root org, that org's own boid is excluded,
                // so an existing org keeping its number does not clash with itself.
                if (rootOrgId > 0L) {
                    filter.and(new QFilter("boid", "!=", rootOrgId));
                }

                DynamicObject[] dynamicObjects = helper.queryOriginalArray("id, boid, number", QFilterHelper.createCurrentEffectDataFilter().and(filter).toArray());
                if (dynamicObjects != null && dynamicObjects.length >= 1) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("有相同组织编码存在，请修改;", "StructProjectValidator_7", "hrmp-haos-opplugin", new Object[0]));
                    // The entity is done; the entities after it in the batch still get their root
                    // number checks.
                    continue;
                }

                HRBaseServiceHelper homs_orgbatchchgbill = new HRBaseServiceHelper("homs_orgbatchchgbill");
                // Only bills with status B or D are searched; bills in any other status do not
                // block the number.
                QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"B", "D"});
                DynamicObject[] orgbatchchgbill = homs_orgbatchchgbill.queryOriginalArray("id, billno, entryentity_all.number", billStatusFilter.and(new QFilter("entryentity_all.number", "=", extendedDataEntity.getValue("rootnumber"))).toArray());
                if (orgbatchchgbill != null && orgbatchchgbill.length >= 1) {
                    // Only the first matching bill's billno goes into the message, even when
                    // several bills hold the number.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织编码已存在在途组织调整单据“%s”中，请修改。", "StructProjectValidator_8", "hrmp-haos-opplugin", new Object[]{orgbatchchgbill[0].getString("billno")}));
                    continue;
                }
            }
        }

    }

    private void enableValidate() {
        Map<String, DynamicObject> structGroupMapFromDB = this.getStructGroupInfoMap();
        // Groups the batch by group key so each entity can be compared with its siblings in the
        // same operation.
        Map<String, List<DynamicObject>> structGroupMap = Maps.newHashMapWithExpectedSize(this.dataEntities.length);
        Arrays.stream(this.dataEntities).forEach((dataEntity) -> {
            DynamicObject structGroupDyn = dataEntity.getDataEntity();
            String groupKey = this.fetchGroupKey(structGroupDyn);
            List<DynamicObject> structProjectList = structGroupMap.getOrDefault(groupKey, new ArrayList<>());
            structProjectList.add(structGroupDyn);
            structGroupMap.put(groupKey, structProjectList);
        });
        ExtendedDataEntity[] entities = this.dataEntities;
        int count = entities.length;

        for(int i = 0; i < count; ++i) {
            ExtendedDataEntity extendedDataEntity = entities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String groupKey = this.fetchGroupKey(dataEntity);
            DynamicObject structProjectFromDB = structGroupMapFromDB.get(groupKey);
            // Removing the entity's own id leaves only the other batch members with the same group
            // key.
            List<DynamicObject> structProjectList = structGroupMap.get(groupKey).stream().filter((structProject) -> {
                return structProject.getLong("id") != dataEntity.getLong("id");
            }).collect(Collectors.toList());
            // Both conditions are required. With ids 1 and 2 both named A and a stored A, each
            // sees one sibling and both fail. A single A in the batch has an empty list and passes
            // even when a stored A exists.
            if (structProjectFromDB != null && structProjectList.size() > 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s：存在相同名称的数据，不能启用。", "StructProjectValidator_1", "hrmp-haos-opplugin", new Object[]{extendedDataEntity.getValue("number")}));
            }
        }

    }

    private void deleteValidate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        int count = entities.length;

        for(int i = 0; i < count; ++i) {
            ExtendedDataEntity extendedDataEntity = entities[i];
            DynamicObject structProject = extendedDataEntity.getDataEntity();
            String enable = structProject.getString("enable");
            // Only the string value 1 blocks deletion; other enable values pass.
            if ("1".equals(enable)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s：数据已被启用，不能删除。", "StructProjectValidator_2", "hrmp-haos-opplugin", new Object[]{extendedDataEntity.getValue("number")}));
            }
        }

    }

    private Map<String, DynamicObject> getStructGroupInfoMap() {
        Set<String> names = Sets.newHashSetWithExpectedSize(this.dataEntities.length);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(this.dataEntities.length);
        Arrays.stream(this.dataEntities).forEach((dataEntity) -> {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            names.add(dynamicObject.getString("name"));
            orgIds.add(dynamicObject.getLong("org.id"));
        });
        // The query is limited to the id, name and org id fields, which is all fetchGroupKey and
        // the id comparisons need.
        DynamicObject[] structProjects = StructProjectRepository.getInstance().queryOriginalByNameAndOrgId("id, name, org.id", names, orgIds);
        // When several stored projects share a group key, the merge function keeps the first one
        // returned, so later ones are dropped.
        return Arrays.stream(structProjects).collect(Collectors.toMap(this::fetchGroupKey, (dynamicObject) -> {
            return dynamicObject;
        }, (v1, v2) -> {
            return v1;
        }));
    }

    /**
     * The key is the name and the org id joined by an underscore, so records match on name within
     * one org.
     */
    private String fetchGroupKey(DynamicObject structProject) {
        return structProject.getString("name") + "_" + structProject.getLong("org.id");
    }
}
