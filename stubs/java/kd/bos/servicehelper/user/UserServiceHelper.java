/*
 * Part of the platform stand-in: the current user.
 */
package kd.bos.servicehelper.user;

import kd.bos.stub.Settings;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Settings.userId;
    }
}
