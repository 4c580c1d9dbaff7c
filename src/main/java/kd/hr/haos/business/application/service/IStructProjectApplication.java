/*
 * The structure project application service.
 */
package kd.hr.haos.business.application.service;

import java.util.Date;
import java.util.Map;

/**
 * 架构方案应用服务
 */
public interface IStructProjectApplication {

    /**
     * 架构方案在某日的根组织
     *
     * @return "id":根组织boid；无根组织时为空
     */
    Map<String, Object> queryRootByStructId(long structProjectId, Date date);
}
