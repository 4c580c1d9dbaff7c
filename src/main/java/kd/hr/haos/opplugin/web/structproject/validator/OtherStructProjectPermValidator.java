/*
 * Checks whether the current user may operate on the structure project referenced by the first
 * data entity, and blocks the operation with a fatal error when not. validate reloads the
 * project's org, creator and enable values, then passes at once only if the user holds HR org
 * permission for the project's org, the creator-permission parameter allows it for that org, and
 * the user is the creator. Otherwise it asks the hrcs struct-project permission service, and
 * passes on all-struct access or when the project id is in the authorized list. addErrorMessage
 * picks the message text from the enable value.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * 其他操作：权限校验，其他的操作都是根据单据主键来处理的，判断是否有该权限调用此校验器即可
 */
public class OtherStructProjectPermValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(OtherStructProjectPermValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject data = dataEntities[0].getDataEntity();
        // 架构方案主键
        long structId = data.getLong("id");
        // 查询架构方案
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structure");
        // The record is reloaded by id so that org, creator and enable come from the database
        // rather than from the submitted entity.
        DynamicObject structure = helper.queryOne("org, creator, id, enable", new QFilter("id", "=", structId));
        String enable = structure.getString("enable");

        long bu = structure.getLong("org.id");
        long createorId = structure.getLong("creator.id");
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg(true);
        List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();
        // 管理域范围校验
        if (!(hrPermOrg.hasAllOrgPerm() || hasPermOrgs.contains(bu)) || !SystemParamHelper.getCreatorHasPermission(bu)
                || currUserId != createorId) {
            // Reached when any one of the three conditions fails; e.g. a user with org permission
            // who is not the creator still goes through the service check below.
            AuthorizedStructResult permResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSBizDataPermissionService", "getUserStructProjectsF7",
                    new Object[] {currUserId, "217WYC/L9U7E", "haos_structure", "47150e89000000ac", "rootorg", null});
            // A null service result is treated as no permission.
            if (permResult == null) {
                addErrorMessage(enable);
                return;
            }

            boolean hasAllPerm = permResult.isHasAllStruct();
            // 拥有全部架构权限
            if (hasAllPerm) {
                return;
            }

            // 有权限的架构方案ID列表，根据这个列表判断
            List<Long> authorizedStructs = permResult.getAuthorizedStructs();
            // An empty or null authorized list counts as no permission, even before the id lookup.
            if (CollectionUtils.isEmpty(authorizedStructs) || !authorizedStructs.contains(structId)) {
                addErrorMessage(enable);
            }

        }
    }

    private void addErrorMessage(String enable) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An enable value of "10" yields the not-enabled message, which tells the user to enable
        // the structure first; any other value yields the missing-permission message naming the
        // project number.
        if (enable.equals("10")) {
            addFatalErrorMessage(dataEntities[0],
                String.format(Locale.ROOT, ResManager.loadKDString("架构未启用。请先启用架构并分配该架构的权限再进行维护。",
                    "OtherStructProjectPermValidator_1", "hrmp-haos-opplugin", new Object[0]),
                    dataEntities[0].getDataEntity().getString("number")));
        } else {
            addFatalErrorMessage(dataEntities[0],
                String.format(Locale.ROOT,
                    ResManager.loadKDString("您没有架构方案“ %s ”架构维护权限，请联系权限管理员分配后再进行操作。",
                        "OtherStructProjectPermValidator_0", "hrmp-haos-opplugin", new Object[0]),
                    dataEntities[0].getDataEntity().getString("number")));
        }
    }
}
