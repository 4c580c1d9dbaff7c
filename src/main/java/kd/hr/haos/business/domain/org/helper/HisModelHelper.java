/*
 * Builds the parameters of the HR history model's calls.
 */
package kd.hr.haos.business.domain.org.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;

/**
 * 历史模型参数工具类
 */
public class HisModelHelper {

    /**
     * 一个实体的新版本参数
     *
     * @param entityNumber 历史模型实体
     * @param dataList     新版本数据
     */
    public static HisCreateVersionParam buildOneHisParam(String entityNumber, List<DynamicObject> dataList) {
        HisCreateVersionParam param = new HisCreateVersionParam();
        param.setEntityNumber(entityNumber);
        param.setDataList(dataList);
        return param;
    }
}
