/*
 * Blocks a new effective date (bsed) for an admin org when any pending child org would take effect
 * earlier than it. validate collects the boid of every entity in the batch. getSubDynsMap then
 * fetches, in one query, all pending non-current child versions under those boids and groups them
 * by parent. Each entity is compared only with its own children and gets at most one error, naming
 * one conflicting child and that child's date.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.modify;

import java.util.Arrays;
import java.util.Date;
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
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgFutureModifiyBsedValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("存在待生效的下级行政组织“%1$s”，生效日期需早于等于下级组织的生效日期“%2$s”。", "AdminOrgFutureModifiyBsedValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        List<Long> boids = Arrays.stream(getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> idToSubDynsMap = getSubDynsMap(boids);
        // 处理每一条数据
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            long boid = adminorg.getLong("boid");
            List<DynamicObject> subList = idToSubDynsMap.get(boid);
            // A boid with no pending children has no key, so get returns null. Both null and an
            // empty list mean there is nothing to compare, so the entity passes.
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }

            Date bsed = adminorg.getDate("bsed");
            String subName = "";
            Date subBsed = null;
            // The children arrive ordered by bsed, so the first child the parent's date falls
            // after is the earliest such child. The loop stops there, and subBsed keeps that
            // child's date for the message. For example, a parent on day 10 with children on days
            // 5 and 8 reports the day-5 child.
            for (DynamicObject sub : subList) {
                subBsed = sub.getDate("bsed");
                // 若当前生效日期在下级生效日之后
                if (HRDateTimeUtils.dayAfter(bsed, subBsed)) {
                    subName = sub.getString("name");
                    break;
                }
            }

            // An empty subName means no child was dated before the parent, so no error is added.
            // In that case subBsed holds the last child's date but is not used.
            if (HRStringUtils.isNotEmpty(subName)) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, subName, HRDateTimeUtils.formatDate(subBsed)));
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
        // Ordering by bsed is what lets validate report the earliest conflicting child. Only bsed,
        // name and parentorg are selected, because nothing else is read.
        DynamicObject[] subDyns = queryHelper.queryOriginalArray("bsed,name,parentorg", new QFilter[]{parentFilter, datastatusFilter, iscurrentversionFilter}, "bsed");
        return Arrays.stream(subDyns).collect(Collectors.groupingBy(subDyn -> subDyn.getLong("parentorg")));
    }
}
