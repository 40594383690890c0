package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.ArrayDeque;

/**
 * Thread class used to wait on event called and process all job objects one-by-
 * one in separate thread. If unlocked without any objects or must be stopped,
 * just call the unlock method without adding anything to it.
 * 
 * 
 */
public class QueuedThread<E> extends Thread {
    private static final String TAG = QueuedThread.class.getSimpleName();
    
    /**
     * Callback invoked for each queued element.
     * 
     * 
     */
    public interface Runnable<E> {
        public void run(E event);
    }

    private boolean mRunning;
    private Runnable<E> mRunnable;
    private ArrayDeque<E> queue;

    /**
     * Must be created on the main thread; otherwise the constructor throws.
     */
    public QueuedThread(Runnable<E> runnable) throws CalledFromWrongThreadException {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new CalledFromWrongThreadException(TAG + " must be instantiated from main thread");
        }

        queue = new ArrayDeque<E>();
        mRunnable = runnable;
    }

    @Override
    public void start() {
        // The flag is set before the thread starts, so run does not exit on its first check.
        mRunning = true;
        super.start();
    }

    @Override
    public void run() {
        while (mRunning) {
            // Waits only when the queue is empty; unlock or add wakes the thread.
            synchronized (queue) {
                if (queue.size() == 0 && mRunning) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // The queue is checked again because a wake-up may come from unlock with nothing
            // added.
            E e;
            synchronized (queue) {
                e = queue.poll();
            }
            if (e != null) {
                mRunnable.run(e);
            }
        }
    }

    /**
     * With first set, the element goes to the front and runs before the elements already queued.
     */
    public synchronized void add(E e, boolean first) {
        synchronized (queue) {
            if (first) {
                queue.addFirst(e);
            } else {
                queue.addLast(e);
            }
        }
        
        unlock();
    }
    
    public synchronized void add(E e) {
        add(e, false);
    }

    public synchronized void unlock() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Pending elements are dropped; the element already running still finishes.
     */
    public synchronized void stopRunning() {
        synchronized (queue) {
            queue.clear();
            mRunning = false;
        }
        unlock();
    }
}
