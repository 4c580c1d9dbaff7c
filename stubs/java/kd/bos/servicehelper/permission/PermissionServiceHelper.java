/*
 * Part of the platform stand-in: the user's permitted orgs, from the run file's settings.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Settings;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
                                                  String permItemId, boolean includeSub) {
        return Settings.permOrgs == null ? new HasPermOrgResult(true, new ArrayList<>())
                : new HasPermOrgResult(false, new ArrayList<>(Settings.permOrgs));
    }
}
