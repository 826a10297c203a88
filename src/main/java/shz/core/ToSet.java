/*
 * Collects a stream into an insertion-ordered LinkedHashSet that drops duplicates, and returns the
 * shared immutable empty set when nothing was collected.
 */
package shz.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 将流中的元素封装成{@link Set}实现
 */
public final class ToSet {

    private ToSet() {
        throw new IllegalStateException();
    }

    /**
     * 将集合收集
     *
     * @param stream       数据流
     * @param expectedSize 预计元素个数
     * @return 结果(为空时返回空集合)
     */
    public static <E> Set<E> explicitCollect(Stream<E> stream, int expectedSize) {
        // The capacity is sized to avoid rehashing: expectedSize 12 gives 12/0.75 = 16, plus 1, so
        // 17 buckets hold 12 elements under the 0.75 load factor.
        Set<E> set = stream.collect(Collectors.toCollection(() -> new LinkedHashSet<>((int) (expectedSize / 0.75f) + 1)));
        return set.isEmpty() ? Collections.emptySet() : set;
    }
}
