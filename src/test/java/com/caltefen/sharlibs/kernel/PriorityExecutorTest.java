/*
 * Checks that a PriorityExecutor built on a PriorityBlockingQueue hands out waiting tasks highest
 * priority first. Blocking tasks hold every core thread at a latch, and three recording tasks with
 * priorities 1, 5 and 3 are queued behind them. The test then drains the queue on its own thread,
 * so the recorded order is the order the queue gives.
 */
package com.caltefen.sharlibs.kernel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Test;

public class PriorityExecutorTest {

    /**
     * Ordered like the gallery tasks: the higher priority runs first. With a gate it waits
     * instead of recording itself.
     */
    private static class Task extends PriorityCallable<String> {
        private final List<Integer> m_done;
        private final CountDownLatch m_gate;

        Task(int priority, List<Integer> done, CountDownLatch gate) {
            // The priority's text goes to the superclass, and call and getHashAsId give it back
            // through m_hash.
            super(String.valueOf(priority));
            m_priority = priority;
            m_done = done;
            m_gate = gate;
        }

        @Override
        public String call() throws Exception {
            if (m_gate != null) {
                // A gated task holds its pool thread until the latch is counted down, and records
                // nothing.
                m_gate.await();
            } else {
                m_done.add(m_priority);
            }
            return m_hash;
        }

        @Override
        public int getPriority() {
            return m_priority;
        }

        @Override
        public void setPriority(int priority) {
            m_priority = priority;
        }

        @Override
        public String getHashAsId() {
            return m_hash;
        }

        @Override
        public int compareTo(PriorityCallable<String> another) {
            // The order is reversed: for priorities 5 and 1, this gives 1 - 5 = -4, so 5 sorts
            // ahead in the queue.
            return another.getPriority() - getPriority();
        }
    }

    @Test
    public void waitingTasksLeaveInPriorityOrder() throws Exception {
        PriorityExecutor executor = new PriorityExecutor(new PriorityBlockingQueue<Runnable>());
        List<Integer> done = new ArrayList<Integer>();
        CountDownLatch gate = new CountDownLatch(1);
        // Every pool thread waits at the gate, so the next tasks stay in the queue.
        for (int i = 0; i < executor.getCorePoolSize(); i++) {
            executor.submit(new Task(0, done, gate));
        }
        for (int priority : new int[] { 1, 5, 3 }) {
            executor.submit(new Task(priority, done, null));
        }
        Runnable next;
        // Runs the queued tasks on the test thread, so they record in the order the queue releases
        // them while every pool thread stays blocked.
        while ((next = executor.getQueue().poll()) != null) {
            next.run();
        }
        // Freed only after the drain, so the gated tasks find no queued work left; they add
        // nothing to done.
        gate.countDown();
        executor.shutdown();
        assertEquals(Arrays.asList(5, 3, 1), done);
    }
}
