/*
 * Stand-in for the Meridian SDK's request base class (the SDK itself can't be had).
 * It runs a request off the main thread and hands its result or error to the main thread;
 * after cancel() neither is delivered.
 */
package com.valrorio.meridian.requests;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MeridianRequest {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable error);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final ErrorListener errorListener;
    private volatile boolean canceled;

    protected MeridianRequest(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /** Runs on a background thread; its result goes to {@link #deliverResponse(Object)}. */
    protected abstract Object execute() throws Exception;

    /** Runs on the main thread, never after cancel(). */
    protected abstract void deliverResponse(Object result);

    public void sendRequest() {
        canceled = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                try {
                    result = execute();
                } catch (Throwable t) {
                    error = t;
                }
                final Object finalResult = result;
                final Throwable finalError = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canceled) {
                            return;
                        }
                        if (finalError == null) {
                            deliverResponse(finalResult);
                        } else if (errorListener != null) {
                            errorListener.onError(finalError);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        canceled = true;
    }
}
