/*
 * Drives Acceptor through Recorder, a subclass whose queue, hooks and log record what the worker
 * thread does. Tests push items and then poll until the recorded state shows progress. They check
 * run order, the worker thread's name, routing of exceptions to log, the effect of a negative
 * finishMillis, and that a push after stop brings the worker back.
 */
package shz.core.accept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class AcceptorTest {

    static final class Recorder extends Acceptor<String> {
        /**
         * push runs on the test thread and poll on the worker, so the queue must be concurrent.
         */
        final Queue<String> queue = new ConcurrentLinkedQueue<>();
        final List<String> done = new CopyOnWriteArrayList<>();
        final List<String> threads = new CopyOnWriteArrayList<>();
        final List<Throwable> logged = new CopyOnWriteArrayList<>();
        /** done.size() at each finishCallback() */
        final List<Integer> doneAtCallback = new CopyOnWriteArrayList<>();
        final String name;
        final long finishMillis;

        Recorder(String name, long finishMillis) {
            // The name given to super becomes the worker thread's name, as the thread list
            // assertion expects.
            super(name);
            this.name = name;
            this.finishMillis = finishMillis;
        }

        @Override
        protected boolean acceptable() {
            return !queue.isEmpty();
        }

        @Override
        protected void execute() {
            String item = queue.poll();
            // An exception here must not end the worker: later items still run and the exception
            // arrives in log.
            if ("boom".equals(item)) throw new IllegalStateException(item);
            done.add(item);
            threads.add(Thread.currentThread().getName());
        }

        @Override
        protected boolean offer(String s) {
            return queue.offer(s);
        }

        @Override
        protected long finishMillis() {
            return finishMillis;
        }

        @Override
        protected void finishCallback() {
            doneAtCallback.add(done.size());
        }

        @Override
        protected void log(Throwable cause) {
            logged.add(cause);
        }

        /** The worker's run() has returned: its pool thread waits for the next task. */
        boolean workerIdle() {
            // Looks for a thread named after the acceptor with a getTask frame on its stack.
            return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().equals(name)
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("getTask")));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 10 seconds instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    @Test
    void pushedItemsRunInOrderOnTheWorkerAndExceptionsGoToLog() throws Exception {
        Recorder acceptor = new Recorder("acceptor-order", 20);
        acceptor.push("a");
        acceptor.push("boom");
        acceptor.push(Arrays.asList("b", "c"));
        // "boom" never reaches done, so a callback seeing 3 means a, b and c have all run.
        await(() -> acceptor.doneAtCallback.contains(3));
        assertEquals(Arrays.asList("a", "b", "c"), acceptor.done);
        assertEquals(Collections.nCopies(3, "acceptor-order"), acceptor.threads);
        assertEquals("boom", acceptor.logged.get(0).getMessage());
        acceptor.stop();
    }

    @Test
    void negativeFinishMillisDoesNotWaitAndStopEndsTheWorker() throws Exception {
        Recorder acceptor = new Recorder("acceptor-nowait", -1);
        acceptor.push("a");
        // With finishMillis of -1, several callbacks are expected soon after the single item, with
        // no wait between them.
        await(() -> acceptor.doneAtCallback.size() >= 3);
        acceptor.stop();
        assertTrue(acceptor.isStop());
        // Waits for the worker to go idle so the next push exercises a restart from the stopped
        // state.
        await(acceptor::workerIdle);
        acceptor.push("b");
        // Pushing after stop clears the stop state.
        assertFalse(acceptor.isStop());
        await(() -> acceptor.done.contains("b"));
        acceptor.stop();
        assertTrue(acceptor.logged.isEmpty());
    }
}
