/*
 * Part of the platform stand-in: queries the rows of an entity in the store; the rows are whole
 * whatever the select string names.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        Store.rows(entityName).stream().filter(row -> QFilter.matchAll(filters, row)).forEach(rows::add);
        return rows;
    }
}
