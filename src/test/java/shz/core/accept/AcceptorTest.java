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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class AcceptorTest {

    static final class Recorder extends Acceptor<String> {
        final Queue<String> queue = new ConcurrentLinkedQueue<>();
        final List<String> done = new CopyOnWriteArrayList<>();
        final List<String> threads = new CopyOnWriteArrayList<>();
        final List<Throwable> logged = new CopyOnWriteArrayList<>();
        final AtomicInteger callbacks = new AtomicInteger();
        final String name;
        final long finishMillis;

        Recorder(String name, long finishMillis) {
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
            callbacks.incrementAndGet();
        }

        @Override
        protected void log(Throwable cause) {
            logged.add(cause);
        }

        /** The worker thread is parked: in the finish wait (0: until the next push) or idle in its pool. */
        boolean workerWaiting() {
            return Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals(name) && t.getState() == Thread.State.WAITING);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    @Test
    void pushedItemsRunInOrderOnTheWorkerAndExceptionsGoToLog() throws Exception {
        Recorder acceptor = new Recorder("acceptor-order", 0);
        acceptor.push("a");
        await(() -> acceptor.callbacks.get() == 1 && acceptor.workerWaiting());
        acceptor.push("boom");
        await(() -> acceptor.callbacks.get() == 2 && acceptor.workerWaiting());
        acceptor.push(Arrays.asList("b", "c"));
        await(() -> acceptor.callbacks.get() == 3 && acceptor.workerWaiting());
        assertEquals(Arrays.asList("a", "b", "c"), acceptor.done);
        assertEquals(Collections.nCopies(3, "acceptor-order"), acceptor.threads);
        assertEquals("boom", acceptor.logged.get(0).getMessage());
        // finishMillis() of 0 waits for the next push: no further batch without one
        Thread.sleep(50);
        assertEquals(3, acceptor.callbacks.get());
        acceptor.stop();
    }

    @Test
    void negativeFinishMillisDoesNotWaitAndStopEndsTheWorker() throws Exception {
        Recorder acceptor = new Recorder("acceptor-nowait", -1);
        acceptor.push("a");
        await(() -> acceptor.callbacks.get() >= 3);
        acceptor.stop();
        assertTrue(acceptor.isStop());
        await(acceptor::workerWaiting);
        int callbacks = acceptor.callbacks.get();
        Thread.sleep(50);
        assertEquals(callbacks, acceptor.callbacks.get());
        acceptor.push("b");
        assertFalse(acceptor.isStop());
        await(() -> acceptor.done.contains("b"));
        acceptor.stop();
        assertTrue(acceptor.logged.isEmpty());
    }
}
