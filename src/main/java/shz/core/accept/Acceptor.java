/*
 * Runs one background worker that drains work the subclass queues through offer(), calling
 * acceptable() and execute() in a loop until nothing has been accepted for gapMillis(). push()
 * offers data, then accept() starts the worker if it is stopped and awaken() frees a worker parked
 * in its finish wait. Between batches the worker checks stoppable(), runs finishCallback(), parks
 * on the finish condition and then pauses for delayMicros(). The worker holds lock for all of this
 * and gives it up only inside condition awaits, which is the only time awaken() can take it.
 */
package shz.core.accept;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import shz.core.ThreadHelp;

public abstract class Acceptor<T> {
    private final String threadName;
    private Executor executor;
    private final Lock lock;
    /**
     * Only finish is ever signalled, by awaken(); sleep and delay serve as timed pauses that
     * release the lock while they last.
     */
    private final Condition sleep, finish, delay;
    /**
     * stop starts true, so the first push() starts the worker; wait is set once a batch has gone
     * idle and stoppable() said no, and cleared when the finish wait ends.
     */
    private volatile boolean stop = true, wait;

    protected Acceptor(String threadName) {
        this.threadName = threadName;
        this.lock = new ReentrantLock();
        this.sleep = lock.newCondition();
        this.finish = lock.newCondition();
        this.delay = lock.newCondition();
    }

    protected Acceptor() {
        this.threadName = getClass().toGenericString();
        this.lock = new ReentrantLock();
        this.sleep = lock.newCondition();
        this.finish = lock.newCondition();
        this.delay = lock.newCondition();
    }

    /**
     * 空闲最大毫秒数(小于等于0表示永不空闲), 空闲时无内容可接收
     * 默认为0
     */
    protected long gapMillis() {
        return 0;
    }

    /**
     * 空闲等待毫秒数(小于等于0时取50), 空闲时无内容可接收
     * 默认为50
     **/
    protected long gapSleepMillis() {
        return 50;
    }

    /** 是否可处理内容, 如false则不执行接收动作 */
    protected abstract boolean acceptable();

    /** 发生异常时默认处理, 默认为printStackTrace() 方法 */
    protected void log(Throwable cause) {
        cause.printStackTrace();
    }

    /** 针对T类型的处理动作 */
    protected abstract void execute();

    /**
     * 处理完后暂停等待的微秒数(小于等于0表示不进行暂停)
     * 默认为0
     */
    protected long sleepMicros() {
        return 0;
    }

    /** 是否结束接收, 在空闲等待结束后进行此判断 */
    protected boolean stoppable() {
        return false;
    }

    /**
     * {@code finishCallback()}执行后最大阻塞的毫秒数(大于0表示等待的毫秒数，等于0表示永远等待，小于0表示不等待)
     * 默认为0
     */
    protected long finishMillis() {
        return 0;
    }

    /** 结束动作, 在{@code finishMillis()}之后执行, 报错能够走入{@code log()} 方法  */
    protected void finishCallback() {
    }

    /**
     * 全部接收完成后延迟执行接收的下一批逻辑的微秒数(小于等于0表示不延迟)
     * 默认为5000
     */
    protected long delayMicros() {
        return 5000;
    }

