/*
 * Helps with the virtual orgs of struct projects: finds the in-flight org change bills
 * (homs_orgchgbill, status B or D) whose new-org entries (change scenes 1010 and 1030) use an org
 * number.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 虚拟组织工具类
 */
public class VirtualOrgHelper {

    /** 新增组织的变动场景 */
    private static final List<Long> ADD_SCENE_IDS = Arrays.asList(1010L, 1030L);

    /**
     * 在途组织调整单中使用了组织编码的单据编号
     */
    public static Set<String> checkProcessNumber(Set<String> orgNumbers) {
        Set<String> billNos = new LinkedHashSet<>(4);
        DynamicObject[] bills = new HRBaseServiceHelper("homs_orgchgbill").queryOriginalArray("billno,entryentity",
            new QFilter[]{new QFilter("billstatus", "in", Arrays.asList("B", "D")),
                new QFilter("entryentity.number", "in", orgNumbers)});
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (orgNumbers.contains(entry.getString("number")) && ADD_SCENE_IDS.contains(entry.getLong("changescene.id"))) {
                    billNos.add(bill.getString("billno"));
                }
            }
        }
        return billNos;
    }
}
