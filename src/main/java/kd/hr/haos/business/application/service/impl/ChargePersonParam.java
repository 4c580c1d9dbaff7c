/*
 * What the charge-person application service gets for an add or a removal: the records, the
 * change source and whether they count as the org's own heads.
 */
package kd.hr.haos.business.application.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.ChangeSourceEnum;

/**
 * 部门负责人参数
 */
public class ChargePersonParam {

    private final List<DynamicObject> chargePersons;
    private final ChangeSourceEnum changeSource;
    /**
     * 是否本部门负责人：任职都在本组织内，或组织外唯一负责人且组织无主责岗位
     */
    private final boolean inner;

    public ChargePersonParam(List<DynamicObject> chargePersons, ChangeSourceEnum changeSource, boolean inner) {
        this.chargePersons = chargePersons;
        this.changeSource = changeSource;
        this.inner = inner;
    }

    /**
     * fromPage is false on import; nothing here depends on it.
     */
    public ChargePersonParam(List<DynamicObject> chargePersons, ChangeSourceEnum changeSource, boolean inner,
        boolean fromPage) {
        this(chargePersons, changeSource, inner);
    }

    public List<DynamicObject> getChargePersons() {
        return chargePersons;
    }

    public ChangeSourceEnum getChangeSource() {
        return changeSource;
    }

    public boolean isInner() {
        return inner;
    }
}
