/*
 * Part of the platform stand-in: a map that takes null keys and values. A run has one thread, so a
 * plain hash map does the work.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        super(initialCapacity);
    }
}
