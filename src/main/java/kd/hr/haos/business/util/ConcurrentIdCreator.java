/*
 * Gives new primary keys from the database's id generator; one instance may serve several threads.
 */
package kd.hr.haos.business.util;

import kd.bos.db.DB;

/**
 * 主键生成器
 */
public class ConcurrentIdCreator {

    public synchronized long getId() {
        return DB.genLongId("t_haos_id");
    }
}
