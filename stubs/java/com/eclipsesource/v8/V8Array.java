// Stand-in for J2V8's V8Array on Rhino: a script array, also the argument list of Java callbacks.
package com.eclipsesource.v8;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        super(v8, v8.cx().newArray(v8.scope, 0));
    }

    V8Array(V8 v8, Scriptable js) {
        super(v8, js);
    }

    @Override
    public int getV8Type() {
        return V8_ARRAY;
    }

    public int length() {
        return ScriptRuntime.toInt32(ScriptableObject.getProperty(js(), "length"));
    }

    public Object get(int index) {
        return v8.toJava(ScriptableObject.getProperty(js(), index));
    }

    public String getString(int index) {
        // A non-string element ends in ClassCastException here, where J2V8 throws
        // V8ResultUndefined.
        return (String) get(index);
    }

    public int getInteger(int index) {
        // A non-number gives ClassCastException and a null gives NullPointerException, where J2V8
        // throws V8ResultUndefined.
        return ((Number) get(index)).intValue();
    }

    public V8Object getObject(int index) {
        Object value = get(index);
        return value instanceof V8Value ? (V8Object) value : null;
    }

    public V8Array getArray(int index) {
        Object value = get(index);
        return value instanceof V8Value ? (V8Array) value : null;
    }

    private V8Array pushJs(Object jsValue) {
        ScriptableObject.putProperty(js(), length(), jsValue);
        return this;
    }

    public V8Array push(int value) {
        return pushJs((double) value);
    }

    public V8Array push(double value) {
        return pushJs(value);
    }

    public V8Array push(boolean value) {
        return pushJs(value);
    }

    public V8Array push(String value) {
        return pushJs(value);
    }

    public V8Array push(V8Value value) {
        return pushJs(v8.toJs(value));
    }

    public V8Array pushNull() {
        return pushJs(null);
    }

    public V8Array pushUndefined() {
        return pushJs(org.mozilla.javascript.Undefined.instance);
    }

    Object[] toJsArgs() {
        Object[] args = new Object[length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = ScriptableObject.getProperty(js, i);
            if (args[i] == Scriptable.NOT_FOUND) {
                args[i] = org.mozilla.javascript.Undefined.instance;
            }
        }
        return args;
    }
}
