/*
 * Rejects a disable request whose entered effective date ("bsed") falls on a day before the
 * effective date of the organization's stored version. After the parent validation runs, it
 * collects every entity's "boid" and loads the stored versions in one batch through the shared org
 * validate context. It then compares each entity with its stored row and attaches an error that
 * names the stored date.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * description: 组织停用操作，停用日期早于当前组织版本的生效日期的校验，在此进行校验；
 */
public class AdminOrgDisableDateValidator extends AdminOrgFromListValidator {

    /** 停用生效日期校验错误提示 */
    protected String bsed_msg =
        ResManager.loadKDString("停用日期必须大于等于生效日期“%s”，请修改。", "AdminOrgDisableDateValidator_1", "hrmp-haos-opplugin", new Object[0]);

    public AdminOrgDisableDateValidator() {
        // 从列表发起时也不跳过该校验
        fromListCanSkip = false;
    }

    @Override
    public void validate() {
        super.validate();
        // Sized to the entity count; repeated boids collapse, so the batch load asks for each
        // organization once.
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        // 获取 db 数据
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            boIds.add(orgDy.getLong("boid"));
        }
        Map<Long, DynamicObject> dbOrgDysMap = getOrgValidateContext().getOrgDbMap(boIds);
        // 比较明细的 bsed 是否早于 db 的 bsed
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            // 当前正在办理的单据，某一分录
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            Date disableBsed = dyn.getDate("bsed");
            // 数据库内该组织的对应数据
            DynamicObject dbOrg = dbOrgDysMap.get(dyn.getLong("boid"));
            // An entity with no entered date, or with no stored row for its boid, passes without
            // an error.
            if (Objects.isNull(disableBsed)) {
                return;
            }
            if (Objects.isNull(dbOrg)) {
                return;
            }
            Date bsedDate = dbOrg.getDate("bsed");
            // dayBefore compares the entered date against the stored one, and only a true result
            // produces an error.
            if (HRDateTimeUtils.dayBefore(disableBsed, bsedDate)) {
                // The stored date is rendered as yyyy-MM-dd and placed into the single %s of
                // bsed_msg; Locale.ROOT keeps formatting independent of the server locale.
                String formatBsed = HRDateTimeUtils.format(bsedDate, "yyyy-MM-dd");
                String format = String.format(Locale.ROOT, bsed_msg, formatBsed);
                addErrorMessage(extendedDataEntity, format);
            }
        });
    }
}
