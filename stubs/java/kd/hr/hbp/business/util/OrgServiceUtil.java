/*
 * Part of the platform stand-in: the platform's org services. The admin root org is the bos_org
 * row that has no parent.
 */
package kd.hr.hbp.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgServiceUtil {

    public static long getAdminRootOrgId() {
        DynamicObject root = new HRBaseServiceHelper("bos_org").queryOne("id", new QFilter("parent", "=", 0L));
        return root == null ? 0L : root.getLong("id");
    }
}
