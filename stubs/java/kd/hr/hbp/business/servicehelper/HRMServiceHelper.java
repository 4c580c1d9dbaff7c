/*
 * Part of the platform stand-in: calls a service of another HR application. The stand-in of service
 * I<Name> is the class kd.bos.stub.service.<Name>, whose static method of the called name takes the
 * arguments as one array.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> service = Class.forName("kd.bos.stub.service." + serviceName.substring(1));
            return service.getMethod(methodName, Object[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for " + appId + "/" + serviceName + "." + methodName, e);
        }
    }
}
