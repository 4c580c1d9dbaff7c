/*
 * Lets a retry go ahead only for admin org versions whose change log entry has entrydatastatus
 * "2". validate looks up the change logs for all version ids in the batch in one call. It then
 * flags each entity whose log is missing or holds any other status.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.retry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 重试校验器
 */
public class AdminOrgFutureRetryValidator extends AbstractValidator {
    private final String msg = ResManager.loadKDString("只能对生效失败的数据进行重试。",
        "AdminOrgFutureRetryValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // 仅对变更履历分录数据状态为生效失败的数据进行重试
        // 查找当前变更履历的数据状态
        List<Long> ids = Arrays.stream(this.getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The map is keyed by version id, so the lookup below uses the entity's id, not its boid.
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);
        // 分录数据状态
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            long id = adminorg.getLong("id");
            DynamicObject changeLog = changeLogMapByVids.get(id);
            // A version with no change log is rejected, not skipped, so a retry needs an existing
            // log entry.
            if (changeLog == null ||
                !HRStringUtils.equals("2", changeLog.getString("entrydatastatus"))) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }

}
