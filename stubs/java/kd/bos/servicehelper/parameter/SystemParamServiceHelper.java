/*
 * Part of the platform stand-in: an application's system parameters, from the run file's "params"
 * (a value for all orgs, or an object of values by org id).
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Settings;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, Long orgId, String key) {
        Object value = Settings.params.get(key);
        if (value instanceof JSONObject) {
            return ((JSONObject) value).get(String.valueOf(orgId));
        }
        return value;
    }
}
