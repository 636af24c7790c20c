/*
 * JavaVoidCallback whose invoke does nothing; the manager keeps one instance of it as
 * emptyCallback.
 */
package com.dratazo.sdk.core.ui.manager;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public final class EmptyVoidCallback implements JavaVoidCallback {
    @Override
    public final void invoke(final V8Object receiver, final V8Array parameters) {
    }
}
