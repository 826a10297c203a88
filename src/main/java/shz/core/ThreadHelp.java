/*
 * Builds executors from a fluent TPConfig. of(name) starts a config, the setters fill in the type,
 * daemon flag, work queue and uncaught-exception handler, and getExecutor reads them. The only
 * type, SINGLE_THREAD_EXECUTOR, gives a ThreadPoolExecutor with exactly one worker, so tasks run
 * one at a time in queue order on a thread carrying the configured name.
 */
package shz.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工具
 */
public final class ThreadHelp {

    private ThreadHelp() {
        throw new IllegalStateException();
    }

    /**
     * 线程池类型
     */
    public enum TPType {
        /** 单线程线程池 */
        SINGLE_THREAD_EXECUTOR
    }

    /**
     * 线程池配置
     */
    public static final class TPConfig {
        private final String name;
        /**
         * The default type lets a config made by of(name) work without calling any setter.
         */
        private TPType tpType = TPType.SINGLE_THREAD_EXECUTOR;
        private boolean daemon;
        /**
         * Left null, getExecutor substitutes a new unbounded LinkedBlockingQueue.
         */
        private BlockingQueue<Runnable> workQueue;
        private Thread.UncaughtExceptionHandler eh;

        private TPConfig(String name) {
            this.name = name;
        }

        /**
         * @param name 线程名称
         * @return 线程池配置
         */
        public static TPConfig of(String name) {
            return new TPConfig(name);
        }

        /** 线程池类型 */
        public TPConfig tpType(TPType tpType) {
            this.tpType = tpType;
            return this;
        }

        /** 是否为守护线程 */
        public TPConfig daemon(boolean daemon) {
            this.daemon = daemon;
            return this;
        }

        /** 任务队列 */
        public TPConfig workQueue(BlockingQueue<Runnable> workQueue) {
            this.workQueue = workQueue;
            return this;
        }

        /** 未捕获异常处理器 */
        public TPConfig eh(Thread.UncaughtExceptionHandler eh) {
            this.eh = eh;
            return this;
        }
    }

    /**
     * 按配置创建线程池
     *
     * @param config 线程池配置
     * @return 线程池
     */
    public static ExecutorService getExecutor(TPConfig config) {
        // With the unbounded default queue, submissions wait in the queue instead of being
        // rejected.
        BlockingQueue<Runnable> workQueue = config.workQueue == null ? new LinkedBlockingQueue<>() : config.workQueue;
        switch (config.tpType) {
            case SINGLE_THREAD_EXECUTOR:
                // Core and maximum size are both 1, so the single worker is never retired while
                // idle and no second thread is started.
                return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue, r -> {
                    // The factory applies the name, daemon flag and handler to every thread it
                    // makes, including a replacement worker started after a task throws.
                    Thread thread = new Thread(r, config.name);
                    thread.setDaemon(config.daemon);
                    if (config.eh != null) thread.setUncaughtExceptionHandler(config.eh);
                    return thread;
                });
            default:
                // Rejects any type that has no branch in this switch.
                throw new IllegalArgumentException(String.valueOf(config.tpType));
        }
    }
}
