/*
 * Blocks revoking an enable-type admin org version while one of its child orgs has a pending
 * version outside the revoke batch; a pending version is enabled, to-be-effective and not current.
 * validate keeps only the rows that passed earlier validators. It loads the pending child versions
 * for all their boids in one query through getSubDynsMap, and fetches the change logs of the batch
 * versions by version id. Each row is then checked against its own change log and against the
 * child group found under its boid.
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
 * 撤销启用类型的行政组织版本时，若存在未来将会启用且不在本次撤销范围内的下级行政组织，则撤销失败
 */
public class AdminOrgFutureRevokeEnableValidator extends AbstractValidator {

    /**
     * Message template whose single %s receives the offending child names joined with 、.
     */
    private final String msg = ResManager.loadKDString("下级行政组织“%s”未来将会启用，数据撤销失败。",
            "AdminOrgFutureRevokeEnableValidator_0", "hrmp-haos-opplugin", new Object[]{});

    @Override
    public void validate() {
        //只处理此前校验未出错的数据
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(getValidateContext(), this.getDataEntities());
        // The boids of the whole filtered batch serve two roles: they are the parent filter for
        // the child query, and they are the revoke scope that a child may fall inside.
        List<Long> boids = toValidateExcludeFalse.stream().map(item -> item.getDataEntity().getLong("boid")).collect(Collectors.toList());
        //下级行政组织中待生效、启用且非当前版本的版本，按上级ID分组
        Map<Long, List<DynamicObject>> idTofutureEnableSubDyns = getSubDynsMap(boids);

        //拿到本次操作的版本
        List<Long> ids = toValidateExcludeFalse.stream().map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        //拿到本次操作的版本关联的变更日志
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);
        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            long id = adminorg.getLong("id");
            long boid = adminorg.getLong("boid");
            DynamicObject changeLog = changeLogMapByVids.get(id);
            // A version with no change log, or one whose change type is not the enable type, is
            // skipped without error.
            if (changeLog == null) {
                continue;
            }
            //只校验变更类型为启用的版本
            long changeTypeId = changeLog.getLong("changescene.orgchangetype.id");
            if (!HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ENABLE)) {
                continue;
            }
            List<DynamicObject> subList = idTofutureEnableSubDyns.get(boid);
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }
            //不在本次撤销范围内的下级行政组织即错误
            List<String> subNames = subList.stream().filter(sub -> !boids.contains(sub.getLong("boid")))
                    .map(sub -> sub.getString("name")).collect(Collectors.toList());
            // Example: revoking boid 10, which has pending children of boid 20 and boid 30, while
            // boid 20 is also in the batch, leaves only the child of boid 30 in the message.
            if (subNames.size() > 0) {
                final String subName = String.join("、", subNames);
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, subName));
            }
        }
    }

    /**
     * Builds the child map with one load that reads only name, parentorg and boid. The result is
     * grouped by the parent id, which validate looks up by the parent's boid.
     */
    private Map<Long, List<DynamicObject>> getSubDynsMap(List<Long> boids) {
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter parentFilter = new QFilter("parentorg", "in", boids);
        // All three status filters must hold together: to-be-effective status, a non-current
        // version and the enabled flag.
        QFilter datastatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] subDyns = queryHelper.load(
                "name,parentorg,boid",
                new QFilter[]{parentFilter, datastatusFilter, enableFilter, iscurrentversionFilter}
        );
        return Arrays.stream(subDyns).collect(Collectors.groupingBy(subDyn -> subDyn.getLong("parentorg.id")));
    }
}
