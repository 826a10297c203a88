package shz.core.tuple;

/**
 * 二元组
 *
 * @param <A> 第一个元素类型
 * @param <B> 第二个元素类型
 */
public final class Tuple2<A, B> {
    /** 第一个元素 */
    public final A _1;
    /** 第二个元素 */
    public final B _2;

    /**
     * Keeps the given references, with no copy. Without equals or hashCode, two tuples compare by
     * identity.
     */
    private Tuple2(A _1, B _2) {
        this._1 = _1;
        this._2 = _2;
    }

    /**
     * @return 二元组
     */
    public static <A, B> Tuple2<A, B> apply(A _1, B _2) {
        return new Tuple2<>(_1, _2);
    }
}
