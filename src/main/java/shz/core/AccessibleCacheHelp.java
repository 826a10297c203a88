/*
 * Caches, per class, the instance fields that AccessibleHelp.fields finds, in a concurrent map.
 * The walk up the superclass chain runs once per class, and each call then filters the cached list
 * with its own predicate.
 */
package shz.core;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * 带缓存的反射访问工具
 */
public final class AccessibleCacheHelp {

    private AccessibleCacheHelp() {
        throw new IllegalStateException();
    }

    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取类及其父类(不包括{@link Object})的非静态、非合成字段(按类缓存)
     *
     * @param cls       类
     * @param predicate 过滤器
     * @return 字段列表
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
        // Caching with an always-true predicate and limit 0 stores every field, so one entry
        // serves every later predicate.
        List<Field> fields = FIELD_CACHE.computeIfAbsent(cls, c -> AccessibleHelp.fields(c, f -> true, 0));
        return ToList.explicitCollect(fields.stream().filter(predicate), fields.size());
    }
}
