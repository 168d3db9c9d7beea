package com.caltefen.sharlibs.kernel;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool over the given priority queue. Submitted PriorityCallables are wrapped in futures
 * that compare like their callables, so the queue hands out waiting tasks in the callables' order.
 * Only PriorityCallables may be submitted, since the queue must compare its elements.
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    private static final int POOL_SIZE = 3;

    public PriorityExecutor(PriorityBlockingQueue<Runnable> queue) {
        // An unbounded queue never makes the pool grow past its core size.
        super(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, queue);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PriorityTask<T>((PriorityCallable<T>) callable);
    }

    private static class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {

        private final PriorityCallable<T> m_callable;

        public PriorityTask(PriorityCallable<T> callable) {
            super(callable);
            m_callable = callable;
        }

        @Override
        public int compareTo(PriorityTask<T> another) {
            return m_callable.compareTo(another.m_callable);
        }
    }
}
