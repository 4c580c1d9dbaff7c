/*
 * When rule configs are deleted, also deletes the staff records that their entries point to.
 * OrgStaffRuleConfigDeleteValidator is registered for the operation. The transaction step collects
 * the ids of the configs being deleted. It then looks up every entry whose staffruleconfig is one
 * of them and passes each entry's refstaff object to StaffInfoApplicationImpl.deleteStaffInfo.
 */
package kd.hr.haos.opplugin.web.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.service.IStaffInfoApplication;
import kd.hr.haos.business.application.service.impl.StaffInfoApplicationImpl;
import kd.hr.haos.business.domain.staff.service.impl.StaffRuleConfigEntryRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffRuleConfigDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Description: 员工编号/类型设置删除
 */
public final class OrgStaffRuleConfigDeleteOp extends HRDataBaseOp
    implements OrgStaffRuleConfigConstants, OrgStaffConstants {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // Adds OrgStaffRuleConfigDeleteValidator to the validators of this delete operation.
    e.addValidator(new OrgStaffRuleConfigDeleteValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    DynamicObject[] dataEntities = e.getDataEntities();
    List<Long> toDeleteRuleConfigIdList = Arrays.stream(dataEntities)
        .map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
    // Matches entries against every config in the batch in one query instead of one query per
    // config.
    QFilter staffRuleConfigIdFilter =
        new QFilter("staffruleconfig", "in", toDeleteRuleConfigIdList);
    // 根据员工编号类型查询员工
    DynamicObject[] staffRuleConfigEntryDyns =
        StaffRuleConfigEntryRepository.getInstance().queryByFilter(staffRuleConfigIdFilter);
    // Produces one staff object per entry, with no de-duplication. Example: configs 1 and 2 with
    // three entries between them give a three-element array.
    List<DynamicObject> staffDynList = Arrays.stream(staffRuleConfigEntryDyns)
        .map(dyn -> dyn.getDynamicObject("refstaff")).collect(Collectors.toList());
    // 删除员工
    IStaffInfoApplication staffInfoApplication = new StaffInfoApplicationImpl();
    // Runs in the transaction phase of the config delete, so the staff deletion is part of the
    // same operation step.
    staffInfoApplication.deleteStaffInfo(staffDynList.toArray(new DynamicObject[]{}));
  }
}
