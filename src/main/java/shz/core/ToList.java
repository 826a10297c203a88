package shz.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 将流中的元素封装成{@link List}实现或直接创建{@link List}实现
 *
 * @param <E> 元素类型
 */
public final class ToList<E> {

    private final List<E> list;

    /**
     * Non-positive capacity falls back to the default ArrayList constructor, so callers can pass 0
     * to mean "no sizing hint".
     */
    private ToList(int initialCapacity, int idx) {
        if (initialCapacity <= 0) {
            this.list = new ArrayList<>();
        } else {
            this.list = new ArrayList<>(reduce(initialCapacity, idx));
        }
    }

    /**
     * Finds the smallest capacity that reaches at least cap after idx growth steps of x1.5, so the
     * list will have grown idx times by the time it holds cap elements. Example: cap=100, idx=1
     * gives 66 first, then climbs to 67 because grow(66,1)=99 is below 100 and grow(67,1)=100 is
     * not.
     */
    private int reduce(int cap, int idx) {
        // With idx<=0 no growth is requested, and below 3 the shift-and-divide step collapses to
        // zero or one, so cap is returned as is.
        if (idx <= 0 || cap < 3) return cap;
        int newCap = cap;
        for (int i = idx; i > 0; i--) {
            // Each step divides by 1.5 with truncation, so the result can undershoot; the loop
            // below corrects it upward one at a time.
            newCap = (newCap << 1) / 3;
        }
        while (grow(newCap, idx) < cap) newCap++;
        return newCap;
    }

    /**
     * Applies idx growth steps of newCap += newCap/2 using integer shifts. Example: 67 with idx=2
     * gives 100, then 150. Large inputs can overflow int.
     */
    private int grow(int newCap, int idx) {
        for (; idx > 0; idx--) {
            newCap += (newCap >> 1);
        }
        return newCap;
    }

    /**
     * @param idx 集合可持有元素的容量倍数，实际容量={@code initialCapacity*(1.5^idx)}(实际容量小于该值，定义值符合java容量增长规则（x1.5或x3/2）)
     * @return {@link List}创建工具
     */
    public static <E> ToList<E> get(int initialCapacity, int idx) {
        return new ToList<>(initialCapacity, idx);
    }

    /**
     * @return {@link List}创建工具
     */
    public static <E> ToList<E> get(int initialCapacity) {
        return new ToList<>(initialCapacity, 0);
    }

    /**
     * @return {@link List}创建工具
     */
    public static <E> ToList<E> get() {
        return new ToList<>(0, 0);
    }

    /**
     * @return {@link List}封装类型
     */
    public <T> T build() {
        // Unchecked cast; the caller picks T, and a type that is not a supertype of ArrayList
        // fails only at the assignment site.
        return (T) list;
    }

    public ToList<E> add(Collection<? extends E> c) {
        list.addAll(c);
        return this;
    }

    /**
     * 向列表中添加元素
     *
     * @param e    需要添加的元素
     * @param <EE> 元素类型
     * @return 当前列表构建对象
     */
    public <EE extends E> ToList<E> add(EE e) {
        list.add(e);
        return this;
    }

    /**
     * 结果封装到{@code R}实例中
     *
     * @param supplier 创建{@code R}实例方法
     * @return {@code R}结果
     */
    public static <E, R extends List<E>> Collector<E, ?, R> collector(Supplier<R> supplier) {
        // The combiner appends right into left, so parallel streams keep encounter order as long
        // as the supplier's list preserves insertion order.
        return Collector.of(supplier,
                List::add,
                (left, right) -> {
                    left.addAll(right);
                    return left;
                });
    }

