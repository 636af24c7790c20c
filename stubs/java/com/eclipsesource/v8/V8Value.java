// Stand-in for J2V8's V8Value on Rhino: a handle on one script value of a V8 runtime.
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;

public abstract class V8Value implements Releasable {
    public static final int NULL = 0;
    public static final int UNKNOWN = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    protected V8 v8;
    Scriptable js;
    private boolean released;

    V8Value(V8 v8, Scriptable js) {
        this.v8 = v8;
        this.js = js;
    }

    Scriptable js() {
        if (released) {
            // J2V8 throws java.lang.Error with this message for a released handle; this stub
            // throws IllegalStateException instead.
            throw new IllegalStateException("Object released");
        }
        return js;
    }

    public V8 getRuntime() {
        return v8;
    }

    public abstract int getV8Type();

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void release() {
        released = true;
    }

    public void close() {
        release();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof V8Value && ((V8Value) other).js == js;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(js);
    }
}
