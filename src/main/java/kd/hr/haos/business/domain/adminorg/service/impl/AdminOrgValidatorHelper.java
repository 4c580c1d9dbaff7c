/*
 * Helpers shared by the admin-org validators.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;

/**
 * 行政组织校验工具类
 */
public class AdminOrgValidatorHelper {

    /**
     * 排除已被之前的校验器判定有误的数据
     */
    public static List<ExtendedDataEntity> getExtendedDataEntityExcludeFalse(ValidateContext context,
                                                                            ExtendedDataEntity[] dataEntities) {
        // These are the indexes of rows that earlier validators in the same context have already
        // marked in error.
        Set<Integer> errorIndexes = context.getValidateResults().getErrorDataIndexs();
        // The rows keep their original order. A row is dropped only when its own data-entity index
        // is in the error set.
        return Arrays.stream(dataEntities).filter(row -> !errorIndexes.contains(row.getDataEntityIndex()))
            .collect(Collectors.toList());
    }
}
