/*
 * Exercises ToList: a fluent builder, stream collectors, topN selection from lists, runners,
 * suppliers and concurrent consumers, and collection of supplier results on an executor. Empty
 * streams are expected to yield the shared Collections.emptyList() instance unless a mutable type
 * is asked for. The topN tests pin down the largest-first order and how nulls, filtered elements
 * and ties against the current Nth are treated. They also check that two threads offering at once
 * cannot both replace the same smallest element.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ToListTest {

    /**
     * The repeated 9 is kept twice in the top 3, because each time it arrives it is larger than
     * the smallest element then kept.
     */
    private static final List<Integer> DATA = Arrays.asList(5, 1, 9, 3, 9, 7);

    @Test
    void buildAndCollect() {
        List<Integer> built = ToList.<Integer>get(100, 1).add(1).add(Arrays.asList(2, 3)).build();
        assertEquals(Arrays.asList(1, 2, 3), built);
        assertEquals(Arrays.asList(1, 2), ToList.explicitCollect(Stream.of(1, 2), 2));
        // The empty case returns the shared immutable empty list itself, so callers must not add
        // to it.
        assertSame(Collections.emptyList(), ToList.explicitCollect(Stream.empty(), 2));
        assertTrue(ToList.collect(Stream.empty(), true) instanceof LinkedList);
        assertSame(Collections.emptyList(), ToList.collect(Stream.empty()));
        // Unlike the empty result of explicitCollect, collectArray gives a list that accepts
        // further adds.
        List<Integer> array = ToList.collectArray(Stream.of(1, 2), 3);
        array.add(3);
        assertEquals(Arrays.asList(1, 2, 3), array);
        assertTrue(ToList.collectArray(Stream.empty(), 2) instanceof ArrayList);
        assertEquals(Arrays.asList(1, 2, 3), Stream.of(1, 2, 3).collect(ToList.collector(3)));
    }

    @Test
    void topNRunsFromTheLargestDown() {
        // Trace with N=3: 5,1,9 fill the set; 3 replaces 1; the second 9 replaces 3; 7 replaces 5,
        // leaving 9,9,7.
        assertEquals(Arrays.asList(9, 9, 7), ToList.topN(DATA, 3, null, Integer::compareTo));
        assertEquals(Arrays.asList(9, 9, 7), ToList.topN(Runner.runnable(DATA), 3, null, Integer::compareTo, true));
        // nulls and filtered elements never enter; an element equal to the current Nth is dropped
        List<Integer> withNull = Arrays.asList(4, null, 9, 6, 4, 5);
        // Null is skipped before the filter runs, since e != 9 would unbox it; then 4 and 6 fill
        // N=2, the second 4 ties the smallest and is dropped, and 5 replaces 4.
        assertEquals(Arrays.asList(6, 5), ToList.topN(withNull, 2, e -> e != 9, Integer::compareTo));
        // elements equal under the comparator stay distinct; one equal to the current Nth is dropped
        List<String> keys = Arrays.asList("b1", "a1", "b2", "b3");
        // By first letter: b1 and a1 fill the set, b2 replaces a1, and b3 ties the smallest b1, so
        // it is dropped.
        assertEquals(Arrays.asList("b2", "b1"), ToList.topN(keys, 2, null, (x, y) -> x.charAt(0) - y.charAt(0)));
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 500 ms, so a wrong interleaving shows up as a wrong result instead of
            // a hang.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void concurrentTopNChecksAndReplacesTheHeadInOneStep() {
        CountDownLatch bothChecked = new CountDownLatch(1), replaced = new CountDownLatch(1);
        // 100 and 99 both find the head 1 smaller; 99 goes on only once 100 has taken its place
        BiFunction<Integer, Integer, Integer> comparator = (x, y) -> {
            if (x == 100 && y == 1) await(bothChecked);
            if (x == 99 && y == 1) {
                bothChecked.countDown();
                await(replaced);
            }
            // 99 is released only once 100 is compared with 200 or 300, which happens after 100
            // has got past the comparison with the head 1.
            if (x == 100 && y >= 200) replaced.countDown();
            return x.compareTo(y);
        };
        // The consumer form lets the source offer elements from two threads at once.
        List<Integer> top = ToList.topN((Consumer<Integer> consumer) -> {
            Arrays.asList(1, 200, 300).forEach(consumer);
            Thread other = new Thread(() -> consumer.accept(99));
            other.start();
            consumer.accept(100);
            try {
                other.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, 3, null, comparator, true);
        // After 100 takes the head's place, 99's earlier comparison with 1 must not count: judged
        // against 100 it is smaller and stays out.
        assertEquals(Arrays.asList(300, 200, 100), top);
    }

    @Test
    void topNFromSupplierStopsAtTheFirstNull() {
        Iterator<Integer> it = Arrays.asList(2, 8, 4, null, 100).iterator();
        // Reading stops at the null: 2 and 8 fill N=2, 4 replaces 2, and 100 is never read.
        assertEquals(Arrays.asList(8, 4), ToList.topN(it::next, 2, null, Integer::compareTo));
        assertEquals(Integer.valueOf(100), it.next());
    }

    @Test
    void collectLeavesOutEmptyAndFailedResultsAndCancelsAtTheLimit() throws Exception {
        // Five threads let all five suppliers run at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        CountDownLatch interrupted = new CountDownLatch(1);
        try {
            List<Supplier<String>> sources = Arrays.asList(
                    () -> {
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException e) {
                            interrupted.countDown();
                        }
                        return "slow";
                    },
                    () -> "",
                    () -> {
                        throw new IllegalStateException("failed");
                    },
                    () -> "a",
                    () -> "b");
            // The empty string and the failing supplier yield nothing; once "a" and "b" reach the
            // limit of 2, the slow supplier is expected to be interrupted, which counts down its
            // latch.
            List<String> result = ToList.collect(sources, executor, 2);
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(result));
            assertTrue(interrupted.await(5, TimeUnit.SECONDS));
            // Without a limit, and with no usable result from these two sources, the returned list
            // rejects add.
            assertThrows(UnsupportedOperationException.class, () -> ToList.collect(sources.subList(1, 3), executor).add("x"));
        } finally {
            // shutdownNow interrupts anything still running, even after a failed assertion.
            executor.shutdownNow();
        }
    }
}
