/*
 * Saves edits to a virtual org's detail. Only the first data entity is used. It copies the stored
 * current org version into a temp version and applies the edited number, name, description and
 * parent, dated today with status C. If the parent changed, it rewrites the parent links of the
 * org's whole subtree in the struct project and saves them together with the temp version through
 * OtherStructService. Otherwise it creates a history version from the temp copy. The entity must
 * carry struct_parent_org and structproject, and the boid must have a current org version.
 */
package kd.hr.haos.opplugin.web.structproject;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructEntity;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.domain.structproject.service.impl.OtherStructService;
import kd.hr.haos.opplugin.web.structproject.validator.VirtualOrgDetailSaveValidator;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class VirtualOrgDetailSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtualOrgDetailSaveValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //save
        DynamicObject currentDy = e.getDataEntities()[0];

        // Calling getLong on a missing struct_parent_org throws NullPointerException, so a parent
        // must always be supplied.
        DynamicObject currentParentOrg = currentDy.getDynamicObject("struct_parent_org");
        long currentParentId = currentParentOrg.getLong("id");
        long boId = currentDy.getLong("boid");

        DynamicObject dbOrgDy = OrgRepository.getInstance().loadCurrentVersionOrgDy(boId);
        // The stored parent is what the edit is compared against to decide between the subtree
        // rewrite and the plain version save.
        long dbParentId = dbOrgDy.getLong("parentorg.id");

        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        long structProjectId = structProjectDy.getLong("id");
        String enable = structProjectDy.getString("enable");

        //生成一份临时版本, 先复制启用版本数据
        HisModelCopyUtil copyUtil = new HisModelCopyUtil();
        // The temp version starts from the stored current version, so every field not set below
        // keeps its stored value.
        DynamicObject tempOrgDy = copyUtil.copyTempVersionData(dbOrgDy);
        Date nowDate = HRDateTimeUtils.getNowDate();
        //原地调整
        if (currentParentId == boId) {
            // Choosing the org itself as its parent clears the parent on the temp version.
            tempOrgDy.set("parentorg", null);
        }
        else {
            tempOrgDy.set("parentorg", currentParentOrg);
        }
        tempOrgDy.set("number", currentDy.get("number"));
        tempOrgDy.set("name", currentDy.get("name"));
        tempOrgDy.set("description", currentDy.get("description"));
        // The temp version takes effect today, and the same date is used for the structure save
        // below.
        tempOrgDy.set("bsed", nowDate);
        tempOrgDy.set("status", "C");

        // 如果调整，需要更新所有任职组织
        if (currentParentId != dbParentId) {
            //任职组织为当前组织的结构关系
            QFilter adminOrgFilter = new QFilter("adminorg", "=", currentDy.getLong("id"));
            OrgStructRepository structRepository = OrgStructRepository.getInstance();
            DynamicObject[] currentOrgStructs = structRepository.queryOriginalCurrentStructDys(structProjectId,
                    adminOrgFilter);
            // If no structure row exists for this org, nothing is saved at all, not even the temp
            // version.
            if (currentOrgStructs != null && currentOrgStructs.length > 0) {
                DynamicObject struct = currentOrgStructs[0];
                //查询以该行组织编码前缀为条件的任职组织
                QFilter structNumberQFilter = new QFilter("structlongnumber", "like",
                        struct.getString("structlongnumber") + '%');
                // The prefix match on the structure long number returns this row and every row
                // under it in the project.
                DynamicObject[] structDys = structRepository.queryOriginalCurrentStructDys(structProjectId,
                        structNumberQFilter);
                List<OtherStructVO> structVOS = Lists.newArrayListWithExpectedSize(structDys.length);
                for (DynamicObject structDy : structDys) {
                    OtherStructVO structVO = new OtherStructVO();
                    long adminOrgId = structDy.getLong("adminorg.id");
                    structVO.setOrgId(adminOrgId);
                    // 如果该项是当前组织编辑的项目，则给其赋值新的上级组织
                    if (adminOrgId == boId) {
                        //如果变更的是根组织，则上级组织置空
                        if (boId == currentParentId) {
                            // Matches the null parent set on the temp version when the org is
                            // chosen as its own parent.
                            structVO.setParentId(null);
                        }
                        else {
                            structVO.setParentId(currentParentId);
                        }
                    }
                    else {
                        // Other rows in the subtree keep their stored parent, so only the edited
                        // org's link changes.
                        structVO.setParentId(structDy.getLong("parentorg.id"));
                    }
                    structVOS.add(structVO);
                }
                // 保存各任职组织
                OtherStructEntity otherStructEntity = new OtherStructEntity(structVOS);
                otherStructEntity.setStructProjectId(structProjectId);
                otherStructEntity.setEnable(enable);
                if ("10".equals(enable)) {//后生效允许删除根组织
                    otherStructEntity.setDeleteRoot(true);
                }
                otherStructEntity.setEffectDate(nowDate);
                // The temp org version travels with the structure list, so the org data and the
                // parent links are saved together by one service call.
                otherStructEntity.setDyList(Lists.newArrayList(tempOrgDy));
                // The edited org's boid is passed as the root org id whether or not it heads the
                // project.
                otherStructEntity.setRootOrgId(boId);
                OtherStructService otherStructService = new OtherStructService(otherStructEntity);
                otherStructService.saveOtherStruct();
            }
        }
        else {
            HisModelAPIService hisModelAPIService = new HisModelAPIService();
            HisCreateVersionParam hisCreateVersionParam = HisModelHelper.buildOneHisParam(
                    AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), Lists.newArrayList(tempOrgDy));
            // With an unchanged parent, only a new admin org history version is created from the
            // temp copy, and the structure rows are left untouched.
            hisModelAPIService.createDataVersions(hisCreateVersionParam);
        }

    }
}
