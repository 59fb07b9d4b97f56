/*
 * Wraps a MethodChannel.Result so that each reply is posted to the main looper instead of running
 * on the caller's thread. The wrapped result is called later, in the order the replies were
 * posted.
 */
package com.melleria.plugin.native_handler.model;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a method call on the main thread, so work running on another thread can reply to Dart.
 */
public class MethodResultWrapper implements MethodChannel.Result {

    private final MethodChannel.Result methodResult;
    /**
     * Bound to the main looper when the wrapper is built, whatever thread builds it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MethodResultWrapper(MethodChannel.Result result) {
        this.methodResult = result;
    }

    @Override
    public void success(final Object result) {
        handler.post(() -> methodResult.success(result));
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(() -> methodResult.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(methodResult::notImplemented);
    }
}
