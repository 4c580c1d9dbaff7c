/*
 * Part of the platform stand-in: base data control. An entity whose metadata has a createorg
 * field is controlled; a row of it may be used by its creating org, and a row without a creating
 * org by every org.
 */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static boolean checkBaseDataCtrl(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") != null;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "in", Arrays.asList(orgId, 0L));
    }
}
