/*
 * During import, rejects rows that fail a permission check. A row fails when its admin org, or its
 * newly set parent org, lies outside the current user's data permission, or when its business unit
 * is not among the units the user may use. validate exits at once unless the import tag option is
 * set. It then reads stored records for the row boids and builds two lists: business unit ids from
 * getDefaultOrg and permitted admin org boids from getPermOrgIds. getPermOrgIds also sets
 * hasAllOrgPerm, so it must run before the loop reads that flag.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.impo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织导入时，校验行政组织及其上级行政组织是否在用户权限范围内
 */
public class AdminOrgNoPermValidator extends AdminOrgAbstractBizRuleValidator {
    private static final Log LOG = LogFactory.getLog(AdminOrgNoPermValidator.class);
    protected String defaultMsg = ResManager.loadKDString("行政组织不在用户权限范围内，请修改。",
            "AdminOrgNoPermValidator_0", "hrmp-haos-opplugin");
    protected String defaultParentMsg = ResManager.loadKDString("上级行政组织不在用户权限范围内，请修改。",
            "AdminOrgNoPermValidator_1", "hrmp-haos-opplugin");
    /**
     * Stays false until getPermOrgIds finds that the user has all admin org permission.
     */
    protected boolean hasAllOrgPerm = false;

    @Override
    public void validate() {
        //导入数据源标记（当前校验时没有来自导入场景，则不进行校验）
        String importTag = this.getOption().getVariableValue("importtag_of_datasource", "");
        // Rows that do not come from an import have an empty tag, so nothing is checked.
        if (HRStringUtils.isEmpty(importTag)) {
            return;
        }

        ExtendedDataEntity[] entities = this.getDataEntities();
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(entities.length);
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject orgDy = extendedDataEntity.getDataEntity();
            long boId = orgDy.getLong("boid");
            orgIds.add(boId);
        }
        Map<Long, DynamicObject> orgDbMap = getOrgValidateContext().getOrgDbMap(orgIds);

        List<Long> buIds = this.getDefaultOrg();
        List<Long> permOrgIds = getPermOrgIds();

        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject orgDy = extendedDataEntity.getDataEntity();
            long boId = orgDy.getLong("boid");
            long buId = orgDy.getLong("org.id");
            DynamicObject dbOrgDy = orgDbMap.get(boId);
            //行政组织权限校验
            DynamicObject parentDy = orgDy.getDynamicObject("parentorg");
            if (parentDy != null) {
                // parentChange defaults to true for a row with no stored record, so a new org
                // always has its parent checked. An existing org is checked only when its stored
                // parent boid differs.
                boolean parentChange = true;
                long parentBoId = parentDy.getLong("boid");
                if (dbOrgDy != null) {
                    long dbParentOrgId = dbOrgDy.getLong("parentorg.boid");
                    parentChange = dbParentOrgId != parentBoId;
                }
                //上级不为空，并且对应的行政组织上级发生变动，则校验上级组织权限
                if (parentChange && (!this.hasAllOrgPerm && !permOrgIds.contains(parentBoId) && (parentBoId != 0)
                        || (permOrgIds.contains(parentBoId) && !buIds.contains(buId)))) {
                    this.addErrorMessage(extendedDataEntity, this.defaultParentMsg);
                }
            }
            // The same two clauses apply to the row's own boid. With all permission, permOrgIds is
            // empty, so neither clause can fire.
            if ((!this.hasAllOrgPerm && !permOrgIds.contains(boId) && (boId != 0))
                    || (permOrgIds.contains(boId) && !buIds.contains(buId))) {
                this.addErrorMessage(extendedDataEntity, this.defaultMsg);
            }
        }
    }


    /**
     * 获取有权限的组织Id
     *
     * @return 组织Id列表
     */
    protected List<Long> getDefaultOrg() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // With all HR org permission, the unit list is every enabled org structure row whose view
        // number is 21. Otherwise it is the permitted orgs that the check returns.
        if (permOrg.hasAllOrgPerm()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] orgStructures = helper.load("org.id", new QFilter[]{viewFilter, enableFilter});
            if (!ArrayUtils.isEmpty(orgStructures)) {
                Stream.of(orgStructures).forEach(dy -> orgIds.add(dy.getLong("org.id")));
            }
        } else {
            orgIds.addAll(permOrg.getHasPermOrgs());
        }
        return orgIds;
    }

    protected List<Long> getPermOrgIds() {
        List<Long> boIds = Lists.newArrayListWithExpectedSize(0);
        AuthorizedOrgResult permResult = getAuthorizedOrgResult();
        // With all permission the flag is set and the empty list is kept, so callers must read
        // hasAllOrgPerm rather than the list.
        if (!permResult.isHasAllOrgPerm()) {
            boIds = permResult.getHasPermOrgs();
        } else {
            this.hasAllOrgPerm = true;
        }

        LOG.info("AdminOrgParentNoPermValidator_getPermOrgIds hasAllOrgPerm={}, orgIds={}", this.hasAllOrgPerm, boIds);

        return boIds;
    }

    protected AuthorizedOrgResult getAuthorizedOrgResult() {
        // Queries the HR permission service for the current user's admin org permission on the
        // admin org entity, matched by boid. The result is cast without a check.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{
                RequestContext.get().getCurrUserId(),
                "homs",
                AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
                "47150e89000000ac", "boid",
                null
        });
    }
}
