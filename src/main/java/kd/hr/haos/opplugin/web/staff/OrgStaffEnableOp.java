/*
 * Enables the detail rows attached to each selected staff record when the operation key is
 * "enable", then refreshes report data. OrgStaffEnableValidator is registered for the operation.
 * Inside the transaction it loads, in one query per entity for the whole batch, the duty-org,
 * use-org and multi-dimension detail rows of the selected staff with datastatus "-3" or "1". It
 * groups the rows by staff id and sets each row's enable to "1". Each non-empty group is wrapped
 * in a StaffHisParamBO tagged with its entity name, and the list goes to
 * OrgStaffBaseService.enable. After the transaction, StaffReportService.saveReportData receives
 * all record ids.
 */
package kd.hr.haos.opplugin.web.staff;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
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
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffEnableValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Description: 启用操作实现类
 */
public final class OrgStaffEnableOp extends HRDataBaseOp implements OrgStaffConstants {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // Adds OrgStaffEnableValidator to the validators of this operation.
    e.addValidator(new OrgStaffEnableValidator());
  }

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // year and org are added to the loaded fields. Nothing in this class reads them.
    e.getFieldKeys().add("year");
    e.getFieldKeys().add("org");
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    DynamicObject[] dataEntities = e.getDataEntities();
    // 操作编码
    String operationKey = e.getOperationKey();
    // The operation key is passed through so that the service call is made only for "enable".
    enableStaffEntry(dataEntities, operationKey);
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    IStaffReportService staffReportSaveService = new StaffReportService();
    // Runs after the transaction for every record in the operation, including staff for whom no
    // detail row was found.
    staffReportSaveService
        .saveReportData(Arrays.stream(e.getDataEntities()).map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));
  }

  private void enableStaffEntry(DynamicObject[] dataEntities, String operationKey) {
    List<StaffHisParamBO> staffHisParamBOs = Lists.newArrayListWithExpectedSize(16);
    // 准备数据
    List<Long> staffIdList = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    // Each map holds only staff ids with at least one matching row. Staff without rows are absent
    // rather than mapped to an empty list.
    Map<Long, List<DynamicObject>> staffVsDutyOrgDynListMap = getStaffVsDynListMap(staffIdList,
        "haos_dutyorgdetail");
    Map<Long, List<DynamicObject>> staffVsUseOrgDynListMap = getStaffVsDynListMap(staffIdList,
        "haos_useorgdetail");
    Map<Long, List<DynamicObject>> staffVsMulDynListMap = getStaffVsDynListMap(staffIdList,
        "haos_muldimendetail");
    // For each staff member the three calls fix the order of the parameter objects: duty-org, then
    // use-org, then multi-dimension.
    for (DynamicObject dataEntity : dataEntities) {
      buildParamBOs4DutyOrg(dataEntity, staffHisParamBOs, staffVsDutyOrgDynListMap);
      buildParamBOs4UseOrg(dataEntity, staffHisParamBOs, staffVsUseOrgDynListMap);
      buildParamBOs4Mul(dataEntity, staffHisParamBOs, staffVsMulDynListMap);
    }

    IOpService opService = new OrgStaffBaseService();
    // 启用
    if ("enable".equals(operationKey) && staffHisParamBOs.size() > 0) {
      // Skipped when no staff member had any matching row, so the service is never called with an
      // empty list. With any other key, rows are changed in memory but not passed on.
      opService.enable(staffHisParamBOs);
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
    // Example: a staff member with id 200, one use-org row and one multi-dimension row adds two
    // StaffHisParamBO objects, one per entity name, each holding its row with enable now "1".
    long staffId = dataEntity.getLong("id");
    // The empty default makes the forEach a no-op and skips the add below for staff without rows.
    List<DynamicObject> dynList = staffVsDynListMap.getOrDefault(staffId, new ArrayList<>());
    dynList.forEach(dyn -> dyn.set("enable", "1"));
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
    // The or() call is attached to dataStatusFilter itself. The status test therefore reads
    // datastatus = "-3" or datastatus in "1", and that test is combined with the staff filter.
    QFilter dataStatusFilter = new QFilter("datastatus", "=", "-3");
    dataStatusFilter.or(new QFilter("datastatus", "in", "1"));
    DynamicObject[] dyns = helper.loadDynamicObjectArray(new QFilter[]{staffIdFilter, dataStatusFilter});
    // Rows are grouped by the referenced staff id, which matches the record id that buildParamBOs
    // looks up.
    return Arrays.stream(dyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));
  }
}
