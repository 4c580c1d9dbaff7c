/*
 * Takes over the save of charge-person records. It cancels the platform's own persistence and
 * sends every record through IChargeApplication to add, modify or remove charge persons. Imported
 * rows go through importData as one batch. On a page save, a new record is split into one copy per
 * selected position relation, and an existing record is modified, or removed when it is marked
 * with datastatus "2". The records of every added or removed entry end up in chargePersonList.
 * afterExecuteOperationTransaction reads that list later to sync the matching employees to system
 * users.
 */
package kd.hr.haos.opplugin.web;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.service.IChargeApplication;
import kd.hr.haos.business.application.service.impl.ChargeApplicationImpl;
import kd.hr.haos.business.application.service.impl.ChargePersonParam;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.business.util.ChargePersonHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.ChangeSourceEnum;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.haos.opplugin.web.validate.ChargePersonValidator;
import kd.hr.haos.opplugin.web.validate.ImportChargePersonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class ChargePersonSaveOp extends HRDataBaseOp implements HAOSChargePersonConstants {

    /**
     * Shared between the transaction step and afterExecuteOperationTransaction. Each new entry
     * gets a fresh list and removal replaces it; on a page save the lists of all entries are then
     * gathered into it, so the sync step sees every added and removed record. The modify path adds
     * nothing.
     */
    private List<DynamicObject> chargePersonList;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Import runs get their own validator and two option variables. ChargePersonValidator
        // below is added in every case.
        if (isImport()) {
            // 导入的校验器
            e.addValidator(new ImportChargePersonValidator());
            getOption().setVariableValue("currbizappid", "homs");
            // 不做数据权限校验
            getOption().setVariableValue("skipCheckDataPermission", "true");
        }

        e.addValidator(new ChargePersonValidator());
    }

    /**
     * True when the "importtype" option variable is non-empty. It is checked both when validators
     * are added and when the transaction begins, so the variable must already be set at validation
     * time.
     */
    private boolean isImport() {
        return !HRStringUtils.isEmpty(getOption().getVariables().get("importtype"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // Cancelling stops the platform from saving the data entities itself. Every write happens
        // through the chargeApplication calls below.
        args.setCancelOperation(true);
        DynamicObject[] dataEntities = args.getDataEntities();
        IChargeApplication chargeApplication = new ChargeApplicationImpl();
        HRBaseServiceHelper empEntRelHelper = new HRBaseServiceHelper("hrpi_empentrel");
        ChargePersonDomainServiceImpl chargePersonDomainService = new ChargePersonDomainServiceImpl();

        if (isImport()) {
            importData(dataEntities);
        } else {
            // Outside import, only these two keys do any work; any other key only cancels.
            if ("donothing_savenew".equals(operationKey) || "save".equals(operationKey)) {
                // Entities with id 0 are skipped. The query then shows which of the remaining ids
                // are already stored. An entry counts as new when its id is 0 or is not found in
                // chargePersonMap.
                List<Long> chargePersonIds = Arrays.stream(dataEntities)
                        .filter(dataEntity -> dataEntity.getLong("id") != 0)
                        .map(dataEntity -> dataEntity.getLong("id"))
                        .collect(Collectors.toList());
                DynamicObject[] chargePersonDyns = chargePersonDomainService.query("id", new QFilter("id", "in", chargePersonIds).toArray());
                Map<Long, DynamicObject> chargePersonMap = Arrays.stream(chargePersonDyns)
                        .collect(Collectors.toMap(e -> e.getLong("id"), chargePerson -> chargePerson));
                List<DynamicObject> syncChargePersons = Lists.newArrayList();
                for (DynamicObject entry : dataEntities) {
                    // 判断是否为已存在的负责人
                    if (chargePersonMap.get(entry.getLong("id")) == null) {
                        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
                        chargePersonList = Lists.newArrayListWithExpectedSize(16);
                        // This source is used only when a selected position lies in the record's
                        // own admin org. The other branch always passes MANUAL_ENTRY.
                        ChangeSourceEnum changeSourceEnum = ChangeSourceEnum.MANUAL_ENTRY;
                        // 非手工录入的来源按任职变动处理
                        if (entry.getLong("changesource.id") != ChangeSourceEnum.MANUAL_ENTRY.getId()) {
                            changeSourceEnum = ChangeSourceEnum.OFFICE_CHANGE;
                        }
                        long adminOrgId = entry.getLong("adminorg.id");
                        DynamicObjectCollection depEmpInfos = entry.getDynamicObjectCollection("mulemployee");
                        if (!CollectionUtils.isEmpty(depEmpInfos)) {
                            // Each mulemployee row holds a position relation id in fbasedataid.id.
                            // If there are no rows, depEmpIds stays empty and the load below
                            // returns nothing.
                            depEmpIds.addAll(depEmpInfos.stream().map(person -> person.getLong("fbasedataid.id")).collect(Collectors.toSet()));
                        }
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
                        QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
                        // The no-delete filter drops deleted relations, so a deleted selection
                        // produces no copy.
                        DynamicObject[] depEmpCollection = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", depEmpIds),
                                noDeleteFilter});
                        Set<Long> adminOrgIds = Arrays.stream(depEmpCollection).map(depEmpInfo -> depEmpInfo.getLong("adminorg.id")).collect(Collectors.toSet());
                        // Builds one copy of the entry per loaded relation, and every copy keeps
                        // the entry's id. A null ismain defaults to "1", and a null leffdt
                        // defaults to the maximum end date. For example, three selected employees
                        // give three records.
                        Arrays.stream(depEmpCollection).forEach(depEmpInfo -> {
                            DynamicObject chargePerson = new DynamicObject(entry.getDynamicObjectType());
                            HRDynamicObjectUtils.copy(entry, chargePerson);
                            if (null == entry.get("ismain")) {
                                chargePerson.set("ismain", "1");
                            }
                            chargePerson.set("id", entry.getLong("id"));
                            chargePerson.set("empposorgrel", depEmpInfo);
                            if (chargePerson.get("leffdt") == null) {
                                chargePerson.set("leffdt", HRBaseUtils.getMaxEndDate());
                            }
                            chargePersonList.add(chargePerson);
                        });
                        // The flag is true only when every selected position lies in the record's
                        // admin org. For record org 10: positions in {10} give true, {10, 20} give
                        // false, and {20} fall through to the else branch.
                        if (adminOrgIds.contains(adminOrgId)) {
                            if (adminOrgIds.size() == 1) {
                                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, changeSourceEnum, true), getOperationResult().getCustomData());
                            } else {
                                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, changeSourceEnum, false), getOperationResult().getCustomData());
                            }
                        } else {
                            // 查询出本部门下有效的负责人
                            DynamicObject[] chargePersonInfoArr = chargePersonDomainService.queryEffChargeByOrgId("empposorgrel", Collections.singletonList(adminOrgId), HRDateTimeUtils.truncateDate(new Date()));
                            // When no position lies in the org, the flag is true only if the
                            // selection count plus the org's charge persons effective today is at
                            // most 1, and getCurrentOrgMainDutyPosition returns false. For
                            // example, 1 selected and 0 existing gives 1, which passes.
                            if (depEmpInfos.size() + chargePersonInfoArr.length <= 1 && !ChargePersonHelper.getCurrentOrgMainDutyPosition(adminOrgId)) {
                                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, true), getOperationResult().getCustomData());
                            } else {
                                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, false), getOperationResult().getCustomData());
                            }
                        }
                        syncChargePersons.addAll(chargePersonList);
                    } else {
                        // An existing record is removed only when the isfrompagesave variable is
                        // empty and datastatus equals "2", ignoring case. Every other existing
                        // record is modified with MANUAL_ENTRY.
                        if (HRStringUtils.isEmpty(getOption().getVariableValue("isfrompagesave", ""))
                                && HRStringUtils.equalsIgnoreCase(entry.getString("datastatus"), DATA_STATUS_REMOVED)) {
                            removeChargePerosn(entry);
                            syncChargePersons.addAll(chargePersonList);
                        } else {
                            chargeApplication.modifyChargePerson(entry, ChangeSourceEnum.MANUAL_ENTRY, getOperationResult().getCustomData());
                        }
                    }
                }
                chargePersonList = syncChargePersons;
            }
        }
    }

    private void importData(DynamicObject[] dataEntities) {
        // The whole import is handled as one group. Only the first entity's admin org is compared,
        // and findFirst().get() throws NoSuchElementException on an empty array.
        chargePersonList = Lists.newArrayList(dataEntities);
        long adminOrgId = chargePersonList.stream().map(chargePerson -> chargePerson.getLong("adminorg.id")).findFirst().get();
        // Every imported entity must carry an empposorgrel object whose admin org can be read.
        Set<Long> adminOrgIds = chargePersonList.stream().map(chargePerson -> chargePerson.getDynamicObject("empposorgrel").getLong("adminorg.id")).collect(Collectors.toSet());
        IChargeApplication chargeApplication = new ChargeApplicationImpl();
        if (adminOrgIds.contains(adminOrgId)) {
            if (adminOrgIds.size() == 1) {
                // The flag rules match the page path. Here, though, the source is always
                // MANUAL_ENTRY, the fourth constructor argument is false, and no custom data map
                // is passed.
                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, true, false));
            } else {
                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, false, false));
            }
        } else {
            // 查询出本部门下有效的负责人
            ChargePersonDomainServiceImpl chargePersonDomainService = new ChargePersonDomainServiceImpl();
            DynamicObject[] chargePersonInfoArr = chargePersonDomainService.queryEffChargeByOrgId("empposorgrel", Collections.singletonList(adminOrgId), HRDateTimeUtils.truncateDate(new Date()));
            // The count uses every imported row rather than one entry's selections. For example, 2
            // rows already exceed 1, so the flag is false.
            if (chargePersonList.size() + chargePersonInfoArr.length <= 1 && !ChargePersonHelper.getCurrentOrgMainDutyPosition(adminOrgId)) {
                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, true, false));
            } else {
                chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.MANUAL_ENTRY, false, false));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only employees whose position admin org equals the charge record's admin org are synced;
        // those posted elsewhere are skipped. The set drops duplicate employees.
        if (kd.bos.util.CollectionUtils.isNotEmpty(chargePersonList)) {
            Set<Long> employeeIds = chargePersonList.stream()
                    .filter(chargePerson -> {
                        // 需要同步用户的员工id
                        long adminOrgId = chargePerson.getLong("adminorg.id");
                        long depEmpAdminOrgId = chargePerson.getDynamicObject("empposorgrel").getLong("adminorg.id");
                        return adminOrgId == depEmpAdminOrgId;
                    })
                    .map(chargePerson -> chargePerson.getDynamicObject("empposorgrel").getLong("employee.id"))
                    .collect(Collectors.toSet());
            // An empty set skips the remote call entirely.
            if (employeeIds.size() > 0) {
                // 调用人员新增同步租户用户的接口
                Map map = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "syncEmployeeToSysUser", new Object[]{employeeIds});
            }
        }
    }

    /**
     * Ends an existing charge record by copying the submitted end date and explanation onto the
     * stored rows. It then splits them by where the position sits and removes each group with its
     * own flag.
     */
    private void removeChargePerosn(DynamicObject chargePersonInfo) {
        DynamicObject chargeDy = chargePersonInfo;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_chargeperson");
        long adminOrgId = chargeDy.getLong("adminorg.id");
        QFilter qFilter = new QFilter("id", "=", chargeDy.getLong("id"));
        //确保内部删除逻辑不会删除外部负责人
        qFilter.and("adminorg", "=", adminOrgId);
        DynamicObject[] chargePersons = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        OperateOption option = getOption();
        String saveFieldStr = null;
        List<String> propertyList = null;
        // removeSaveField holds a JSON array of property names. For example, ["a","b"] copies a
        // and b from the submitted entry onto each stored row, in addition to leffdt and explain.
        if (option.containsVariable("removeSaveField")) {
            saveFieldStr = option.getVariableValue("removeSaveField");
            propertyList = JSON.parseArray(saveFieldStr, String.class);
        }
        Date lEffectDate = chargeDy.getDate("leffdt");
        String explain = chargeDy.getString("explain");
        for (DynamicObject chargePerson : chargePersons) {
            chargePerson.set("leffdt", lEffectDate);
            chargePerson.set("explain", explain);
            if (propertyList != null && propertyList.size() > 0) {
                propertyList.forEach(property -> chargePerson.set(property, chargeDy.get(property)));
            }
        }
        // Replaces the list so that the later sync step works on the rows being removed.
        this.chargePersonList = Arrays.asList(chargePersons);
        // 本部门内的负责人
        List<DynamicObject> innerChargePersonList = chargePersonList.stream().filter(chargePerson -> {
            DynamicObject depEmpInfo = chargePerson.getDynamicObject("empposorgrel");
            if (depEmpInfo != null) {
                long depempAdminOrgId = depEmpInfo.getLong("adminorg.id");
                return adminOrgId == depempAdminOrgId;
            }
            return false;
        }).collect(Collectors.toList());
        // 任职不在本部门的外部负责人
        List<DynamicObject> outerChargePersonList = chargePersonList.stream().filter(chargePerson -> {
            DynamicObject depEmpInfo = chargePerson.getDynamicObject("empposorgrel");
            if (depEmpInfo != null) {
                long depempAdminOrgId = depEmpInfo.getLong("adminorg.id");
                return adminOrgId != depempAdminOrgId;
            }
            return false;
        }).collect(Collectors.toList());

        IChargeApplication chargeApplication = new ChargeApplicationImpl();
        // Both groups use OFFICE_CHANGE. The flag is true for rows whose position is in the org
        // and false for rows outside it.
        if (kd.bos.util.CollectionUtils.isNotEmpty(innerChargePersonList)) {
            chargeApplication.removeChargePerson(new ChargePersonParam(innerChargePersonList, ChangeSourceEnum.OFFICE_CHANGE, true),
                    getOperationResult().getCustomData());
        }
        if (kd.bos.util.CollectionUtils.isNotEmpty(outerChargePersonList)) {
            chargeApplication.removeChargePerson(new ChargePersonParam(outerChargePersonList, ChangeSourceEnum.OFFICE_CHANGE, false),
                    getOperationResult().getCustomData());
        }
    }
}
