/*
 * Reads the staffing dimensions (haos_dynamicdimension).
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制维度仓储
 */
public class StaffDimensionRepository {

    /**
     * Created once when the class loads; the private constructor leaves getInstance as the only
     * way in, so every caller shares this instance and its helper.
     */
    private static final StaffDimensionRepository INSTANCE = new StaffDimensionRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_dynamicdimension");

    private StaffDimensionRepository() {
    }

    public static StaffDimensionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 加载全部维度
     */
    public DynamicObject[] loadAllDynamicObjectArray() {
        // An empty filter array sets no condition, so every stored dimension is loaded, whatever
        // its state.
        return serviceHelper.loadDynamicObjectArray(new QFilter[0]);
    }

    /**
     * 全部维度
     */
    public DynamicObject[] listAllDimension() {
        // Gives the same result as loadAllDynamicObjectArray; StaffExtEntryHelper calls it and
        // keeps only the dimensions whose staffdimension is a flexible key.
        return loadAllDynamicObjectArray();
    }
}
