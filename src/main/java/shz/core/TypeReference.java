package shz.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 将泛型对象的类型放入泛型结构，获取到带有泛型参数的类型。
 * <ul>
 *     <li>主要用于避免类型擦除</li>
 * </ul>
 *
 * @param <T> 类型
 */
public abstract class TypeReference<T> {
    /** 类型 */
    public final Type type;

    protected TypeReference() {
        // Only works through an anonymous or concrete subclass that fixes T; constructing via a
        // raw subclass makes this cast throw ClassCastException.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
