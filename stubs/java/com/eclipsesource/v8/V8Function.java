// Stand-in for J2V8's V8Function on Rhino: a script function that Java can call.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    public V8Function(V8 v8, JavaCallback callback) {
        super(v8, v8.function(callback));
    }

    V8Function(V8 v8, Scriptable js) {
        super(v8, js);
    }

    @Override
    public int getV8Type() {
        return V8_FUNCTION;
    }

    /** A null receiver calls the function on the global object; null parameters pass no arguments. */
    public Object call(V8Object receiver, V8Array parameters) {
        return v8.call((Function) js(), receiver == null || receiver.isUndefined() ? v8.scope : receiver.js(), parameters);
    }
}
