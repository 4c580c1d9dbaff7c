/*
 * When a future-dated version that disables an organization takes effect, checks that no enabled
 * child remains under it. From the rows kept by getExtendedDataEntityExcludeFalse it gathers the
 * boids whose enable flag is "0", returning at once if there are none. getSubDynsMap loads the
 * current, enabled children of those organizations in one query and groups them by parent id. Each
 * row then reports the names of its enabled children, leaving out children that are being disabled
 * in the same batch.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.effect;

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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 不能存在未停用的下级行政组织数据【未来生效】
 */
public class AdminOrgFutureSubDisableValidator extends AbstractValidator {


    /**
     * %1$s receives the child names joined with the Chinese enumeration comma.
     */
    private final String msg = ResManager.loadKDString("存在生效中的下级行政组织“%1$s”，数据生效失败，请先停用生效中的下级行政组织或将下级行政组织调整至其他生效中的行政组织下。",
            "AdminOrgFutureSubDisableValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        List<ExtendedDataEntity> toValidateExcludeFalse = AdminOrgValidatorHelper.getExtendedDataEntityExcludeFalse(this.getValidateContext(), this.getDataEntities());

        List<Long> boids = toValidateExcludeFalse.stream()
                .filter(dataEntity -> HRStringUtils.equals("0", dataEntity.getDataEntity().getString("enable")))
                .map(dataEntity -> dataEntity.getDataEntity().getLong("boid"))
                .collect(Collectors.toList());
        // With nothing being disabled, the child query is skipped entirely.
        if (CollectionUtils.isEmpty(boids)) {
            return;
        }

        Map<Long, List<DynamicObject>> idToSubDynsMap = getSubDynsMap(boids);
        for (ExtendedDataEntity dataEntity : toValidateExcludeFalse) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            long boid = adminorg.getLong("boid");
            // Rows being enabled never appear as keys, since only the disabling boids were
            // queried, so they fall through here.
            List<DynamicObject> subList = idToSubDynsMap.get(boid);
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }
            // Children whose boid is in the disabling list are excluded. For example, disabling
            // parent A and its only child B in one batch leaves no names, so A raises no error.
            List<String> subNames = subList.stream()
                    .filter(sub -> !boids.contains(sub.getLong("boid")))
                    .map(sub -> sub.getString("name"))
                    .collect(Collectors.toList());
            if (subNames.size() > 0) {
                String subName = String.join("、", subNames);
                addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, subName));
            }
        }
    }

    private Map<Long, List<DynamicObject>> getSubDynsMap(List<Long> boids) {

        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Matches children whose parentorg is one of the disabling boids, restricted to enabled
        // ("1") current versions.
        QFilter parentFilter = new QFilter("parentorg", "in", boids);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] subDyns = queryHelper.load("boid,name,parentorg", new QFilter[]{parentFilter, enableFilter, iscurrentversionFilter});

        // Groups by parentorg.id; validate looks each group up by the row's boid, so a parent with
        // no qualifying children has no entry.
        return Arrays.stream(subDyns).collect(Collectors.groupingBy(subDyn -> subDyn.getLong("parentorg.id")));
    }

}
