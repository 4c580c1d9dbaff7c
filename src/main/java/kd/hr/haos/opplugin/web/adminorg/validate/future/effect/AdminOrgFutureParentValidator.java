/*
 * Checks, when future-dated organization data takes effect, that each organization's parent is
 * already in effect. It works on the rows returned by
 * AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse and notes the boids of those enabled
 * in this batch. It then loads the id and datastatus of every referenced parent in one query. A
 * row passes if it has no parent, if its parent is being enabled in the same batch, or if the
 * stored parent status is EFFECTING. Otherwise it is flagged.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.effect;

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
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgValidatorHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 必须存在生效中的上级行政组织数据【未来生效】
 */
public class AdminOrgFutureParentValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("不存在生效中的上级行政组织数据，数据生效失败，请调整上级行政组织。",
            "AdminOrgEffectParentValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // 校验点：存在生效中的上级行政组织数据
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(this.getValidateContext(), this.getDataEntities());

        // Enabled rows in the batch form a set, so a parent that takes effect together with its
        // child is not reported.
        Set<Long> boids =  toValidateExcludeFalse.stream()
                .filter(dataEntity -> HRStringUtils.equals("1", dataEntity.getDataEntity().getString("enable")))
                .map(dataEntity -> dataEntity.getDataEntity().getLong("boid"))
                .collect(Collectors.toSet());
        // Parent ids come from parentorg.id and are deduplicated before they go into the IN
        // filter.
        Object[] parentIds = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("parentorg.id")).distinct().toArray();
        // 查询上级行政组织的数据状态
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject[] parentDyns = queryHelper.queryOriginalArray("id, datastatus",
                new QFilter[]{new QFilter("id", "in", parentIds)});
        Map<Long, DynamicObject> parentIdToDynMap = Arrays.stream(parentDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));

        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            DynamicObject parent = adminorg.getDynamicObject("parentorg");
            if (parent == null) {
                continue;
            }
            // The parent's id is looked up in the boid set from above; a hit means the parent is
            // being enabled in this batch and the row is skipped.
            long parentBoId = parent.getLong("id");
            if (boids.contains(parentBoId)) {
                continue;
            }
            DynamicObject parentFromDB = parentIdToDynMap.get(parentBoId);
            // Any stored status other than EFFECTING, including to-be-effective, fails the row.
            if (!HRStringUtils.equals(HisModelDataStatusEnum.EFFECTING.getStatus(), parentFromDB.getString("datastatus"))) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
