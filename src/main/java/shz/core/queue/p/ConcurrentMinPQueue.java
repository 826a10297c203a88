/*
 * Creates a synchronized priority queue whose head is the smallest element under the comparator,
 * because the parent takes its head from the TreeMap's first entry.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 线程安全的最小优先队列(队首为最小元素)
 *
 * @param <E> 元素类型
 */
public class ConcurrentMinPQueue<E> extends ConcurrentRBBSTPQueue<E> {

    protected ConcurrentMinPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    /**
     * @param comparator 比较器
     * @return 线程安全的最小优先队列
     */
    public static <E> ConcurrentMinPQueue<E> of(Comparator<? super E> comparator) {
        return new ConcurrentMinPQueue<>(comparator);
    }
}
