/*
 * Reads the orgs of org change bills (homs_orgbatchchgbill): each entry row of a bill is an org
 * that the bill adds or changes, given with the id of its bill in billid.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织调整单工具类
 */
public class OrgBatchBillHelper {

    /**
     * 单据中的组织，key:单据id
     */
    public static Map<Long, List<DynamicObject>> getBatchBillEntryOrgByBillIds(Collection<Long> billIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (billIds.isEmpty()) {
            return result;
        }
        for (DynamicObject bill : queryBills(new QFilter("id", "in", billIds))) {
            result.put(bill.getLong("id"), entryOrgs(bill));
        }
        return result;
    }

    public static DynamicObject[] queryBills(QFilter filter) {
        return new HRBaseServiceHelper("homs_orgbatchchgbill").query("id,billno,entryentity_all", new QFilter[]{filter});
    }

    /**
     * 单据的组织分录，各带单据id及单据编号
     */
    public static List<DynamicObject> entryOrgs(DynamicObject bill) {
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity_all")) {
            entry.set("billid", bill.getLong("id"));
            entry.set("billno", bill.getString("billno"));
            orgs.add(entry);
        }
        return orgs;
    }
}
