/*
 * Loads the rows of a base data entity that are in use (not disabled), by id.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础资料工具类
 */
public class BaseDataUtils {

    /**
     * 获取基础资料未禁用的全部数据
     *
     * @param entity 基础资料实体编码
     * @return key:id, value:基础资料
     */
    public static Map<Long, DynamicObject> getBaseDataMap(String entity) {
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query("id,enable", new QFilter[0]);
        return Arrays.stream(rows).filter(row -> !"0".equals(row.getString("enable")))
            .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
    }
}
