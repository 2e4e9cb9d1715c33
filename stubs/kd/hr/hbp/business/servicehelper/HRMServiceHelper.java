/*
 * Stand-in for the HR base platform's remote service helper: calls go through the dispatcher.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("hrmp", appId, serviceName, methodName, params);
    }

    public static Object invokeODCService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("odc", appId, serviceName, methodName, params);
    }
}
