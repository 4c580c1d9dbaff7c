/*
 * Checks that the enable date entered for each organization is not earlier than the effective date
 * stored for it. The boids of all rows are gathered into a set. The stored records are loaded in
 * one call through the shared validate context. Each row's bsed is then compared with the stored
 * bsed, and the stored date is reported in yyyy-MM-dd form.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.enable;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 启动日期必须大于等于生效日期，请修改。【来源列表】
 */
public class AdminOrgEnableDateValidator extends AdminOrgFromListValidator {

    /**
     * The single %s placeholder receives the stored effective date.
     */
    protected String bsed_msg = ResManager.loadKDString("启用日期必须大于等于生效日期“%s”，请修改。",
            "AdminOrgEnableDateValidator_1", "hrmp-haos-opplugin", new Object[0]);

    public AdminOrgEnableDateValidator() {
        super.fromListCanSkip = false;
    }

    @Override
    public void validate() {
        super.validate();
        // Using a set drops duplicate boids before the lookup.
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(this.getDataEntities().length);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            boIds.add(orgDy.getLong("boid"));
        }
        Map<Long, DynamicObject> dbOrgDysMap = this.getOrgValidateContext().getOrgDbMap(boIds);

        Arrays.stream(this.getDataEntities()).forEach((ExtendedDataEntity extendedDataEntity) -> {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            Date enableBsed = dyn.getDate("bsed");
            DynamicObject dbOrg = dbOrgDysMap.get(dyn.getLong("boid"));
            // Rows with no entered bsed, or with no stored record for their boid, are skipped
            // without an error.
            if(enableBsed != null && dbOrg != null){
                Date bsedDate = dbOrg.getDate("bsed");
                // A row is flagged only when the entered date falls on an earlier day than the
                // stored one, so the same day passes.
                if(HRDateTimeUtils.dayBefore(enableBsed, bsedDate)){
                    String formatBsed = HRDateTimeUtils.format(bsedDate, "yyyy-MM-dd");
                    String format = String.format(Locale.ROOT, bsed_msg,  formatBsed);
                    addErrorMessage(extendedDataEntity, format);
                }
            }
        });

    }
}
