/*
 * Part of the platform stand-in: the database. Ids come from the store; raw SQL runs unchanged on
 * H2 over tables filled from the store (kd.bos.stub.SqlTables).
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.stub.SqlTables;
import kd.bos.stub.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlTables.query(sql, params);
    }
}
