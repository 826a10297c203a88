package shz.core.queue.p;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于红黑树({@link TreeMap})的优先队列, 相等元素合并计数
 *
 * @param <E> 元素类型
 */
public class RBBSTPQueue<E> {
    /** 元素及其个数, 首个键为队首 */
    private final TreeMap<E, Integer> tree;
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
        tree.merge(e, 1, Integer::sum);
        size++;
        return true;
    }

    /** 查看队首(队列为空时返回null) */
    public E peek() {
        return size == 0 ? null : tree.firstKey();
    }

    /** 移除并返回队首(队列为空时返回null) */
    public E poll() {
        if (size == 0) return null;
        Map.Entry<E, Integer> first = tree.firstEntry();
        if (first.getValue() == 1) tree.pollFirstEntry();
        else tree.put(first.getKey(), first.getValue() - 1);
        size--;
        return first.getKey();
    }

    /** 从队尾到队首的列表 */
    public List<E> reverse() {
        List<E> list = new ArrayList<>(size);
        tree.descendingMap().forEach((e, count) -> {
            for (int i = 0; i < count; i++) list.add(e);
        });
        return list;
    }
}
