/*
 * Part of the platform stand-in: the object-relational layer; ids come from the store.
 */
package kd.bos.orm;

import kd.bos.stub.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }

    public long genLongId(String entityName) {
        return Store.genId();
    }
}
