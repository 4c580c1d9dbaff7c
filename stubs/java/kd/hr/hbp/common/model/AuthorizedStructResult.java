/*
 * Part of the platform stand-in: the struct projects that a user may reach, as the HR permission
 * service answers.
 */
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedStructResult {

    private final boolean hasAllStruct;
    private final List<Long> authorizedStructs;

    public AuthorizedStructResult(boolean hasAllStruct, List<Long> authorizedStructs) {
        this.hasAllStruct = hasAllStruct;
        this.authorizedStructs = authorizedStructs;
    }

    public boolean isHasAllStruct() {
        return hasAllStruct;
    }

    public List<Long> getAuthorizedStructs() {
        return authorizedStructs;
    }
}
