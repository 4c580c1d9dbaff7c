/*
 * Part of the platform stand-in: the HR permission service of another application, answering from
 * the run file's permitted orgs and struct projects.
 */
package kd.bos.stub.service;

import java.util.ArrayList;

import kd.bos.stub.Settings;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;

public final class HRCSBizDataPermissionService {

    private HRCSBizDataPermissionService() {
    }

    /** The admin orgs that the user may reach. */
    public static Object getUserAdminOrgs(Object[] args) {
        return getAuthorizedAdminOrgSet(args);
    }

    public static Object getAuthorizedAdminOrgSet(Object[] args) {
        return Settings.permOrgs == null ? new AuthorizedOrgResult(true, new ArrayList<>())
                : new AuthorizedOrgResult(false, new ArrayList<>(Settings.permOrgs));
    }

    /** The struct projects that the user may reach. */
    public static Object getUserStructProjectsF7(Object[] args) {
        return Settings.permStructs == null ? new AuthorizedStructResult(true, new ArrayList<>())
                : new AuthorizedStructResult(false, new ArrayList<>(Settings.permStructs));
    }
}
