/*
 * Priority queue built on a TreeMap. Each key is an element, and its value is a deque of all
 * elements that compare equal to it, in arrival order. offer appends to that deque; peek and poll
 * read the front of the first key's deque, and poll removes the key once its deque is empty. Equal
 * elements therefore leave in the order they arrived.
 */
package shz.core.queue.p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于红黑树({@link TreeMap})的优先队列, 比较相等的元素均保留并计数
 *
 * @param <E> 元素类型
 */
public class RBBSTPQueue<E> {
    /** 比较相等的元素按入队顺序归入同一个键, 首个键为队首 */
    private final TreeMap<E, Deque<E>> tree;
    /**
     * Counts elements, not keys, because tree.size() counts only distinct comparator values.
     */
    private int size;

    protected RBBSTPQueue(Comparator<? super E> comparator) {
        this.tree = new TreeMap<>(comparator);
    }

    /** 元素个数 */
    public int size() {
        return size;
    }

    /** 入队 */
    public boolean offer(E e) {
        // For example, offering a and then a2, which compares equal to a, gives the key a with
        // deque [a, a2] and size 2.
        tree.computeIfAbsent(e, k -> new ArrayDeque<>()).addLast(e);
        size++;
        return true;
    }

    /** 查看队首(队列为空时返回null) */
    public E peek() {
        return size == 0 ? null : tree.firstEntry().getValue().peekFirst();
    }

    /** 移除并返回队首(队列为空时返回null) */
    public E poll() {
        if (size == 0) return null;
        Map.Entry<E, Deque<E>> first = tree.firstEntry();
        E e = first.getValue().pollFirst();
        // Dropping an emptied key keeps the first entry non-empty, which peek relies on.
        if (first.getValue().isEmpty()) tree.pollFirstEntry();
        size--;
        return e;
    }

    /** 从队尾到队首的列表 */
    public List<E> reverse() {
        List<E> list = new ArrayList<>(size);
        // Walks keys from high to low and each deque back to front, giving the exact reverse of
        // the order poll would return.
        for (Deque<E> equals : tree.descendingMap().values()) {
            for (Iterator<E> it = equals.descendingIterator(); it.hasNext(); ) list.add(it.next());
        }
        return list;
    }
}