    /**
     * Each pass of the outer loop is one batch. The loop ends when stop is set, by stop() or
     * stoppable(), or when tryLock fails because another thread holds the lock.
     */
    private void run() {
        while (!stop && lock.tryLock()) {
            try {
                long idleMillis = 0, gapMillis = gapMillis(), gapSleepMillis = gapSleepMillis();
                // Idle polling happens only when gapMillis() is positive, and the pause is capped
                // at gapMillis. Example: gapMillis 120 and gapSleepMillis 50 leave the inner loop
                // at 150 ms idle, the first total at or above 120; gapMillis 0 leaves on the first
                // false acceptable().
                gapSleepMillis = gapMillis > 0 ? Math.min(gapMillis, gapSleepMillis <= 0 ? 50 : gapSleepMillis) : 0;
                while (!stop) {
                    boolean acceptable = false;
                    try {
                        acceptable = acceptable();
                    } catch (Throwable e) {
                        log(e);
                    }
                    if (acceptable) {
                        idleMillis = 0;
                        try {
                            execute();
                        } catch (Throwable e) {
                            log(e);
                        }
                        try {
                            long time = sleepMicros();
                            if (time > 0) {
                                // Awaiting the condition releases the lock for the pause, unlike
                                // the idle sleep below, which keeps it held.
                                sleep.await(time, TimeUnit.MICROSECONDS);
                            }
                        } catch (Throwable e) {
                            log(e);
                        }
                        continue;
                    } else if (gapSleepMillis == 0 || idleMillis >= gapMillis) {
                        break;
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(gapSleepMillis);
                    } catch (InterruptedException e) {
                    }
                    idleMillis += gapSleepMillis;
                }
                if (!stop) {
                    try {
                        // An exception here is logged and leaves stop false, so the worker goes on
                        // to its finish wait.
                        stop = stoppable();
                    } catch (Throwable e) {
                        log(e);
                    }
                }
                if (!stop) {
                    this.wait = true;
                } else {
                    continue;
                }
                if (stop) {
                    continue;
                }
                // finishMillis starts at 100, so a failing finishMillis() still gives a bounded
                // wait; curMillis marks when the callback started.
                long finishMillis = 100, curMillis = System.currentTimeMillis();
                try {
                    finishMillis = finishMillis();
                    finishCallback();
                } catch (Throwable e) {
                    log(e);
                }
                if (finishMillis > 0) {
                    // Remaining wait is the configured budget minus time the callback took; 0
                    // becomes 100 ms because 0 would mean waiting forever, and a negative result
                    // means the callback overran. A configured value of 0 or below is kept: 0 waits
                    // until the next push, below 0 does not wait.
                    long delta = finishMillis + curMillis - System.currentTimeMillis();
                    finishMillis = delta == 0 ? 100 : delta;
                }
                if (wait) {
                    try {
                        // The await releases the lock, so push() or stop() can signal finish
                        // through awaken(); with the default finishMillis() of 0 the worker parks
                        // until that happens.
                        if (finishMillis > 0) finish.await(finishMillis, TimeUnit.MILLISECONDS);
                        else if (finishMillis == 0) finish.await();
                    } catch (InterruptedException e) {
                        log(e);
                    }
                    wait = false;
                }
                long delayMicros = 0;
                try {
                    delayMicros = delayMicros();
                } catch (Throwable e) {
                    log(e);
                }
                // A negative finishMillis, configured or from an overrunning callback, shortens
                // the delay. Example: delayMicros 5000 and finishMillis -20 give 4980; a result of
                // 0 or below becomes 100.
                if (delayMicros > 0 && finishMillis < 0) {
                    long delta = delayMicros + finishMillis;
                    delayMicros = delta > 0 ? delta : 100;
                }
                try {
                    if (delayMicros > 0) delay.await(delayMicros, TimeUnit.MICROSECONDS);
                } catch (InterruptedException e) {
                    log(e);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Both the unlocked stop check and the recheck under the lock guard against starting twice; a
     * caller that loses the tryLock race returns without starting anything.
     */
    protected final void accept() {
        if (stop && lock.tryLock()) {
            try {
                if (!stop) {
                    return;
                }
                stop = false;
                if (executor == null) {
                    // Built once and reused across restarts: one daemon thread, room for one
                    // queued task, and eh() as its exception handler.
                    executor = ThreadHelp.getExecutor(ThreadHelp.TPConfig.of(threadName).tpType(ThreadHelp.TPType.SINGLE_THREAD_EXECUTOR)
                            .daemon(true).workQueue(new LinkedBlockingQueue<>(1)).eh(eh()));
                }
            } finally {
                lock.unlock();
            }
            // Submitted after unlock: run() uses tryLock, and a worker that started while this
            // lock was still held would exit at once and leave the acceptor dead.
            executor.execute(this::run);
        }
    }

    /** 自定义异常处理 */
    protected Thread.UncaughtExceptionHandler eh() {
        return null;
    }

    protected final void awaken() {
        // The unlocked check skips the lock when no worker is waiting, and the recheck under the
        // lock catches a worker that has cleared wait since. If the lock is busy, nothing is
        // signalled.
        if (wait && lock.tryLock()) {
            try {
                if (!wait) {
                    return;
                }
                wait = false;
                finish.signal();
            } catch (Throwable t) {
                log(t);
            } finally {
                lock.unlock();
            }
        }
    }

    public final boolean isStop() {
        return stop;
    }

    public final synchronized void stop() {
        if (stop) {
            return;
        }
        // Setting stop makes both loops in run() exit, and awaken() frees a worker parked in the
        // finish await so it can see the flag.
        stop = true;
        awaken();
    }

    public final void push(T t) {
        if (offer(t)) {
            accept();
            awaken();
        }
    }

    protected abstract boolean offer(T t);

    public final void push(Collection<T> dataset) {
        if (offer(dataset)) {
            accept();
            awaken();
        }
    }

    /**
     * Offers every element even after one succeeds and returns true if at least one was taken; an
     * empty collection returns false, so push() does nothing.
     */
    protected boolean offer(Collection<T> dataset) {
        boolean anyOffered = false;
        for (T t : dataset) {
            boolean offered = offer(t);
            if (!anyOffered) anyOffered = offered;
        }
        return anyOffered;
    }
}
