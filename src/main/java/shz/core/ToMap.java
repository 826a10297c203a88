package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 直接创建{@link Map}实现
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public final class ToMap<K, V> {

    private final Map<K, V> map;

    /**
     * For example, 12 gives (int)(12 / 0.75) + 1 = 17, which HashMap rounds up to 32. Zero or less
     * gives 16.
     */
    private ToMap(int expectedSize) {
        // Sized so that expectedSize entries fit under the default load factor without a rehash.
        this.map = new HashMap<>(expectedSize <= 0 ? 16 : (int) (expectedSize / 0.75f) + 1);
    }

    /**
     * @param expectedSize 预计元素个数
     * @return {@link Map}创建工具
     */
    public static <K, V> ToMap<K, V> get(int expectedSize) {
        return new ToMap<>(expectedSize);
    }

    /**
     * 添加键值对
     *
     * @return 当前构建对象
     */
    public ToMap<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    /**
     * @return {@link Map}封装类型(可继续修改)
     */
    @SuppressWarnings("unchecked")
    public <T> T build() {
        // Returns the same map, not a copy, so later put calls still change it. A wrong target
        // type fails with ClassCastException where the caller uses the result.
        return (T) map;
    }
}
