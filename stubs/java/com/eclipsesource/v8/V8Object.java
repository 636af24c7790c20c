// Stand-in for J2V8's V8Object on Rhino: a script object, its properties, methods and Java callbacks.
package com.eclipsesource.v8;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {

    public V8Object(V8 v8) {
        this(v8, v8.cx().newObject(v8.scope));
    }

    V8Object(V8 v8, Scriptable js) {
        super(v8, js);
    }

    @Override
    public int getV8Type() {
        return V8_OBJECT;
    }

    V8Object put(String key, Object jsValue) {
        ScriptableObject.putProperty(js(), key, jsValue);
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, (double) value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, v8.toJs(value));
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object addUndefined(String key) {
        return put(key, org.mozilla.javascript.Undefined.instance);
    }

    public boolean contains(String key) {
        return ScriptableObject.hasProperty(js(), key);
    }

    public Object get(String key) {
        return v8.toJava(ScriptableObject.getProperty(js(), key));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public int getInteger(String key) {
        return ((Number) get(key)).intValue();
    }

    public V8Object getObject(String key) {
        Object value = get(key);
        return value instanceof V8Value ? (V8Object) value : null;
    }

    public V8Array getArray(String key) {
        Object value = get(key);
        return value instanceof V8Value ? (V8Array) value : null;
    }

    /** Own enumerable keys, as Object.keys gives them. */
    public String[] getKeys() {
        List<String> keys = new ArrayList<>();
        for (Object id : js().getIds()) {
            if (id instanceof String || id instanceof Number) {
                keys.add(id instanceof Number ? String.valueOf(((Number) id).intValue()) : (String) id);
            }
        }
        return keys.toArray(new String[0]);
    }

    public Object executeFunction(String name, V8Array parameters) {
        Object function = ScriptableObject.getProperty(js(), name);
        if (!(function instanceof Function)) {
            throw new IllegalStateException(name + " is not a function");
        }
        return v8.call((Function) function, js, parameters);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        if (result instanceof Releasable) {
            ((Releasable) result).release();
        }
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsName) {
        return put(jsName, v8.function(callback));
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String jsName) {
        return put(jsName, v8.function(callback));
    }

    /** Calls a public method of object by reflection, script arguments converted to its parameter types. */
    public V8Object registerJavaMethod(final Object object, String methodName, String jsName, final Class<?>[] types) {
        final Method method;
        try {
            method = object.getClass().getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        return registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = V8Value.class.isAssignableFrom(types[i]) ? parameters.get(i)
                            : Context.jsToJava(ScriptableObject.getProperty(parameters.js(), i), types[i]);
                }
                try {
                    return method.invoke(object, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, jsName);
    }

    /** The script value undefined, as V8.getUndefined() gives it. */
    public static class Undefined extends V8Object {
        /**
         * Both the runtime and the script object stay null, so adding, reading or checking a
         * property fails with a NullPointerException from Rhino, where J2V8's Undefined throws
         * UnsupportedOperationException.
         */
        Undefined() {
            super(null, null);
        }

        @Override
        public int getV8Type() {
            return UNDEFINED;
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public void release() {
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
