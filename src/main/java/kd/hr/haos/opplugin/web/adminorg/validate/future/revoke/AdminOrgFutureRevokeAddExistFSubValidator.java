/*
 * Stops revoking a pending "add" of an admin org while it still has pending child orgs that are
 * not revoked in the same batch. validate first narrows the batch with
 * AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse. It loads change logs by version id
 * and pending children by parent boid up front. Then, for each remaining entity, it checks the
 * change type and lists the children from outside the batch. The version id (id) keys the change
 * log, while boid is the key that children point at through parentorg.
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
import kd.bos.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgValidatorHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 *
 * @Description 新增生效，撤销校验，存在待生效的下级组织，撤销失败
 *
 */
public class AdminOrgFutureRevokeAddExistFSubValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("存在未来生效的下级行政组织“%1$s“，数据撤销失败。", "AdminOrgFutureRevokeAddExistFSubValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // 不撤销条件的记录，直接跳过
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(getValidateContext(), getDataEntities());

        List<Long> ids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<Long> boids = toValidateExcludeFalse.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());

        // 根据变更履历筛选出新增的数据
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);
        // 获取当前待校验数据boid对应的未来下级数据
        Map<Long, List<DynamicObject>> idToSubDynsMap = getSubDynsMap(boids);
        // 处理每一条数据
        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {

            DynamicObject adminorg = dataEntity.getDataEntity();
            long id = adminorg.getLong("id");
            long boid = adminorg.getLong("boid");

            DynamicObject changeLog = changeLogMapByVids.get(id);
            // An entity without a change log passes without an error, unlike in the retry check.
            if (changeLog == null) {
                continue;
            }

            long changeTypeId = changeLog.getLong("changescene.orgchangetype.id");
            // Only the add change type is checked; the type id is read through the log's
            // changescene.orgchangetype path, and other types pass.
            if (!HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ADD)) {
                continue;
            }

            // 拿到当前上级的下级组织
            List<DynamicObject> subList = idToSubDynsMap.get(boid);
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }

            // 排除同在本次操作中的下级
            List<String> subNames = subList.stream()
                    .filter(sub -> !boids.contains(sub.getLong("boid"))) // 不在批操作中
                    .map(sub -> sub.getString("name")) // 取值
                    .collect(Collectors.toList());

            // All remaining child names are joined with the Chinese enumeration comma into a
            // single message per entity.
            if (subNames.size() > 0) {
                String subName = String.join("、", subNames);
                addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, subName));
            }
        }
    }

    /**
     * 获取每一个待校验数据的当前待生效的下级数据,id->list
     *
     * @param boids 当前所有待校验行政组织的boid
     * @return 返回每个上级id（boid）对应的下级数据，每个上级id可对应多个下级数据
     */
    private Map<Long, List<DynamicObject>> getSubDynsMap(List<Long> boids) {
        // 查询所有待生效的下级行政组织
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter parentFilter = new QFilter("parentorg", QCP.in, boids);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        // boid is selected only for the batch-exclusion filter in validate. The grouping key
        // parentorg.id is matched against each entity's boid there.
        DynamicObject[] subDyns = queryHelper.load("name,parentorg,boid",
                new QFilter[]{parentFilter, datastatusFilter, iscurrentversionFilter});
        return Arrays.stream(subDyns).collect(Collectors.groupingBy(subDyn -> subDyn.getLong("parentorg.id")));
    }
}
