/*
 * Synchronizes every public RBBSTPQueue operation on the queue instance, so size, offer, peek,
 * poll and reverse run one at a time across threads. A caller that needs peek then poll as a
 * single step must hold the queue's own lock around both calls.
 */
package shz.core.queue.p;

import java.util.Comparator;
import java.util.List;

/**
 * 线程安全的{@link RBBSTPQueue}
 *
 * @param <E> 元素类型
 */
public class ConcurrentRBBSTPQueue<E> extends RBBSTPQueue<E> {

    protected ConcurrentRBBSTPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean offer(E e) {
        return super.offer(e);
    }

    @Override
    public synchronized E peek() {
        return super.peek();
    }

    @Override
    public synchronized E poll() {
        return super.poll();
    }

    @Override
    public synchronized List<E> reverse() {
        return super.reverse();
    }
}
