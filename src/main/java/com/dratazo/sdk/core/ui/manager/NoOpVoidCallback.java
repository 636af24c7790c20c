/*
 * JavaVoidCallback whose invoke ignores its receiver and arguments; PSCV8Manager keeps one
 * instance as noOpCallback.
 */
package com.dratazo.sdk.core.ui.manager;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public final class NoOpVoidCallback implements JavaVoidCallback {
    @Override
    public final void invoke(final V8Object receiver, final V8Array parameters) {
    }
}
