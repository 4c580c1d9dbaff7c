/*
 * Part of the platform stand-in: the indexes of the rows that validators have rejected so far.
 */
package kd.bos.entity.validate;

import java.util.Set;
import java.util.TreeSet;

public class ValidateResultCollection {

    private final Set<Integer> errorDataIndexs = new TreeSet<>();

    public Set<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }
}
