/*
 * Stand-in for the platform's service dispatcher: a service "IXxxService" of app "app" is the
 * class kd.hr.app.mservice.XxxService of this process, called by reflection.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Method method = findMethod(appId, serviceName, methodName, params.length);
        try {
            return method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The method a call reaches, found by its name and number of parameters. */
    public static Method findMethod(String appId, String serviceName, String methodName, int paramCount) {
        try {
            Class<?> service = Class.forName("kd.hr." + appId + ".mservice." + serviceName.substring(1));
            return Arrays.stream(service.getMethods())
                    .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == paramCount)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no method " + serviceName + "." + methodName));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service " + appId + "." + serviceName, e);
        }
    }
}
