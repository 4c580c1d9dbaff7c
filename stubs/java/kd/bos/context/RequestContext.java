/*
 * Part of the platform stand-in: the session of the current request.
 */
package kd.bos.context;

import kd.bos.stub.Settings;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Settings.userId;
    }
}
