/*
 * Wraps a data source as a Consumer that feeds each element to a callback it is given. A
 * collection is fed through forEach.
 */
package shz.core;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 将数据源转化为执行方法
 */
public final class Runner {

    private Runner() {
        throw new IllegalStateException();
    }

    /**
     * @param dataset 数据集
     * @return 依次传递每个元素的执行方法
     */
    public static <E> Consumer<Consumer<E>> runnable(Collection<E> dataset) {
        return dataset::forEach;
    }

    /**
     * @param supplier 数据提供者
     * @return 不断调用{@code supplier}直到返回null的执行方法
     */
    public static <E> Consumer<Consumer<E>> runnableNoNull(Supplier<E> supplier) {
        return consumer -> {
            E e;
            while ((e = supplier.get()) != null) consumer.accept(e);
        };
    }
}
