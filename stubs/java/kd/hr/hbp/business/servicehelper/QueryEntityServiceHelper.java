/*
 * Part of the platform stand-in: the data entity behind a query entity. Every entity of the
 * stand-in holds its own data, so an entity is its own data entity.
 */
package kd.hr.hbp.business.servicehelper;

public class QueryEntityServiceHelper {

    public static String getDataEntityNumber(String entityNumber) {
        return entityNumber;
    }
}
