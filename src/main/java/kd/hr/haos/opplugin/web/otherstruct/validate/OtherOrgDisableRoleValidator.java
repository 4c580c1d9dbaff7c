/*
 * Blocks disabling an organization that still has roles with business status "1". One query on
 * haos_othrole collects the organization ids of such roles among the rows being disabled. Each
 * such id is then mapped back to its row to attach the error.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;

/**
 * 停用校验：组织下存在角色时不可停用
 */
public class OtherOrgDisableRoleValidator extends AdminOrgAbstractBizRuleValidator implements OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OtherOrgDisableRoleValidator.class);

    @Override
    public void validate() {
        LOG.info("OtherOrgDisableRoleValidator begin validate");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> orgIdSet = Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // Only roles with status "1" are counted, and roles in any other status do not block
        // disabling.
        DynamicObjectCollection roleCol = QueryServiceHelper.query(OTH_ROLE, "adminorg", new QFilter[]{
                new QFilter("adminorg", "in", orgIdSet),
                new QFilter("businessstatus", "=", BUSINESS_STATUS_EFFECT)
        });
        // A set, so an organization with several roles yields one error, not one per role.
        Set<Long> haveIdSet = roleCol.stream().map(t -> t.getLong("adminorg")).collect(Collectors.toSet());
        for (Long orgId : haveIdSet) {
            // Comparing the long field with orgId unboxes, so == compares values. If two rows
            // carry the same organization id, only the first matching row gets the error.
            Optional<ExtendedDataEntity> first = Arrays.stream(dataEntities).filter(t -> t.getDataEntity().getLong("id") == orgId).findFirst();
            if (first.isPresent()) {
                this.addErrorMessage(first.get(), ResManager.loadKDString("该组织下有角色，请先将角色移除。", "OtherOrgDisableRoleValidator_1", "hrmp-haos-opplugin",
                        first.get().getDataEntity().getString("number")));
            }
        }

    }
}
