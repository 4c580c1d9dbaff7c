/*
 * Runs the rule checks of a staff record for an operation and collects a CalibratorBean per failed
 * check. On save a record needs its year, and no use org may appear twice among its use-org rows.
 */
package kd.hr.haos.business.domain.staff.valid.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.model.CalibratorBean;

/**
 * 编制信息校验上下文
 */
public class OrgStaffValidContext {

    private final DynamicObject staff;
    private final String operateKey;

    public OrgStaffValidContext(DynamicObject staff, String operateKey) {
        this.staff = staff;
        this.operateKey = operateKey;
    }

    /**
     * 执行校验
     *
     * @return 未通过的校验结果
     */
    public List<CalibratorBean> valid() {
        List<CalibratorBean> result = new ArrayList<>();
        if (!"save".equals(operateKey)) {
            return result;
        }
        if (staff.getDate("year") == null) {
            result.add(new CalibratorBean(ResManager.loadKDString("请填写“年度”。", "OrgStaffValidContext_0",
                    "hrmp-haos-business")));
        }
        Set<Long> useOrgIds = new HashSet<>();
        Set<String> repeatNames = new LinkedHashSet<>();
        for (DynamicObject useOrg : staff.getDynamicObjectCollection("bentryentity")) {
            if (!useOrgIds.add(useOrg.getLong("buseorg.id"))) {
                repeatNames.add(useOrg.getString("buseorg.name"));
            }
        }
        repeatNames.forEach(name -> result.add(new CalibratorBean(String.format(Locale.ROOT,
                ResManager.loadKDString("使用组织“%s”重复，请修改。", "OrgStaffValidContext_1", "hrmp-haos-business"), name))));
        return result;
    }
}
