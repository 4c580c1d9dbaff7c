/*
 * Takes pending new admin orgs into effect: the first version of each record becomes the one in
 * effect and its change log records the effect.
 */
package kd.hr.haos.business.domain.org.service.future;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 未来行政组织新增生效服务
 */
public class BatchAdminOrgFutureAddEffectOpService extends AbsBatchAdminOrgFutureOpService {

    public BatchAdminOrgFutureAddEffectOpService(DynamicObject[] data, OperateOption operateOption) {
        super(data, operateOption);
    }
}
