package com.caltefen.sharlibs.kernel;

import java.util.concurrent.Callable;

/**
 * A task for PriorityExecutor. Its compareTo decides the order in which waiting tasks leave the
 * executor's queue: the task that compares lowest runs first.
 */
public abstract class PriorityCallable<T> implements Callable<T>, Comparable<PriorityCallable<T>> {

    protected int m_priority;

    /**
     * The key of the work, e.g. the hash that names a cache file.
     */
    protected String m_hash;

    public PriorityCallable(String hash) {
        m_hash = hash;
    }

    public abstract int getPriority();

    public abstract void setPriority(int priority);

    public abstract String getHashAsId();
}
