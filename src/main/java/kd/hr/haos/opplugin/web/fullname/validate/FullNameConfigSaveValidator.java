/*
 * Fails a full-name configuration save while the distributed lock keyed by the batch's first
 * configuration id cannot be acquired.
 */
package kd.hr.haos.opplugin.web.fullname.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FullNameConfigSaveValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("行政组织全称数据还未生成完毕，请稍后再试。", "FullNameConfigSaveValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();// 以首条数据的id作为锁标识
        // With a null or empty batch the id stays 0, so the lock key ends in 0.
        long configId = 0;
        if(dataEntities != null && dataEntities.length > 0){
            configId = dataEntities[0].getDataEntity().getLong("id");
        }
        try (final DLock lock = DLock.create("orgfullname_config_save_lock_" + configId)) {
            // When tryLock fails, every entity in the batch gets the same message, not only the
            // first one whose id formed the key.
            if (!lock.tryLock() && dataEntities != null) {
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }
}
