/*
 * Disables the detail rows attached to each selected staff record when the operation key is
 * "disable", then refreshes report data. Inside the transaction it loads, in one query per detail
 * entity for the whole batch, the rows with datastatus "1" of the duty-org, use-org and
 * multi-dimension details. It groups those rows by staff id and sets each row's enable to "0".
 * Each non-empty group is wrapped in a StaffHisParamBO tagged with its entity name, and the
 * collected list goes to OrgStaffBaseService.disable. After the transaction,
 * StaffReportService.saveReportData receives the ids of all records in the operation.
 */
package kd.hr.haos.opplugin.web.staff;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.models.StaffHisParamBO;
import kd.hr.haos.business.domain.staff.service.IOpService;
import kd.hr.haos.business.domain.staff.service.IStaffReportService;
import kd.hr.haos.business.domain.staff.service.impl.OrgStaffBaseService;
import kd.hr.haos.business.domain.staff.service.impl.StaffReportService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Description: 禁用操作实现类
 */
public final class OrgStaffDisableOp extends HRDataBaseOp implements OrgStaffConstants {

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    DynamicObject[] dataEntities = e.getDataEntities();
    // 操作编码
    String operationKey = e.getOperationKey();
    // The operation key is passed through so that the service call is made only for "disable".
    disableStaffEntry(dataEntities, operationKey);
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    IStaffReportService staffReportSaveService = new StaffReportService();
    // Runs after the transaction for every record in the operation, whether or not any detail row
    // was found for it.
    staffReportSaveService
        .saveReportData(Arrays.stream(e.getDataEntities()).map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));
  }

  private void disableStaffEntry(DynamicObject[] dataEntities, String operationKey) {
    List<StaffHisParamBO> staffHisParamBOs = Lists.newArrayListWithExpectedSize(16);
    // 准备数据
    List<Long> staffIdList = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    // Each map holds only staff ids that have at least one matching row. Staff with no rows are
    // absent rather than mapped to an empty list.
    Map<Long, List<DynamicObject>> staffVsDutyOrgDynListMap = getStaffVsDynListMap(staffIdList, "haos_dutyorgdetail");
    Map<Long, List<DynamicObject>> staffVsUseOrgDynListMap = getStaffVsDynListMap(staffIdList, "haos_useorgdetail");
    Map<Long, List<DynamicObject>> staffVsMulDynListMap = getStaffVsDynListMap(staffIdList, "haos_muldimendetail");
    // For each staff member the three calls fix the order of the parameter objects: duty-org, then
    // use-org, then multi-dimension.
    for (DynamicObject dataEntity : dataEntities) {
      buildParamBOs4DutyOrg(dataEntity, staffHisParamBOs, staffVsDutyOrgDynListMap);
      buildParamBOs4UseOrg(dataEntity, staffHisParamBOs, staffVsUseOrgDynListMap);
      buildParamBOs4Mul(dataEntity, staffHisParamBOs, staffVsMulDynListMap);
    }
    IOpService opService = new OrgStaffBaseService();
    // 禁用
    if ("disable".equals(operationKey) && staffHisParamBOs.size() > 0) {
      // Skipped when no staff member had any matching detail row, so the service is never called
      // with an empty list. With any other key, rows are changed in memory but never handed to the
      // service.
      opService.disable(staffHisParamBOs);
    }
  }

  /**
   * 构造任职部门的入参
   *
   * @param dataEntity
   * @param staffHisParamBOs
   * @param staffVsDynListMap
   */
  private void buildParamBOs4DutyOrg(DynamicObject dataEntity,
                                     List<StaffHisParamBO> staffHisParamBOs,
                                     Map<Long, List<DynamicObject>> staffVsDynListMap) {
    buildParamBOs(dataEntity, staffHisParamBOs, staffVsDynListMap, "haos_dutyorgdetail");
  }

  /**
   * 构造使用组织的入参
   *
   * @param dataEntity
   * @param staffHisParamBOs
   * @param staffVsDynListMap
   */
  private void buildParamBOs4UseOrg(DynamicObject dataEntity,
                                    List<StaffHisParamBO> staffHisParamBOs,
                                    Map<Long, List<DynamicObject>> staffVsDynListMap) {
    buildParamBOs(dataEntity, staffHisParamBOs, staffVsDynListMap, "haos_useorgdetail");
  }

  /**
   * 构造多维度信息的入参
   *
   * @param dataEntity
   * @param staffHisParamBOs
   * @param staffVsDynListMap
   */
  private void buildParamBOs4Mul(DynamicObject dataEntity,
                                 List<StaffHisParamBO> staffHisParamBOs,
                                 Map<Long, List<DynamicObject>> staffVsDynListMap) {
    buildParamBOs(dataEntity, staffHisParamBOs, staffVsDynListMap, "haos_muldimendetail");
  }

  /**
   * 构造后续处理需要的参数
   *
   * @param dataEntity
   * @param staffHisParamBOs
   * @param staffVsDynListMap
   * @param entryName
   */
  private void buildParamBOs(DynamicObject dataEntity,
                             List<StaffHisParamBO> staffHisParamBOs,
                             Map<Long, List<DynamicObject>> staffVsDynListMap,
                             String entryName) {
    // Example: a staff member with id 100 and two duty-org rows adds one StaffHisParamBO for
    // "haos_dutyorgdetail" holding both rows, each now with enable "0". A staff member with no
    // rows adds nothing.
    long staffId = dataEntity.getLong("id");
    // The empty default makes the forEach a no-op and skips the add below for staff without rows.
    List<DynamicObject> dynList = staffVsDynListMap.getOrDefault(staffId, new ArrayList<>());
    dynList.stream().forEach(dyn -> dyn.set("enable", "0"));
    if (!CollectionUtils.isEmpty(dynList)) {
      staffHisParamBOs.add(new StaffHisParamBO(entryName, dynList));
    }
  }

  /**
   * 根据实体和人员信息加载数据
   *
   * @param staffIdList
   * @param entityName
   * @return
   */
  private Map<Long, List<DynamicObject>> getStaffVsDynListMap(List<Long> staffIdList, String entityName) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
    QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
    // Only rows with datastatus "1" are loaded, so rows in other states keep their enable value.
    QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
    DynamicObject[] dyns = helper.loadDynamicObjectArray(new QFilter[]{staffIdFilter, dataStatusFilter});
    // Rows are grouped by the referenced staff id, which matches the record id that buildParamBOs
    // looks up.
    return Arrays.stream(dyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));
  }
}
