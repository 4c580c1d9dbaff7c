/*
 * Detail rows of staff records that an operation changed, with the detail entity they belong to.
 */
package kd.hr.haos.business.domain.staff.models;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制明细操作入参
 */
public class StaffHisParamBO {

    private final String entityNumber;
    private final List<DynamicObject> dyns;

    public StaffHisParamBO(String entityNumber, List<DynamicObject> dyns) {
        this.entityNumber = entityNumber;
        this.dyns = dyns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<DynamicObject> getDyns() {
        return dyns;
    }
}
