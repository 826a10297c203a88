package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import shz.core.msg.ServerFailureMsg;

/**
 * 空值判断工具
 */
public final class NullHelp {

    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * 是否为空(null、空字符序列、空集合、空Map、空数组)
     *
     * @param obj 对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object obj) {
        // Null counts as empty.
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Numbers and other objects are never empty. Array.getLength works for primitive arrays
        // too.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 是否非空
     *
     * @param obj 对象
     * @return 是否非空
     */
    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 是否为null或仅含空白字符
     *
     * @param cs 字符序列
     * @return 是否空白
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) return true;
        for (int i = 0; i < cs.length(); i++) {
            // Uses Character.isWhitespace, so a no-break space counts as content. An empty
            // sequence is blank.
            if (!Character.isWhitespace(cs.charAt(i))) return false;
        }
        return true;
    }

    /**
     * 是否非空白
     *
     * @param cs 字符序列
     * @return 是否非空白
     */
    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * 为空时抛出{@link PRException}
     *
     * @param obj 对象
     */
    public static void requireNonEmpty(Object obj) {
        // Throws a PRException with code 500, so its message reads "500:参数不能为空".
        ServerFailureMsg.requireNon(isEmpty(obj), "参数不能为空");
    }
}
