/*
 * Runs work off the main thread and delivers results back on it through one shared singleton.
 * callAsync wraps a Callable so that its result, or null if it throws, reaches a callback on the
 * main looper. Task is a Runnable with chained setters; its run sends message 3 when it starts,
 * then 0 with the result or 1 with the exception. The main-thread handler turns these codes into
 * calls on the task's success, error and completion callbacks.
 */
package com.dormero.facecensor.imaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum TaskRunner {


    INSTANCE;

    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * With an unbounded queue the pool never grows past its single core thread, so submitted work
     * runs one item at a time, in order.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 5,
            1, TimeUnit.SECONDS, workQueue);

    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Task task = (Task) msg.obj;
            // Runs on the main thread. Codes 0 and 1 deliver the result or the error before
            // completeListener gets false, and code 3, sent when the task starts, gives
            // completeListener true.
            switch (msg.what) {
                case 0:
                    if (task.successCallback != null) task.successCallback.accept(task.result);
                    if (task.completeListener != null)
                        task.completeListener.onFinished(false);
                    break;
                case 1:
                    if (task.errorCallback != null) task.errorCallback.accept(task.error);
                    if (task.completeListener != null)
                        task.completeListener.onFinished(false);
                    break;
                case 3:
                    if (task.completeListener != null)
                        task.completeListener.onFinished(true);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };


    public static void post(Runnable runnable) {
        INSTANCE.mainHandler.post(runnable);
    }

    /**
     * delay is in milliseconds.
     */
    public static void postDelayed(Runnable runnable, int delay) {
        INSTANCE.mainHandler.postDelayed(runnable, delay);
    }

    public static <T> void callAsync(final Callable<T> callable, final ResultCallback<T> callback) {

        INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;

                try {
                    // Any exception becomes a null result, so the callback cannot tell a failure
                    // from a callable that returned null.
                    result = callable.call();
                } catch (Exception e) {
                    result = null;
                }

                final T subResult = result;
                INSTANCE.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(subResult);
                    }
                });
            }
        });
    }

    /**
     * Set the callable before execute: run calls it directly, and a null callable ends on the
     * error path as a NullPointerException.
     */
    public static class Task<T> implements Runnable {

        private ResultCallback<T> successCallback;
        private ResultCallback<Throwable> errorCallback;
        private BoolCallback completeListener;
        private Thread worker;

        private Callable<T> callable;
        private T result;
        private Throwable error;
        private Tag tag;

        public Task(Tag tag) {
            this.tag = tag;
        }

        public Task<T> setSuccessCallback(ResultCallback<T> successCallback) {
            this.successCallback = successCallback;
            return this;
        }

        public Task<T> setCompleteListener(BoolCallback completeListener) {
            this.completeListener = completeListener;
            return this;
        }

        public Task<T> setCallable(Callable<T> callable) {
            this.callable = callable;
            return this;
        }

        public void execute() {
            TaskRunner.INSTANCE.executor.execute(this);
        }

        public Task<T> setErrorCallback(ResultCallback<Throwable> errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        @Override
        public void run() {
            worker = Thread.currentThread();
            // Sent before the callable runs, so completeListener is told true on the main thread
            // before the result or error message arrives.
            INSTANCE.mainHandler.obtainMessage(3, this).sendToTarget();
            try {
                result = callable.call();
                INSTANCE.mainHandler.obtainMessage(0, this).sendToTarget();
            } catch (Exception e) {
                error = e;
                INSTANCE.mainHandler.obtainMessage(1, this).sendToTarget();
                return;
            }
            // clear the worker's interrupted flag
            Thread.interrupted();
        }
    }

    public interface ResultCallback<T> {
        void accept(T t);
    }

    public interface BoolCallback {
        void onFinished(boolean success);
    }

    public interface Tag {
    }

}
