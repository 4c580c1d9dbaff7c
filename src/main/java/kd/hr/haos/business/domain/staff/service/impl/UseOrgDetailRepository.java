/*
 * Reads the use-org details of staff records (haos_useorgdetail) in force: effective (datastatus
 * "1") or waiting for their record to be enabled ("-3").
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 使用组织明细仓储
 */
public class UseOrgDetailRepository {

    private static final UseOrgDetailRepository INSTANCE = new UseOrgDetailRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_useorgdetail");

    private UseOrgDetailRepository() {
    }

    public static UseOrgDetailRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 编制信息的使用组织明细
     *
     * @param staffIds 编制信息主键
     */
    public DynamicObject[] queryUseOrgDynArrByIdList(List<Long> staffIds) {
        return serviceHelper.queryOriginalArray("id,staff,useorg,useorg.boid", new QFilter[]{
            new QFilter("staff", "in", staffIds), new QFilter("datastatus", "in", Arrays.asList("-3", "1"))});
    }
}
