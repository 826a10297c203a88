package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最小优先队列(队首为最小元素)
 *
 * @param <E> 元素类型
 */
public class MinPQueue<E> extends RBBSTPQueue<E> {

    /**
     * Not thread-safe. ConcurrentMinPQueue is the locked variant.
     */
    protected MinPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    /**
     * @param comparator 比较器
     * @return 最小优先队列
     */
    public static <E> MinPQueue<E> of(Comparator<? super E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
