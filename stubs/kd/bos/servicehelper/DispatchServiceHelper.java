/*
 * Plain stand-in for a remote service of another application: it only prints the call (cloud,
 * app, service, method, arguments) and returns null.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        System.out.println("invokeBizService " + cloudId + " " + appId + " " + serviceName + " " + methodName
                + " " + Arrays.toString(params));
        return null;
    }
}
