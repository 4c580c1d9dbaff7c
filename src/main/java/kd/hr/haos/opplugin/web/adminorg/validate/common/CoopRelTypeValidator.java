/*
 * Checks the cooperation entries of each admin org in two passes. The first pass reports a
 * relation type repeated within one org and gathers the distinct type ids of the whole batch. A
 * single query then loads those types. The second pass reports any type whose org classification
 * does not include the admin-org classification.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;

/**
 * @Description 协作关系类型校验器：
 * 1、协作关系分录的协作关系类型唯一
 * 2、协作关系类型的组织分类必须包含行政组织
 */
public class CoopRelTypeValidator extends AbstractValidator {

    /**
     * “%s”协作关系出现重复，请修改。
     */
    private final String coop_rel_type_msg = ResManager.loadKDString("“%s”协作关系出现重复，请修改。",
        "CoopRelTypeValidator_0", "hrmp-haos-opplugin", new Object[0]);
    /**
     * 协作类型“%s”的组织分类不包含“行政组织”，请修改。
     */
    private final String coop_rel_type_org_msg = ResManager.loadKDString("协作类型“%s”的组织分类不包含“行政组织”，请修改。",
        "CoopRelTypeValidator_1", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {

        // 1、协作关系分录的协作关系类型唯一
        Set<Long> coopRelTypeIdSet = new HashSet<>(16);
        // Duplicates are counted per org, so two orgs may each use the same type. Example: types
        // X, Y, X on one org give one error, at the second X.
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject adminOrgDy = extendedDataEntity.getDataEntity();
            Set<Long> currentOrgCoopTypeSet = new HashSet<>(16);
            DynamicObjectCollection coopRelCollection = adminOrgDy.getDynamicObjectCollection(
                "cooprelentryentity");
            coopRelCollection.forEach(coopRel -> {
                DynamicObject coopRelTypeDy = coopRel.getDynamicObject("coopreltype");
                if (coopRelTypeDy == null) {
                    return;
                }
                if (currentOrgCoopTypeSet.contains(coopRelTypeDy.getLong("id"))) {
                    String format = String.format(Locale.ROOT, coop_rel_type_msg, coopRelTypeDy.getString("name"));
                    this.addErrorMessage(extendedDataEntity, format);
                } else {
                    // Only first occurrences reach the batch-wide set, which is enough because it
                    // only feeds the type query.
                    coopRelTypeIdSet.add(coopRelTypeDy.getLong("id"));
                    currentOrgCoopTypeSet.add(coopRelTypeDy.getLong("id"));
                }
            });
        });
        // 2、协作关系类型的组织分类必须包含行政组织
        DynamicObject[] coopRelTypes = AdminOrgDetailHelper.queryCoopeType(coopRelTypeIdSet);
        Map<Long, DynamicObject> coopRelTypeIdDynMap = new HashMap<>(16);
        // Indexes the queried types by id for the second pass.
        Arrays.stream(coopRelTypes).forEach(coopRelType -> {
            coopRelTypeIdDynMap.put(coopRelType.getLong("id"), coopRelType);
        });
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject adminOrgDy = extendedDataEntity.getDataEntity();
            DynamicObjectCollection coopRelCollection = adminOrgDy.getDynamicObjectCollection(
                "cooprelentryentity");
            coopRelCollection.forEach(coopRel -> {
                DynamicObject coopRelTypeDy = coopRel.getDynamicObject("coopreltype");
                if (coopRelTypeDy == null) {
                    return;
                }
                long coopRelTypeId = coopRelTypeDy.getLong("id");
                DynamicObject dbCoopRelType = coopRelTypeIdDynMap.get(coopRelTypeId);
                // A type the query did not return is skipped rather than reported.
                if (dbCoopRelType == null) {
                    return;
                }
                // A repeated type that also lacks the classification gets this error once per
                // entry, on top of the duplicate error.
                if (!isContainAdminOrgType(dbCoopRelType)) {
                    String format = String.format(Locale.ROOT, coop_rel_type_org_msg, coopRelTypeDy.getString("name"));
                    this.addErrorMessage(extendedDataEntity, format);
                }
            });
        });
    }

    /**
     * Scans the type's multi-select classification entries, reading each selected record from
     * fbasedataid, and returns false when nothing is selected.
     */
    private boolean isContainAdminOrgType(DynamicObject coopRelTypeDy) {
        DynamicObjectCollection otClasifyCollection = coopRelTypeDy.getDynamicObjectCollection(
            "orgteamtype");
        for (DynamicObject otClassify : otClasifyCollection) {
            DynamicObject otClassifyDy = otClassify.getDynamicObject("fbasedataid");
            // longValue unboxes the constant, so the comparison is by value and not by reference.
            if (otClassifyDy.getLong("id") == AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID.longValue()) {
                return true;
            }
        }
        return false;
    }
}
