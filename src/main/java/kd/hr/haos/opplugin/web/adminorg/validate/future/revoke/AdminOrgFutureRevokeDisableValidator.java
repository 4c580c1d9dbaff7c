/*
 * Stops revoking a pending disable of an admin org when its current parent has its own pending
 * disable version and that parent is not revoked in the same batch. validate narrows the batch
 * with AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse and reads each entity's
 * parentorg.id. It loads the pending disabled versions of those parents by boid in one query. It
 * then flags every disable-type entity whose parent has such a version. Unlike the parent-change
 * check, the parent comes straight from the entity, not from an older version.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.revoke;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgValidatorHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 *
 * @Description 停用生效，撤销校验，上级行政组织将在未来停用时，撤销失败
 *
 */
public class AdminOrgFutureRevokeDisableValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("上级行政组织%1$s将在%2$s停用，数据撤销失败。", "AdminOrgFutureRevokeDisableValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // 不撤销条件的记录，直接跳过
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(getValidateContext(), getDataEntities());

        // 上级将生效停用
        List<Long> ids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<Long> boids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());
        // parentIds feed the boid filter, so each entity's parentorg.id is matched against parent
        // boids.
        List<Long> parentIds = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("parentorg.id")).collect(Collectors.toList());

        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // 待生效 && 停用 && boid in (修改记录的上级id)
        QFilter boidFilter = new QFilter("boid", QCP.in, parentIds);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        QFilter enableFilter = new QFilter("enable", QCP.equals, "0");
        DynamicObject[] parent2EffectDisableDyns = queryHelper.queryOriginalArray("boid,name,bsed", new QFilter[]{boidFilter, datastatusFilter, enableFilter});
        // Several pending disabled versions of one parent collapse to the first one returned,
        // which supplies the name and bsed for the message.
        Map<Long, DynamicObject> parent2ToEffectDisableDynMap = Arrays.stream(parent2EffectDisableDyns).collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn, (v1, v2) -> v1));


        // 获取变更履历
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);

        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            // 因为有可能没变更生效
            long id = adminorg.getLong("id");
            DynamicObject changeLog = changeLogMapByVids.get(id);
            // Entities with no change log, or with a change type other than disable, pass
            // unchecked.
            if (changeLog == null) {
                continue;
            }
            // 只校验停用
            long changeTypeId = changeLog.getLong("changescene.orgchangetype.id");
            if (!HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_DISABLE)) {
                continue;
            }

            long parentId = adminorg.getLong("parentorg.id");

            // 当前上级组织的未来要停用
            DynamicObject parentToEffectDisableDyn = parent2ToEffectDisableDynMap.get(parentId);
            if (parentToEffectDisableDyn != null) {
                // 未来要停用的上级组织
                if (!boids.contains(parentId)) {
                    // 不在待撤销列表中
                    String parentName = parentToEffectDisableDyn.getString("name");
                    String bsed = HRDateTimeUtils.formatDate(parentToEffectDisableDyn.getDate("bsed"));
                    // Each entity gets one message, whose date comes from
                    // HRDateTimeUtils.formatDate on the pending version's bsed.
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, parentName, bsed));
                }
            }
        }
    }
}
