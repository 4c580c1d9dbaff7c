/*
 * Saves staff records through StaffInfoApplicationImpl instead of the operation's own save, and
 * can stop after validation. The permission and save validators are registered first. The
 * transaction step marks the operation cancelled and returns early when the callType option is
 * "onlyValidate". Otherwise it passes the records to saveStaffInfo. After the transaction, report
 * data is refreshed for the ids of the records.
 */
package kd.hr.haos.opplugin.web.staff;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.application.service.IStaffInfoApplication;
import kd.hr.haos.business.application.service.impl.StaffInfoApplicationImpl;
import kd.hr.haos.business.domain.staff.service.IStaffReportService;
import kd.hr.haos.business.domain.staff.service.impl.StaffReportService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffPermissionValidator;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffSaveValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Description: 人员保存实现类
 */
public final class OrgStaffSaveOp extends HRDataBaseOp implements OrgStaffConstants {

  @Override
  public void onAddValidators(AddValidatorsEventArgs event) {
    // 权限校验、保存校验
    event.addValidator(new OrgStaffPermissionValidator());
    // Registration order is the permission check first, then the save check.
    event.addValidator(new OrgStaffSaveValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs event) {
    // Set on every path, including the onlyValidate return, so records are written only through
    // saveStaffInfo below.
    event.setCancelOperation(true);
    OperateOption option = this.getOption();
    // 获取是否只校验标记
    String sourceType = option.getVariableValue("callType", "");
    // The default "" means a caller that sets no callType gets a full save.
    if (HRStringUtils.equals(sourceType, "onlyValidate")) {
      return;
    }
    // 保存数据
    DynamicObject[] dataEntities = event.getDataEntities();
    IStaffInfoApplication staffInfoApplication = new StaffInfoApplicationImpl();
    staffInfoApplication.saveStaffInfo(dataEntities);
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    IStaffReportService staffReportSaveService = new StaffReportService();
    // Called with the ids of every record in the operation.
    staffReportSaveService
        .saveReportData(Arrays.stream(e.getDataEntities()).map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));
  }
}
