/*
 * Part of the platform stand-in: the employee service of the personnel application. Syncing
 * employees to system users gives each employee that has no user a new bos_user row (number and
 * name from the employee) and links it; the answer maps each employee id to its user id.
 */
package kd.bos.stub.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class HRPIEmployeeService {

    private HRPIEmployeeService() {
    }

    public static Object syncEmployeeToSysUser(Object[] args) {
        Map<Long, Long> users = new LinkedHashMap<>();
        for (Object id : (Collection<?>) args[0]) {
            DynamicObject employee = Store.find("hrpi_employee", DynamicObject.toLong(id));
            if (employee == null) {
                continue;
            }
            if (employee.getLong("user.id") == 0) {
                DynamicObject user = Store.newRow("bos_user");
                user.set("number", employee.getString("empnumber"));
                user.set("name", employee.getString("name"));
                Store.put(user);
                employee.set("user", user.getLong("id"));
                Store.put(employee);
            }
            users.put(employee.getLong("id"), employee.getLong("user.id"));
        }
        return users;
    }
}
