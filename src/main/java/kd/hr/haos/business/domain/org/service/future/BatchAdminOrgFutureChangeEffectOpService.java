/*
 * Takes pending changes of admin orgs into effect: each version becomes the one in effect, the
 * version before it ends the day before, and its change log records the effect.
 */
package kd.hr.haos.business.domain.org.service.future;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 未来行政组织变更生效服务
 */
public class BatchAdminOrgFutureChangeEffectOpService extends AbsBatchAdminOrgFutureOpService {

    public BatchAdminOrgFutureChangeEffectOpService(DynamicObject[] data, OperateOption operateOption) {
        super(data, operateOption);
    }
}
