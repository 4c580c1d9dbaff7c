/*
 * Part of the platform stand-in: a distributed lock by key. A key that the run file lists as held
 * elsewhere cannot be taken; the others are taken and given back on close.
 */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

import kd.bos.stub.Settings;

public class DLock implements AutoCloseable {

    private static final Set<String> TAKEN = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        if (!locked && (Settings.locks.contains(key) || !TAKEN.add(key))) {
            return false;
        }
        locked = true;
        return true;
    }

    public void unlock() {
        if (locked) {
            TAKEN.remove(key);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
