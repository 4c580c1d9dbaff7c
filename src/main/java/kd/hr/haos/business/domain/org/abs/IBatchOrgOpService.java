/*
 * The service that an admin-org operation hands its rows to, in place of the platform's own save.
 */
package kd.hr.haos.business.domain.org.abs;

/**
 * 行政组织批量操作服务
 */
public interface IBatchOrgOpService {

    /**
     * 执行操作
     */
    void execute();
}
