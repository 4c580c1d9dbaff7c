/*
 * Makes sure each saved virtual org row has a matching admin org record. Row org ids and parent
 * ids are first loaded in one batch. A row whose adminorg is null or virtual, and whose org id has
 * no stored record, gets a new admin org record filled from the row plus fixed defaults. Each new
 * record is saved through a local "save" operation with permission checks skipped, and the
 * returned id is written back to its row. All save errors are gathered and thrown together at the
 * end.
 */
package kd.hr.haos.opplugin.web.otherframework;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class VirtualOrgSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Only the inherited validators are registered.
        super.onAddValidators(args);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        DynamicObject[] orgEntities = event.getDataEntities();
        // Two ids per row are collected: the row's own org id and its parent's.
        List<Long> orgBoIds = Lists.newArrayListWithExpectedSize(orgEntities.length * 2);
        for (DynamicObject orgEntity : orgEntities) {
            orgBoIds.add(orgEntity.getLong("orgid"));
            orgBoIds.add(orgEntity.getLong("parentorg.id"));
        }
        // 批量根据组织id获取db组织
        OrgRepository orgRepository = OrgRepository.getInstance();
        // Ids without a stored record are simply absent from dbOrgMap.
        DynamicObject[] dbOrgDys = orgRepository.loadByIds(orgBoIds);
        Map<Long, DynamicObject> dbOrgMap = Maps.newHashMapWithExpectedSize(dbOrgDys.length);
        for (DynamicObject dbOrgDy : dbOrgDys) {
            dbOrgMap.put(dbOrgDy.getLong("id"), dbOrgDy);
        }

        // A separate option, so the flags set below apply only to the nested saves and not to this
        // operation's own option.
        OperateOption operateOption = OperateOption.create();
        List<DynamicObject> addOrgList = Lists.newArrayListWithExpectedSize(orgEntities.length);
        // 与addOrgList一一对应的来源分录
        List<DynamicObject> addOrgEntityList = Lists.newArrayListWithExpectedSize(orgEntities.length);
        HRBaseServiceHelper changeSceneHelper = new HRBaseServiceHelper("haos_changescene");
        HRBaseServiceHelper adminOrgTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        for (DynamicObject orgEntity : orgEntities) {
            long orgId = orgEntity.getLong("orgid");
            // 组织id未生成则生成
            if (orgId == 0) {
                // A freshly generated id has no stored record, so such a row always reaches the
                // creation branch if its adminorg is null or virtual.
                orgId = ORM.create().genLongId("haos_adminorgdetail");
            }
            // Written back in every case, so the row keeps the generated id even when no record is
            // created.
            orgEntity.set("orgid", orgId);
            // 是虚拟组织或者未补全(虚拟组织不显示部分字段可能暂时不会有值)，则判断虚拟组织在管控组织中是否存在，不存在需要补全新增
            DynamicObject org = orgEntity.getDynamicObject("adminorg");
            // Rows linked to a non-virtual admin org are left alone.
            if (org == null || org.getBoolean("isvirtualorg")) {
                DynamicObject addOrgDy = dbOrgMap.get(orgId);
                // Rows whose org id already has a stored record create nothing, so saving the same
                // rows again adds no duplicates.
                if (addOrgDy == null) {
                    addOrgDy = orgRepository.genEmptyDy();
                    // The copy comes first so that the id and defaults set after it are not
                    // overwritten by row values.
                    HRDynamicObjectUtils.copy(orgEntity, addOrgDy);
                    addOrgDy.set("id", orgId);
                    // 组织类型
                    addOrgDy.set("adminorgtype", adminOrgTypeHelper.loadOne(AdminOrgDetailConstants.ID_ORGTYPE_GROUP));
                    // 变更场景
                    addOrgDy.set("changescene", changeSceneHelper.loadOne(AdminOrgDetailConstants.ID_CHANGESCENE_ADD));
                    // 排序号取默认值为1
                    addOrgDy.set("index", 1);
                    // 上级组织
                    addOrgDy.set("parentorg", dbOrgMap.get(orgEntity.getLong("parentorg.id")));
                    // 组织归属
                    addOrgDy.set("otclassify", AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID);
                    addOrgDy.set("otclassify_id", AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID);
                    // 状态设置为暂存
                    addOrgDy.set("status", "A");
                    // 生效日期
                    addOrgDy.set("bsed", HRDateTimeUtils.getNowDate());
                    // 失效日期
                    addOrgDy.set("bsled", OrgDateTimeUtil.BSLED);
                    // 启用禁用
                    addOrgDy.set("enable", "1");
                    // 是虚拟组织
                    addOrgDy.set("isvirtualorg", Boolean.TRUE);

                    addOrgList.add(addOrgDy);
                    // Kept at the same index as addOrgList so the returned id can be matched back
                    // to its source row.
                    addOrgEntityList.add(orgEntity);
                }
            }
        }
        // 如果还有虚拟组织需要添加，那么调用后台添加操作
        if (!addOrgList.isEmpty()) {
            // 设置OP_ADD_ORG_TEMP_TAG标识
            operateOption.setVariableValue("OP_ADD_ORG_TEMP_TAG", "true");
            // Passes this operation's structure project id on to the nested save.
            operateOption.setVariableValue("OP_STRUCT_PROJECT_ID_KEY", this.operateOption.getVariableValue("OP_STRUCT_PROJECT_ID_KEY"));

            // 跳过权限校验
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());

            // 跳过组织名称特殊字符校验
            operateOption.setVariableValue("OP_SKIP_ADMIN_NAME_SPECIAL_SYMBOL_CHECK", "true");
            StringBuilder errorMsg = new StringBuilder();
            for (int index = 0; index < addOrgList.size(); index++) {
                DynamicObject addOrg = addOrgList.get(index);
                // Each record is saved in its own call, so one failure does not stop the remaining
                // records; messages from failures are appended in order.
                OperationResult saveResult = new OperationServiceImpl().localInvokeOperation("save",
                        new DynamicObject[]{addOrg}, operateOption);
                if (!saveResult.isSuccess()) {
                    List<IOperateInfo> errorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
                    for (IOperateInfo operateInfo : errorOrValidateInfo) {
                        errorMsg.append(operateInfo.getMessage());
                    }
                } else {
                    // 保存成功，写回组织id
                    DynamicObject orgEntity = addOrgEntityList.get(index);
                    // One object per call, so the first success id belongs to addOrg.
                    orgEntity.set("orgid", saveResult.getSuccessPkIds().get(0));
                }
            }
            if (errorMsg.length() > 0){
                // Thrown only after every record has been tried, so records that saved before it
                // keep their written-back ids on the rows.
                throw new KDBizException(errorMsg.toString());
            }
        }
    }
}
