/*
 * Saves an organisation's place in a struct project inside the operation transaction, rewriting
 * parent links in the project's org structure. For each entity it reads the struct project id from
 * the operate option and loads that project. It then looks for the org's current structure row.
 * Depending on whether the row exists and how the parent changed, it builds a list of parent
 * links, or creates a virtual org first. It hands the list to OtherStructService, and records the
 * org as the project root when it has no parent. The option OP_STRUCT_PROJECT_ID_KEY must hold a
 * numeric project id before the operation runs.
 */
package kd.hr.haos.opplugin.web.structproject;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructEntity;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.domain.structproject.service.impl.OtherStructService;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;
import kd.hr.haos.business.util.OperationResultHelper;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectOrgImportValidator;
import kd.hr.haos.opplugin.web.structproject.validator.StructOrgSaveValidator;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class StructOrgDetailSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The option variable is set before the validator is added, so it is already present when
        // StructOrgSaveValidator runs.
        getOption().setVariableValue("OP_SKIP_ADMIN_NAME_SPECIAL_SYMBOL_CHECK", "true");
        args.addValidator(new StructOrgSaveValidator());
        if ("true".equals(getOption().getVariableValue("importtag_of_datasource", ""))) {
            args.addValidator(new OtherStructProjectOrgImportValidator(StructProjectRepository.getInstance().queryByPk(
                "id,name,rootorg,isincludevirtualorg,org,creator,enable",
                Long.parseLong(getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY")))));
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //save
        DynamicObject[] entities = e.getDataEntities();
        // 数据源导入标识
        boolean isImport = "true".equals(this.operateOption.getVariableValue("importtag_of_datasource", ""));
        // Each entity is handled in turn with its own OtherStructEntity. The root branch below
        // ends the current iteration only.
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("id");
            DynamicObject currentParentOrg = entity.getDynamicObject("struct_org_parent_org");
            // The parent id stays null when no parent org is chosen. The null case later marks the
            // structure row for deletion, or makes the org the project root.
            Long currentParentId = null;
            if (currentParentOrg != null) {
                currentParentId = currentParentOrg.getLong("id");
            }
            long boId = entity.getLong("boid");

            // Long.parseLong throws NumberFormatException if the option value is missing or not
            // numeric. The same project id is used for every entity.
            long structProjectId = Long.parseLong(this.operateOption.getVariableValue(
                    "OP_STRUCT_PROJECT_ID_KEY"));
            //结构基本信息
            DynamicObject structProjectDy = StructProjectRepository.getInstance()
                    .queryByPk("id,rootorg,rootorg.id,roottype,enable,effdt", structProjectId);
            String enable = structProjectDy.getString("enable");
            // rootOrgId is compared with the boid below to detect edits to the project's current
            // root.
            long rootOrgId = structProjectDy.getLong("rootorg.id");
            //任职组织为当前组织的结构关系
            QFilter adminOrgFilter = new QFilter("adminorg", "=", boId);
            OrgStructRepository structRepository = OrgStructRepository.getInstance();
            // Current structure rows of this project whose adminorg is the edited org's boid. An
            // empty result means the org has no place in the project yet.
            DynamicObject[] currentOrgStructs = structRepository.queryOriginalCurrentStructDys(structProjectId,
                    adminOrgFilter);
            OtherStructEntity otherStructEntity = new OtherStructEntity();

            DynamicObject dbOrgDy = OrgRepository.getInstance().loadCurrentVersionOrgDy(boId);
            // Set only when an existing row loses its parent. This both keeps the org from
            // becoming root and leaves the struct list unset.
            boolean deleteStruct = false;
            //不存在关系时，说明是新增的组织版本，默认新增至临时架构方案。
            if (currentOrgStructs != null && currentOrgStructs.length > 0) {
                DynamicObject struct = currentOrgStructs[0];
                // currentParentId is a Long and dbParentId a long, so the comparison below unboxes
                // and compares by value.
                long dbParentId = struct.getLong("parentorg.id");
                //该行组织上级组织级不为空
                if (currentParentId != null) {
                    //该行组织上级组织与关系中的上级组织不相等
                    if (currentParentId != dbParentId) {
                        //查询以该行组织编码前缀为条件的任职组织
                        QFilter structNumberQFilter = new QFilter("structlongnumber", "like",
                                struct.getString("structlongnumber") + '%');
                        // The prefix match returns the edited row and every row under it. For
                        // example, a long number 001 also matches 001002 and 001002003, so the
                        // whole subtree is rewritten in one save.
                        DynamicObject[] structDys = structRepository.queryOriginalCurrentStructDys(structProjectId,
                                structNumberQFilter);
                        List<OtherStructVO> structVOS = Lists.newArrayListWithExpectedSize(structDys.length);
                        for (DynamicObject structDy : structDys) {
                            OtherStructVO structVO = new OtherStructVO();
                            long adminOrgId = structDy.getLong("adminorg.id");
                            structVO.setOrgId(adminOrgId);
                            // 如果该项是当前组织编辑的项目，则给其赋值新的上级组织
                            if (adminOrgId == boId) {
                                // Only the row whose adminorg equals the boid gets the new parent.
                                // Descendants keep their stored parent, so the subtree moves as a
                                // unit.
                                structVO.setParentId(currentParentId);
                            }
                            else {
                                structVO.setParentId(structDy.getLong("parentorg.id"));
                            }
                            structVOS.add(structVO);
                        }
                        otherStructEntity.setOtherStructList(structVOS);
                    }
                    else if (rootOrgId == boId) {
                        //结构顶层组织不允许修改上级组织
                        //是否为新增组织，是否传递组织boid
                        if (dbOrgDy != null && dbOrgDy.getBoolean("isvirtualorg")) {
                            // 特殊版本, 需复制过去
                            HisModelCopyUtil copyUtil = new HisModelCopyUtil();
                            // For a virtual org, the entity is copied to a temp version and a
                            // history version is created from it. The structure itself is not
                            // changed because the root's parent stays as is.
                            entity = copyUtil.copyTempVersionData(entity);
                            HisModelAPIService hisModelAPIService = new HisModelAPIService();
                            HisCreateVersionParam hisCreateVersionParam = HisModelHelper.buildOneHisParam(
                                    entity.getDataEntityType().getName(), Lists.newArrayList(entity));
                            hisModelAPIService.createDataVersions(hisCreateVersionParam);
                        }
                        // Goes on with the next entity, so no struct save or root update runs for
                        // this one.
                        continue;
                    }
                }
                else {
                    //如果该行组织上级组织为空。删除该组织的任职组织详情。
                    deleteStruct = true;
                }
            }
            else {
                //设置新增的组织的任职组织关系.
                List<OtherStructVO> structVOS = Lists.newArrayListWithExpectedSize(1);
                // With no structure row, the chosen struct parent is also written to the entity's
                // own parentorg field.
                entity.set("parentorg", currentParentOrg);
                OtherStructVO structVO = new OtherStructVO();
                // A boid of 0 means no org exists for this row yet, so a virtual org is saved
                // first from the entity's data.
                if (boId == 0) {
                    //虚拟组织先生成,再保存组织
                    HRBaseServiceHelper virtualHelper = new HRBaseServiceHelper("haos_virtualorg");
                    DynamicObject virtualDy = virtualHelper.generateEmptyDynamicObject();
                    // The virtual org takes every matching field from the entity. orgid is then
                    // set to the entity id, which also becomes the boid used below.
                    HRDynamicObjectUtils.copy(entity, virtualDy);
                    //设置虚拟组织职务岗位boid为orgid
                    virtualDy.set("orgid", orgId);
                    otherStructEntity.setDyList(Lists.newArrayList(entity));
                    OperationServiceImpl opImpl = new OperationServiceImpl();
                    // Starts from this operation's options, then turns on the rights and
                    // data-permission skip variables for the nested save.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.mergeValue(this.operateOption);
                    operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                    operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                    operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
                    // The nested btnsave runs locally inside the current transaction.
                    OperationResult saveResult = opImpl.localInvokeOperation("btnsave", new DynamicObject[]{virtualDy},
                            operateOption);
                    // On failure the overall message and every error or validation message are
                    // joined with line separators. For example, a message X with two infos A and B
                    // gives "X", "A", "B" on three lines. The KDBizException thrown then aborts
                    // this operation.
                    if (!saveResult.isSuccess()) {
                        // 保存失败 返回报错
                        throw OperationResultHelper.toException(saveResult);
                    }
                    //更新boid
                    boId = orgId;
                }
                // boid is the entity id here if a virtual org was just created, so the new link
                // points at that org.
                structVO.setOrgId(boId);
                structVO.setParentId(currentParentId);
                structVOS.add(structVO);
                otherStructEntity.setOtherStructList(structVOS);
            }
            otherStructEntity.setStructProjectId(structProjectId);
            otherStructEntity.setEnable(enable);
            // With this enable value the effect date is the entity's bsed. In every other case it
            // is the struct project's effdt.
            if ("10".equals(enable)) {//后生效允许删除根组织
                otherStructEntity.setDeleteRoot(true);
                otherStructEntity.setEffectDate(entity.getDate("bsed"));
            }
            else {
                otherStructEntity.setEffectDate(structProjectDy.getDate("effdt"));
            }
            otherStructEntity.setImport(isImport);
            // The root org id passed to the service is always the edited org's boid, whether or
            // not it is actually the project root.
            otherStructEntity.setRootOrgId(boId);
            OtherStructService otherStructService = new OtherStructService(otherStructEntity);
            // The struct list may be unset here, either when the parent is unchanged on a non-root
            // org or when deleteStruct is true.
            otherStructService.saveOtherStruct();
            // 更新任职组织方案的根组织信息
            if (currentParentId == null && !deleteStruct) {
                // Reached only when there was no structure row and no parent was chosen, so the
                // org becomes the project's root.
                structProjectDy.set("rootorg", boId);
                // 更新根组织类型
                if (dbOrgDy != null) {
                    // dbOrgDy was loaded with the boid before any virtual-org reassignment.
                    // Virtual orgs give root type 2 and ordinary orgs give 1.
                    if (dbOrgDy.getBoolean("isvirtualorg")) {
                        structProjectDy.set("roottype", "2");
                    }
                    else {
                        structProjectDy.set("roottype", "1");
                    }
                }
                else {
                    // When no current org version was found, the root type is 2, the same as for a
                    // virtual org.
                    structProjectDy.set("roottype", "2");
                }
                StructProjectRepository.getInstance().saveOne(structProjectDy);
            }
        }
    }
}
