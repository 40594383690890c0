/*
 * Runs subclass work on one shared, fixed-size pool of minimum-priority threads, with the backlog
 * ordered by priority. execute wraps each Runnable in a pooled Executable that carries two
 * priority keys. The PriorityBlockingQueue hands waiting tasks to free threads, highest primary
 * priority first, then highest secondary. Executables are reused: run returns one to a static free
 * list after its runnable finishes, and from takes from that list before allocating. All this
 * state is static, so every subclass shares the pool, queue and free list.
 */
package com.vallenex.android;

import android.os.Looper;

import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class MultithreadedExecutor implements Singleton {
    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 30;

    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static int threadCounter = 0;

    // The threadpool size is twice the number of cores
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final BlockingQueue<Runnable> EXECUTOR_QUEUE = new PriorityBlockingQueue<Runnable>();
    /**
     * Threads get a running-number name and MIN_PRIORITY, so this work yields to higher-priority
     * threads such as the UI thread.
     */
    private static final ThreadFactory LOW_PRIORITY_THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Data Collector " + (threadCounter++));
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };
    /**
     * Core and maximum sizes are equal, so the pool stays at CPU_COUNT * 2 threads and extra tasks
     * wait in the unbounded priority queue. A task that starts a new thread while the pool is
     * below core size skips the queue, and so skips the ordering.
     */
    protected static final ThreadPoolExecutor EXECUTOR_POOL = new ThreadPoolExecutor(CPU_COUNT * 2,
            CPU_COUNT * 2, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, EXECUTOR_QUEUE, LOW_PRIORITY_THREAD_FACTORY);

    private static class Executable implements Runnable, Comparable<Executable> {
        private static final String TAG = Executable.class.getSimpleName();

        private static ArrayList<Executable> pool = new ArrayList<Executable>();
        private static int createdCount = 0;

        private Runnable mRunnable;
        private String hash;
        private boolean executed;
        private long primaryPriority;
        private long secondaryPriority;

        /**
         * Takes the first free Executable, or allocates and counts a new one when the list is
         * empty and remove(0) throws. The hex hash is only used in the log.
         */
        private static Executable from(Runnable runnable, long primaryPriority, long secondaryPriority) {
            Executable ret;
            try {
                synchronized (pool) {
                    ret = pool.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {
                ret = new Executable();
                createdCount++;
            }

            ret.mRunnable = runnable;
            ret.hash = Integer.toHexString(runnable.hashCode());
            ret.executed = false;
            ret.primaryPriority = primaryPriority;
            ret.secondaryPriority = secondaryPriority;

            return ret;
        }

        private void recycle() {
            if (!executed) {
            }
            mRunnable = null;
            synchronized (pool) {
                pool.add(this);
            }
        }

        /**
         * It is recycled only after the runnable returns normally; if the runnable throws, the
         * Executable is not put back in the list.
         */
        @Override
        public void run() {
            Runnable runnable = mRunnable;
            if (runnable != null) {
                runnable.run();
                executed = true;

                recycle();
            }
        }

        @Override
        public int compareTo(Executable another) {
            // higher priorities are ordered first
            if (primaryPriority != another.primaryPriority) {
                // Never returns 0, so equal priorities are not stable; e.g. primaryPriority 5 against 3
                // gives -1 and 5 runs first, and secondaryPriority breaks ties the same way.
                return primaryPriority <= another.primaryPriority ? 1 : -1;
            } else {
                return secondaryPriority <= another.secondaryPriority ? 1 : -1;
            }
        }
    }

    protected static class ExecutorQueue extends LinkedBlockingQueue<Executable> {

        private static final long serialVersionUID = 3174147504181905404L;
    }

    private MinervaActivity activity;

    /**
     * Can be called from any thread; the main-thread check only feeds the log line.
     */
    protected final void execute(Runnable runnable, long primaryPriority, long secondaryPriority) {

        Executable executable = Executable.from(runnable, primaryPriority, secondaryPriority);
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        ItvLog.d(Executable.TAG, "adding " + executable.hash + " to queue on main thread " + onMainThread);

        EXECUTOR_POOL.execute(executable);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override
    public void cleanup() {
        activity = null;
    }
}
