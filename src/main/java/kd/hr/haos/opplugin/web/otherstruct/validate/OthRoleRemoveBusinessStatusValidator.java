/*
 * Rejects removal of any role whose business status is exactly "2", naming the organization number
 * and role number in the message. It checks rows one by one, with no extra query.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 角色移除校验：只能移除生效中的角色
 */
public class OthRoleRemoveBusinessStatusValidator extends AbstractValidator implements OthStructConstants {

    /**
     * Adds businessstatus and adminorg to the parent's requested fields, because validate reads
     * both for every row.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("businessstatus");
        strings.add("adminorg");
        return strings;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("businessstatus");
            // Only the exact value "2" is rejected, and any other status value lets the row
            // through.
            if (StringUtils.equals(status,BUSINESS_STATUS_INVALID)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“%s”-“%s”:只能移除生效中的角色",
                        "OthRoleRemoveBusinessStatusValidator_1", "hrmp-haos-opplugin",
                        dataEntity.getDynamicObject("adminorg").getString("number"),
                        dataEntity.getString("number")));
            }
        }
    }
}
