/*
 * Part of the platform stand-in: the database route of a raw SQL query. The stand-in has one
 * database, so every route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
