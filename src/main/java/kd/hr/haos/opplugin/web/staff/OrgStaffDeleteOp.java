/*
 * Deletes only the staff records whose enable value is "10" and reports the rest back instead of
 * failing the whole batch. Records are split into a deletable list and a rejected list. The
 * deletable ones go to StaffInfoApplicationImpl.deleteStaffInfo. When any record was rejected, a
 * title with counts, a message naming the rejected numbers and a showConfirm flag are stored as
 * operation option variables for the caller to read.
 */
package kd.hr.haos.opplugin.web.staff;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.service.impl.StaffInfoApplicationImpl;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Description: 人员删除
 */
public final class OrgStaffDeleteOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs event) {
    // Loads enable, which the split in beginOperationTransaction depends on.
    event.getFieldKeys().add("enable");
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs event) {
    DynamicObject[] dataEntities = event.getDataEntities();
    // 前置逻辑校验
    List<DynamicObject> needToDeleteData = Lists.newArrayListWithExpectedSize(16);
    List<DynamicObject> otherData = Lists.newArrayListWithExpectedSize(16);
    for (DynamicObject dataEntity : dataEntities) {
      // "10" is the only value treated as deletable. The message built later describes every other
      // record as not pending enablement.
      if ("10".equals(dataEntity.getString("enable"))) {
        needToDeleteData.add(dataEntity);
      } else {
        otherData.add(dataEntity);
      }
    }
    // 执行删除操作
    StaffInfoApplicationImpl staffInfoApplication = new StaffInfoApplicationImpl();
    // The call is made even when no record qualifies, in which case it receives an empty array.
    staffInfoApplication.deleteStaffInfo(needToDeleteData.toArray(new DynamicObject[0]));
    // 组装显示结果
    assembleDisplayResult(dataEntities, needToDeleteData, otherData);
  }

  /**
   * 组装弹窗信息
   *
   * @param dataEntities
   * @param needToDeleteData
   * @param otherData
   */
  private void assembleDisplayResult(DynamicObject[] dataEntities,
                                     List<DynamicObject> needToDeleteData,
                                     List<DynamicObject> otherData) {
    // 判断是否存在删除失败的单据
    if (!CollectionUtils.isEmpty(otherData)) {
      // 组件title提示文字
      String title = String
              .format(ResManager.loadKDString("单据总条数：%1$s，删除成功条数：%2$s，删除失败总条数：%3$s。",
                      "OrgStaffDeleteOp_0", "hrmp-haos-opplugin"),
                      dataEntities.length,
                      needToDeleteData.size(),
                      otherData.size());
      // 删除失败的单据号
      String numbers = otherData.stream().map(dyn -> dyn.getString("number"))
              .collect(Collectors.joining(","));
      // 提示文字
      String message = String
              .format(ResManager.loadKDString("“%s”不为“待启用”，不可删除。",
                      "OrgStaffDeleteOp_1", "hrmp-haos-opplugin"), numbers);
      // 存入全局变量
      this.getOption().setVariableValue("message", message);
      // Example: 5 submitted records with 3 deletable give the counts 5, 3 and 2 in the title.
      // When nothing was rejected, none of these variables is set.
      this.getOption().setVariableValue("title", title);
      // Holds "true" only when exactly one record was submitted and that record was rejected.
      this.getOption().setVariableValue("showConfirm",
              String.valueOf(needToDeleteData.size() == 0 && otherData.size() == 1));
    }
  }

}
