/*
 * The structure project application service over the structure rows: the root of a project on a
 * day is the org that has no parent there.
 */
package kd.hr.haos.business.application.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.service.IStructProjectApplication;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;

public class StructProjectApplicationImpl implements IStructProjectApplication {

    @Override
    public Map<String, Object> queryRootByStructId(long structProjectId, Date date) {
        Map<String, Object> root = new HashMap<>(1);
        for (DynamicObject struct : OrgStructRepository.getInstance().queryOriginalHisDateStructDys(structProjectId, date,
            new QFilter("parentorg", "=", 0L), null)) {
            root.put("id", struct.getLong("adminorg.id"));
        }
        return root;
    }
}
