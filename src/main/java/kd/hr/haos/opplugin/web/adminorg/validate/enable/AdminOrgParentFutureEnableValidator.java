/*
 * Blocks enabling an organization whose parent has a pending future version that disables it.
 * validate collects each row's parent boid. queryExistFutureDisableVersionBoByBoIdList loads, in
 * one query, the detail records that are to-be-effective, not the current version and disabled,
 * keyed by boid. Each row whose parent appears in that map gets a message naming the future
 * version's effective date and the parent's name.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.enable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * <p>不允许上级行政组织存在未来待停用【来源列表】
 */
public class AdminOrgParentFutureEnableValidator extends AdminOrgFromListValidator {

    /**
     * Placeholder 1 takes the future version's effective date and placeholder 2 the parent's name.
     */
    protected String msg = ResManager.loadKDString("存在未来“%1$s”即将停用的上级行政组织“%2$s”，不允许启用，请修改。",
            "AdminOrgParentFutureEnableValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        super.validate();

        // Parents are read through parentorg.boid, so matching is on business id; duplicate parent
        // ids are kept and simply repeat in the IN filter.
        List<Long> parentIdList = Arrays.stream(getDataEntities())
                .map(entity -> entity.getDataEntity().getLong("parentorg.boid")).collect(Collectors.toList());

        Map<Long, DynamicObject> parentExistFutureDisableVersionMap = queryExistFutureDisableVersionBoByBoIdList(parentIdList);

        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject adminOrg = extendedDataEntity.getDataEntity();
            long parentId = adminOrg.getLong("parentorg.boid");
            // 上级行政组织存在未来停用版本
            if (parentExistFutureDisableVersionMap.containsKey(parentId)) {
                DynamicObject parent = parentExistFutureDisableVersionMap.get(parentId);
                // The bsed here is the pending disabling version's date, not the parent's current
                // one.
                String errorMsg = String.format(Locale.ROOT, msg, HRDateTimeUtils.formatDate(parent.getDate("bsed")), parent.getString("name"));
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }

    protected Map<Long, DynamicObject> queryExistFutureDisableVersionBoByBoIdList(List<Long> parentIdList) {
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

        // The filters are combined, so a record must be one of the parents, be TO_BE_EFFECT and
        // not the current version, and have enable "0".
        QFilter boFilter = new QFilter("boid", "in", parentIdList);
        QFilter datastatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        datastatusFilter.and(new QFilter("iscurrentversion", "=", "0"));
        QFilter enableFilter = new QFilter("enable", "=", "0");
        DynamicObject[] adminOrgs = adminOrgServiceHelper.load("boid,bsed,name", new QFilter[]{boFilter, datastatusFilter, enableFilter});

        // toMap keys by boid and throws IllegalStateException when two loaded records share one,
        // so each parent may have at most one matching version for this to complete.
        return Arrays.stream(adminOrgs).collect(Collectors.toMap(adminOrg -> adminOrg.getLong("boid"), adminOrg -> adminOrg));
    }
}
