/*
 * Holds shared zero-length Class and Type arrays; an empty array has no elements to change, so one
 * instance can serve every caller.
 */
package shz.core.constant;

import java.lang.reflect.Type;

/**
 * 数组常量
 */
public final class ArrayConstant {

    private ArrayConstant() {
        throw new IllegalStateException();
    }

    /** 空{@link Class}数组 */
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
    /** 空{@link Type}数组 */
    public static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
}
