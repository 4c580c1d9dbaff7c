/*
 * Stops revoking a pending parent change when the org's old parent has a pending disable version
 * and that parent is not itself in the batch. validate first reads each org's old parent from the
 * records whose id matches a batch boid. It then loads the pending disabled versions of those
 * parents and keeps the first one per parent boid. Finally it walks the narrowed batch, checking
 * only parent-change logs. The message names the parent and the bsed of its pending disable
 * version.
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
 * @Description 变更上级生效，撤销校验，原上级将在未来停用时，撤销失败
 *
 */
public class AdminOrgFutureRevokeChangeValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("上级行政组织“%1$s”将在%2$s停用，数据撤销失败。", "AdminOrgFutureRevokeChangeValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // 拿boid，根据变履找到各的行政组织数据
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(this.getValidateContext(), this.getDataEntities());
        List<Long> ids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<Long> boids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());

        // 1.拿到老版本的上级
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter idFilter = new QFilter("id", QCP.in, boids);
        // Rows are fetched by id using the batch boids; each row's boid and parentorg give the old
        // parent used below.
        DynamicObject[] oldDyns = queryHelper.queryOriginalArray("boid,parentorg", new QFilter[]{idFilter});
        // 上级id集合
        List<Long> parentorgIds = Arrays.stream(oldDyns).map(dyn -> dyn.getLong("parentorg")).collect(Collectors.toList());
        // boid:parentid
        Map<Long, Long> boToOldParentMap = Arrays.stream(oldDyns).collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn.getLong("parentorg")));
        // 老上级：在生效日停用的未来数据
        QFilter boidFilter = new QFilter("boid", QCP.in, parentorgIds);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        QFilter enableFilter = new QFilter("enable", QCP.equals, "0");
        DynamicObject[] parent2EffectDisableDyns = queryHelper.queryOriginalArray("boid,name,bsed", new QFilter[]{boidFilter, datastatusFilter, enableFilter});
        // When a parent has several pending disabled versions, the merge keeps the first one
        // returned, and its name and bsed are what the message shows.
        Map<Long, DynamicObject> parent2ToEffectDisableDynMap = Arrays.stream(parent2EffectDisableDyns).collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn, (v1, v2) -> v1));


        // 获取变更履历
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);

        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            // 因为有可能没变更生效
            long id = adminorg.getLong("id");
            DynamicObject changeLog = changeLogMapByVids.get(id);
            // Entities without a change log, or whose change type is not a parent change, pass
            // unchecked.
            if (changeLog == null) {
                continue;
            }
            // 只校验上级变更
            long changeTypeId = changeLog.getLong("changescene.orgchangetype.id");
            if (!HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_PARENT)) {
                continue;
            }

            long boid = adminorg.getLong("boid");

            // 旧上级和旧上级的未来版本
            long oldParentId = boToOldParentMap.getOrDefault(boid, 0L);
            DynamicObject oldParentToEffectDisableDyn = parent2ToEffectDisableDynMap.get(oldParentId);
            if (oldParentToEffectDisableDyn != null) {
                // 未来要停用的上级组织
                if (!boids.contains(oldParentId)) {
                    // 不在待撤销列表中
                    String parentName = oldParentToEffectDisableDyn.getString("name");
                    String bsed = HRDateTimeUtils.formatDate(oldParentToEffectDisableDyn.getDate("bsed"));
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, parentName, bsed));
                }
            }
        }
    }
}
