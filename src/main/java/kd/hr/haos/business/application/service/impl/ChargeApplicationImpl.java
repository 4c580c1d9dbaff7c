/*
 * Writes charge-person records. An add stores each record as a new effective one with its own
 * position relation as its only selection; a modify stores the submitted record; a removal stores
 * the records as removed, with the end date and explanation that the caller put on them. Each
 * stored record takes the change source and the inner flag of the call, and the ids written go to
 * the operation's custom data when it is given.
 */
package kd.hr.haos.business.application.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.business.application.service.IChargeApplication;
import kd.hr.haos.common.constants.ChangeSourceEnum;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 部门负责人应用服务实现
 */
public class ChargeApplicationImpl implements IChargeApplication, HAOSChargePersonConstants {

    private static final String CUSTOM_KEY = "chargepersonids";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(HAOS_CHARGEPERSON);

    @Override
    public void addChargePerson(ChargePersonParam param) {
        addChargePerson(param, null);
    }

    @Override
    public void addChargePerson(ChargePersonParam param, Map<String, String> customData) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject chargePerson : param.getChargePersons()) {
            // 每条负责人记录为新记录，同批次中重复的id重新生成
            if (!ids.add(chargePerson.getLong("id"))) {
                chargePerson.set("id", 0L);
            }
            DynamicObjectCollection mulEmployees = chargePerson.getDynamicObjectCollection("mulemployee");
            mulEmployees.clear();
            DynamicObject mulEmployee = new DynamicObject(mulEmployees.getDynamicObjectType());
            mulEmployee.set("fbasedataid", chargePerson.getDynamicObject("empposorgrel"));
            mulEmployees.add(mulEmployee);
            chargePerson.set("datastatus", DATA_STATUS_EFFECT);
        }
        save(param.getChargePersons(), param.getChangeSource(), param.isInner(), customData);
    }

    @Override
    public void modifyChargePerson(DynamicObject chargePerson, ChangeSourceEnum changeSource, Map<String, String> customData) {
        chargePerson.set("changesource", changeSource.getId());
        helper.save(chargePerson);
        putIds(customData, List.of(chargePerson));
    }

    @Override
    public void removeChargePerson(ChargePersonParam param, Map<String, String> customData) {
        param.getChargePersons().forEach(chargePerson -> chargePerson.set("datastatus", DATA_STATUS_REMOVED));
        save(param.getChargePersons(), param.getChangeSource(), param.isInner(), customData);
    }

    private void save(List<DynamicObject> chargePersons, ChangeSourceEnum changeSource, boolean inner,
        Map<String, String> customData) {
        for (DynamicObject chargePerson : chargePersons) {
            chargePerson.set("changesource", changeSource.getId());
            chargePerson.set("isinner", inner);
        }
        helper.save(chargePersons.toArray(new DynamicObject[0]));
        putIds(customData, chargePersons);
    }

    private static void putIds(Map<String, String> customData, List<DynamicObject> chargePersons) {
        if (customData == null) {
            return;
        }
        String ids = chargePersons.stream().map(chargePerson -> chargePerson.getString("id")).collect(Collectors.joining(","));
        customData.merge(CUSTOM_KEY, ids, (old, added) -> old + "," + added);
    }
}
