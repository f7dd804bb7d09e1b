/*
 * Runs callables on a shared background thread pool and hands each result to a callback on the
 * main thread, using one enum-held executor and a main-looper handler.
 */
package com.dormero.facecensor.video.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum AsyncRunner {
    INSTANCE;
    
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final ExecutorService executor = new ThreadPoolExecutor(1, 3, 1, TimeUnit.SECONDS, workQueue);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onResult(T t);
    }

    // Runs the callable in the background and delivers its result (null on failure) on the main thread.
    public static <T> void runAsync(Callable<T> callable, Callback<T> callback) {
        INSTANCE.executor.execute(new Runnable() {
            public void run() {
                T val = null;
                try {
                    val = callable.call();
                } catch (Exception e) {
                }
                final T finalVal = val;

                // The callback always runs on the main thread, in the order the tasks finish.
                AsyncRunner.INSTANCE.mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onResult(finalVal);
                    }
                });

            }
        });
    }

    public Queue<Runnable> getQueue() {
        return this.workQueue;
    }

    /**
     * True when no task waits in the queue; a task that is already running has left the queue, so
     * it does not count.
     */
    public static boolean isIdle() {
        return INSTANCE.getQueue().size() == 0;
    }
}
