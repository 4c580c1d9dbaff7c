/*
 * Checks that the city on each admin org belongs to its chosen country or region. It uses the city
 * records loaded by the shared context, which carry each city's country id.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 行政组织-级联国家地区和城市校验
 */
public class AdminOrgCityValidator extends AdminOrgAbstractBizRuleValidator {

    protected String msg =
            ResManager.loadKDString("所在城市“%1$s”不属于国家/地区“%2$s”，请修改。", "AdminOrgCityValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // 获取所有城市
        Map<Long, DynamicObject> cityMap = getOrgValidateContext().getCityMap();

        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dyn = extendedDataEntity.getDataEntity();

            DynamicObject areaDyn = dyn.getDynamicObject("companyarea");
            DynamicObject cityDyn = dyn.getDynamicObject("city");
            if (areaDyn == null && cityDyn == null) {
                return;
            }
            // The check needs both area and city. Either one alone, or neither, is accepted.
            if (areaDyn == null || cityDyn == null) {
                return;
            }

            // A city that is missing from cityMap is not reported.
            DynamicObject cityDy = cityMap.get(cityDyn.getLong("id"));
            if (cityDy == null) {
                return;
            }
            // 校验所维护的级联数据的合理性
            if (areaDyn.getLong("id") != cityDy.getLong("country.id")) {
                String formatMsg = String.format(Locale.ROOT, msg, cityDy.getString("name"), areaDyn.getString("name"));
                addErrorMessage(extendedDataEntity, formatMsg);
            }
        });
    }
}
