/*
 * Checks one matrix-structure change entry against the structure it belongs to and the
 * organization changes passed in at construction. The entry's effective date bsed must not be
 * earlier than the structure's effdt. When the structure's enable value is "10", the method only
 * requires that the change list is non-empty and stops. Otherwise, for every organization in the
 * list whose change type is not ADD, the stored records of that organization in this structure are
 * loaded, and bsed must not be earlier than the first record's startdate.
 */
package kd.hr.haos.opplugin.web.validate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class OtherStructValidator extends AbstractValidator {
    private final List<OtherStructVO> otherStructList;

    public OtherStructValidator(List<OtherStructVO> otherStructList) {
        // The list is stored by reference, not copied, and is read later by validate.
        this.otherStructList = otherStructList;
    }

    @Override
    public void validate() {
        // Only the first data entity is examined; any further entities get no check.
        ExtendedDataEntity entity = this.getDataEntities()[0];
        DynamicObject dataEntity = entity.getDataEntity();
        // 矩阵架构对象
        DynamicObject structProjectDy = dataEntity.getDynamicObject("structproject");
        Date effectDate = dataEntity.getDate("bsed");
        String enable = structProjectDy.getString("enable");
        Date structProjectEffDate = structProjectDy.getDate("effdt");

        // 分录行表生效日期 不能早于 矩阵架构生效日期
        if (effectDate.compareTo(structProjectEffDate) < 0) {
            // 生效日期应晚于或等于矩阵架构的生效日期“%s”。
            String effDateMsg = ResManager.loadKDString("生效日期应晚于或等于矩阵架构的生效日期“%s”。", "OtherStructValidator_3", "hrmp-haos-opplugin", new Object[]{HRDateTimeUtils.formatDate(structProjectEffDate)});
            // The error is recorded and validation continues, so one entity can collect several
            // date errors.
            this.addFatalErrorMessage(entity, effDateMsg);
        }

        // 只有矩阵架构禁用时 可以为空组织架构
        if ("10".equals(enable)) {
            // 架构不能为空，请至少设置一个组织。
            if (CollectionUtils.isEmpty(this.otherStructList)) {
                String errorMsg = ResManager.loadKDString("架构不能为空，请至少设置一个组织。", "OtherStructValidator_2", "hrmp-haos-opplugin", new Object[0]);
                this.addFatalErrorMessage(entity, errorMsg);
                return;
            }
            // With enable "10" the per-organization start date checks are skipped whether or not
            // the list is empty.
            return;
        }
        // 获取所有非新增的组织及其在该架构中的记录
        Set<Long> orgSet = this.otherStructList.stream().filter(otherStructVO -> !ChangeTransactionConstants.ADD.equals(otherStructVO.getChangeTypeId())).map(OtherStructVO::getOrgId).collect(Collectors.toSet());
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject("adminorg.id,adminorg.name,startdate", orgSet, structProjectDy.getLong("id"));
        Map<Long, List<DynamicObject>> adminOrgStructMap = col.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));

        adminOrgStructMap.forEach((adminOrgId, structList) -> {
            if(CollectionUtils.isEmpty(structList)) {
                return;
            }
            // Only the first record for each organization is compared, in the order the repository
            // returns them.
            DynamicObject structDy = structList.get(0);
            // 生效日期不能早于该组织在该架构中的开始日期
            if (effectDate.compareTo(structDy.getDate("startdate")) < 0) {
                // 生效日期应晚于或等于该组织首次加入该架构的日期“%s”。
                String errorMsg = ResManager.loadKDString("生效日期应晚于或等于该组织首次加入该架构的日期“%s”。", "OtherStructValidator_0", "hrmp-haos-opplugin", new Object[]{HRDateTimeUtils.formatDate(structDy.getDate("startdate"))});
                this.addFatalErrorMessage(entity, errorMsg);
            }
        });

    }
}