    /**
     * 结果封装到{@link List}实例中
     *
     * @return {@link List}结果
     */
    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity, int idx) {
        return collector(() -> ToList.<E>get(initialCapacity, idx).build());
    }

    /**
     * 结果封装到{@link List}实例中
     *
     * @return {@link List}结果
     */
    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity) {
        return collector(initialCapacity, 0);
    }

    /**
     * 将列表收集，并执行作业。{@code idx}容量使用{@link #reduce(int, int)}计算
     *
     * @param stream          数据流
     * @param initialCapacity 列表起始容量
     * @param idx             {@link #reduce(int, int)}扩容倍数
     * @return 结果
     */
    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity, int idx) {
        List<E> list = stream.collect(collector(initialCapacity, idx));
        // An empty result is swapped for the shared immutable empty list, so callers must not add
        // to the returned list without checking.
        return (list.isEmpty() ? Collections.emptyList() : list);
    }

    /**
     * 将列表收集，并执行作业
     *
     * @param stream          数据流
     * @param initialCapacity 列表起始容量
     * @return 结果
     */
    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity) {
        return explicitCollect(stream, initialCapacity, 0);
    }

    /**
     * 默认使用{@link LinkedList}作为返回值的结构容器
     *
     * @see #collector(Supplier)
     */
    public static <E> Collector<E, ?, List<E>> collector() {
        return collector(LinkedList::new);
    }

    /**
     * 将列表收集，并执行作业
     *
     * @param stream 数据流
     * @param extra  结果为空时，{@code extra}为true返回{@link LinkedList}，否则返回空列表
     * @return 结果
     * @see #collector(Supplier)
     */
    public static <E> List<E> collect(Stream<E> stream, boolean extra) {
        final List<E> list = stream.collect(collector());
        // With extra=true an empty result is still a mutable LinkedList, otherwise it is the
        // immutable empty list; non-empty results are always the collected LinkedList.
        return list.isEmpty() ? (extra ? new LinkedList<>() : Collections.emptyList()) : list;
    }

    /**
     * 将列表收集，并执行作业
     *
     * @param stream 数据流
     * @return 结果
     * @see #collector(Supplier)
     */
    public static <E> List<E> collect(Stream<E> stream) {
        return collect(stream, false);
    }

    /**
     * 将列表收集，并执行作业
     *
     * @param stream 数据流
     * @param extra  额外扩容
     * @return 结果
     * @see #collector(Supplier)
     */
    public static <E> List<E> collectArray(Stream<E> stream, int extra) {
        // Negative extra is treated as 0.
        extra = Math.max(extra, 0);
        List<E> list = stream.collect(collector());
        if (list.isEmpty()) {
            // An empty stream with extra>0 still yields a mutable, presized ArrayList; with
            // extra=0 it yields the immutable empty list.
            return extra == 0 ? Collections.emptyList() : new ArrayList<>(extra);
        }
        if (extra == 0) {
            return new ArrayList<>(list);
        }
        // Capacity covers the collected elements plus extra free slots, so extra later adds avoid
        // a resize.
        List<E> presized = new ArrayList<>(extra + list.size());
        presized.addAll(list);
        return presized;
    }

    /**
     * 将列表收集，并执行作业
     *
     * @param stream 数据流
     * @return 结果
     * @see #collector(Supplier)
     */
    public static <E> List<E> collectArray(Stream<E> stream) {
        return collectArray(stream, 0);
    }

    /**
     * 获取数据前N。无重复平级topN
     * <ul>
     *     <li>{@code comparator}实际参数是当前值与过程topN最小值进行对比</li>
     * </ul>
     *
     * @param runnable   执行方法
     * @param n          前N
     * @param filter     元素过滤器
     * @param comparator 大小比较器
     * @param concurrent 是否是并行结构
     * @return 前N的{@link List}值
     */
    public static <E> List<E> topN(Consumer<Consumer<E>> runnable,
                                        int n,
                                        Predicate<E> filter,
                                        BiFunction<E, E, Integer> comparator,
                                        boolean concurrent) {
        // Both branches keep a min-queue of at most n elements whose head is the smallest kept
        // value; a new element replaces the head only when the comparator says it is strictly
        // greater, so ties with the current minimum are dropped.
        if (concurrent) {
            final ConcurrentRBBSTPQueue<E> queue = ConcurrentMinPQueue.of(comparator::apply);
            runnable.accept(e -> {
                // Null elements and elements rejected by a non-null filter never enter the queue.
                if (e == null || (filter != null && !filter.test(e))) return;
                // The check and the replacement run as one step under the queue's lock, so threads
                // feeding at the same time neither overfill the queue nor poll each other's head.
                synchronized (queue) {
                    while (queue.size() > n) queue.poll();
                    // Once the queue is full, the comparator is always called with the incoming
                    // element first and the current minimum second.
                    if (queue.size() == n) {
                        if (comparator.apply(e, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(e);
                        }
                    } else queue.offer(e);
                }
            });
            // reverse() is used to turn the min-ordered queue into the returned list; n<=0 makes
            // the queue drain on every call, so at most one element is kept.
            return queue.reverse();
        }
        final RBBSTPQueue<E> queue = MinPQueue.of(comparator::apply);
        runnable.accept(e -> {
            if (e == null || (filter != null && !filter.test(e))) return;
            while (queue.size() > n) queue.poll();
            if (queue.size() == n) {
                if (comparator.apply(e, queue.peek()) > 0) {
                    queue.poll();
                    queue.offer(e);
                }
            } else queue.offer(e);
        });
        return queue.reverse();
    }

    /**
     * 获取数据前N。无重复平级topN
     * <ul>
     *     <li>{@code comparator}实际参数是当前值与过程topN最小值进行对比</li>
     * </ul>
     *
     * @param runnable   执行方法
     * @param n          前N
     * @param filter     元素过滤器
     * @param comparator 大小比较器
     * @return 前N的{@link List}值
     */
    public static <E> List<E> topN(Consumer<Consumer<E>> runnable,
                                        int n,
                                        Predicate<E> filter,
                                        BiFunction<E, E, Integer> comparator) {
        return topN(runnable, n, filter, comparator, false);
    }

    /**
     * 获取数据前N。无重复平级topN
     * <ul>
     *     <li>{@code comparator}实际参数是当前值与过程topN最小值进行对比</li>
     * </ul>
     *
     * @param supplier   执行方法
     * @param n          前N
     * @param filter     元素过滤器
     * @param comparator 大小比较器
     * @param concurrent 是否是并行结构
     * @return 前N的{@link List}值
     */
    public static <E> List<E> topN(Supplier<E> supplier,
                                        int n,
                                        Predicate<E> filter,
                                        BiFunction<E, E, Integer> comparator,
                                        boolean concurrent) {
        return topN(Runner.runnableNoNull(supplier), n, filter, comparator, concurrent);
    }

    /**
     * 获取数据前N。无重复平级topN
     * <ul>
     *     <li>{@code comparator}实际参数是当前值与过程topN最小值进行对比</li>
     * </ul>
     *
     * @param supplier   执行方法
     * @param n          前N
     * @param filter     元素过滤器
     * @param comparator 大小比较器
     * @return 前N的{@link List}值
     */
    public static <E> List<E> topN(Supplier<E> supplier,
                                        int n,
                                        Predicate<E> filter,
                                        BiFunction<E, E, Integer> comparator) {
        return topN(supplier, n, filter, comparator, false);
    }

    /**
     * 获取数据前N。无重复平级topN
     * <ul>
     *     <li>{@code comparator}实际参数是当前值与过程topN最小值进行对比</li>
     * </ul>
     *
     * @param dataset    待处理数据
     * @param n          前N
     * @param filter     元素过滤器
     * @param comparator 大小比较器
     * @return 前N的{@link List}值
     */
    public static <E> List<E> topN(Collection<E> dataset,
                                        int n,
                                        Predicate<E> filter,
                                        BiFunction<E, E, Integer> comparator) {
        return topN(Runner.runnable(dataset), n, filter, comparator, false);
    }

    /**
     * 并发收集数据
     *
     * @param sources  收集源
     * @param limit    限定数量，{@code <=0}全部收集
     * @param executor 线程池
     * @return 收集到的数据
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources,
                                           ExecutorService executor,
                                           int limit) {
        // Null suppliers are skipped. Every remaining supplier is submitted at once before any
        // polling, so work starts even for tasks that the limit later cancels.
        final List<Future<E>> futureList = explicitCollect(sources.stream().filter(Objects::nonNull).map(s -> executor.submit(s::get)), sources.size());
        final List<E> result = new ArrayList<>(futureList.size());
        boolean limitReached = false;
        // The outer loop keeps re-scanning pending futures until all are consumed or the limit
        // trips.
        while (!limitReached && futureList.size() > 0) {
            for (Iterator<Future<E>> iterator = futureList.iterator(); iterator.hasNext(); ) {
                Future<E> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        // Sleeps 500 microseconds for each unfinished future in the scan, so one
                        // pass costs roughly 0.5 ms times the pending count. An interrupt is
                        // swallowed and the interrupt flag is not restored.
                        TimeUnit.MICROSECONDS.sleep(500);// 等待获取收集数据结果
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    try {
                        // Failed or interrupted tasks are dropped silently; only results that
                        // NullHelp.nonEmpty accepts are kept.
                        E ret = future.get();
                        if (NullHelp.nonEmpty(ret)) result.add(ret);
                    } catch (InterruptedException | ExecutionException ignored) {
                    }
                    // A done future is removed whether or not it produced a value, so the loop
                    // ends once every future has finished.
                    iterator.remove();
                }
                // The limit check runs after every future, including pending ones, so with limit>0
                // the result never exceeds limit.
                if (limit > 0 && result.size() >= limit) {// 当收集数量达到限定数量时，进行熔断
                    limitReached = true;
                    break;
                }
            }
        }
        // Cancels only futures still in the list; already-finished ones were removed, and running
        // tasks get an interrupt.
        if (limitReached) futureList.forEach(f -> f.cancel(true));// 中断线程
        return (result.isEmpty() ? Collections.emptyList() : result);
    }

    /**
     * 并发收集数据
     *
     * @param sources  收集源
     * @param executor 线程池
     * @return 收集到的数据
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources, ExecutorService executor) {
        return collect(sources, executor, 0);
    }

    /**
     * 并发收集数据
     *
     * @param sources 收集源
     * @param limit   限定数量，{@code <=0}全部收集
     * @return 收集到的数据
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources, int limit) {
        return collect(sources, ForkJoinPool.commonPool(), limit);
    }

    /**
     * 并发收集数据
     *
     * @param sources 收集源
     * @return 收集到的数据
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources) {
        return collect(sources, ForkJoinPool.commonPool(), 0);
    }
}
