/*
 * Converts text, or values of another type, into a target type such as a field's type. Primitives
 * are first mapped to their wrapper classes, and the text is then parsed by the matching wrapper,
 * BigDecimal or BigInteger. cast returns a value unchanged when it already fits and otherwise
 * reparses its string form. Unparsable or unsupported input yields null rather than throwing.
 */
package shz.core;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 字段值转换工具
 */
public final class FieldSetter {

    private FieldSetter() {
        throw new IllegalStateException();
    }

    /**
     * 将文本解析为指定类型(字符串、基础类型及其包装类、{@link BigDecimal}、{@link BigInteger})
     *
     * @param text 文本
     * @param type 类型
     * @return 解析结果(文本为null、类型不支持或无法解析时返回null)
     */
    public static Object parse(String text, Class<?> type) {
        if (text == null || type == null) return null;
        // Mapping to the wrapper lets int.class and Integer.class share one branch, so parse("7",
        // int.class) returns Integer 7.
        Class<?> wrapper = wrapper(type);
        try {
            if (wrapper == String.class) return text;
            if (wrapper == Integer.class) return Integer.valueOf(text);
            if (wrapper == Long.class) return Long.valueOf(text);
            if (wrapper == Double.class) return Double.valueOf(text);
            if (wrapper == Float.class) return Float.valueOf(text);
            if (wrapper == Short.class) return Short.valueOf(text);
            if (wrapper == Byte.class) return Byte.valueOf(text);
            if (wrapper == BigDecimal.class) return new BigDecimal(text);
            if (wrapper == BigInteger.class) return new BigInteger(text);
        } catch (NumberFormatException e) {
            return null;
        }
        // Only "true" or "false", in any case, are accepted; "yes" gives null, not false.
        if (wrapper == Boolean.class) {
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        // A Character needs exactly one char: "a" gives 'a', while "ab" gives null.
        if (wrapper == Character.class) return text.length() == 1 ? text.charAt(0) : null;
        return null;
    }

    /**
     * 将值转换为指定类型
     *
     * @param value 值
     * @param type  类型
     * @return 已是该(包装)类型时返回原值, 否则按文本解析
     */
    public static Object cast(Object value, Class<?> type) {
        if (type == null) return null;
        // For example, cast(5, int.class) returns the Integer 5 unchanged, while cast(5L,
        // int.class) fails isInstance and reparses "5" into Integer 5.
        if (wrapper(type).isInstance(value)) return value;
        return parse(String.valueOf(value), type);
    }

    /** 基础类型对应的包装类型(其他类型原样返回) */
    static Class<?> wrapper(Class<?> type) {
        // MethodType.wrap maps a primitive such as int to Integer and returns any other class
        // unchanged.
        return MethodType.methodType(type).wrap().returnType();
    }
}
