/*
 * Stores and deletes staff records with their details.
 */
package kd.hr.haos.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制信息应用服务
 */
public interface IStaffInfoApplication {

    void saveStaffInfo(DynamicObject[] staffs);

    void deleteStaffInfo(DynamicObject[] staffs);
}
