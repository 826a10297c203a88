package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 反射访问工具
 */
public final class AccessibleHelp {

    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取类及其父类(不包括{@link Object})的非静态、非合成字段
     *
     * @param cls       类
     * @param predicate 过滤器(字段已设置为可访问)
     * @param limit     最多返回个数({@code <=0}全部返回)
     * @return 字段列表
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate, int limit) {
        List<Field> result = new ArrayList<>();
        // Walks up the superclass chain and stops before Object. For an interface the superclass
        // is null, so only its own fields are seen.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and synthetic fields are skipped before the predicate runs, so it never
                // sees them.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                // Made accessible first, so the predicate may read private values.
                field.setAccessible(true);
                if (!predicate.test(field)) continue;
                result.add(field);
                // A limit of zero or less never stops the walk early.
                if (limit > 0 && result.size() >= limit) return result;
            }
        }
        // An empty result is the shared immutable list, while a non-empty one is a fresh
        // ArrayList, so callers must not rely on being able to modify it.
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * 获取字段值
     *
     * @param field 字段
     * @param obj   对象
     * @return 字段值
     */
    public static Object getField(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 设置字段值
     *
     * @param field 字段
     * @param obj   对象
     * @param value 值
     */
    public static void setField(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 获取类、父类及父接口的所有接口(类本身为接口时包括其本身)
     *
     * @param cls 类
     * @return 接口集合
     */
    public static Set<Class<?>> getInterfaces(Class<?> cls) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) addInterfaces(c, result);
        return result;
    }

    private static void addInterfaces(Class<?> cls, Set<Class<?>> result) {
        // An interface already in the set is not walked again, which stops repeat visits when
        // several types share a parent interface. A class is not added, but its interfaces still
        // are.
        if (cls.isInterface() && !result.add(cls)) return;
        for (Class<?> c : cls.getInterfaces()) addInterfaces(c, result);
    }

    /**
     * 是否可将{@code from}类型的值作为{@code to}类型(可赋值或包装类对应其基础类型)
     *
     * @param from 值类型
     * @param to   目标类型
     * @return 是否可转换
     */
    public static boolean canCast(Class<?> from, Class<?> to) {
        // canCast(Integer.class, int.class) is true, but canCast(int.class, Integer.class) is
        // false, because only the wrapper-to-primitive direction is checked.
        return to.isAssignableFrom(from) || (to.isPrimitive() && FieldSetter.wrapper(to) == from);
    }
}
