/*
 * Part of the platform stand-in: the ORM's id generation; ids come from the store.
 */
package kd.bos.orm;

import kd.bos.stub.Store;

public class ORM {

    private static final ORM ORM = new ORM();

    public static ORM create() {
        return ORM;
    }

    public long genLongId(String entityName) {
        return Store.genId();
    }
}
