// Stand-in for J2V8's V8ObjectUtils on Rhino: converts script objects and arrays to Java Maps and Lists
// and back. Functions are left out of maps (null in lists); undefined becomes null.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class V8ObjectUtils {
    private static final Object IGNORE = new Object();

    private V8ObjectUtils() {
    }

    public static Object getValue(Object value) {
        return getValue(value, null);
    }

    public static Object getValue(Object value, TypeAdapter adapter) {
        Object result = convert(value, adapter, new HashMap<V8Value, Object>());
        return result == IGNORE ? null : result;
    }

    public static Map<String, ? super Object> toMap(V8Object object) {
        return toMap(object, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ? super Object> toMap(V8Object object, TypeAdapter adapter) {
        return (Map<String, ? super Object>) getValue(object, adapter);
    }

    public static List<? super Object> toList(V8Array array) {
        return toList(array, null);
    }

    @SuppressWarnings("unchecked")
    public static List<? super Object> toList(V8Array array, TypeAdapter adapter) {
        return (List<? super Object>) getValue(array, adapter);
    }

    private static int typeOf(Object value) {
        if (value instanceof V8Value) {
            return ((V8Value) value).getV8Type();
        } else if (value instanceof Integer) {
            return V8Value.INTEGER;
        } else if (value instanceof Number) {
            return V8Value.DOUBLE;
        } else if (value instanceof Boolean) {
            return V8Value.BOOLEAN;
        } else if (value instanceof String) {
            return V8Value.STRING;
        }
        return V8Value.NULL;
    }

    /** seen maps each object already converted to its Java copy, so shared and cyclic references are kept. */
    private static Object convert(Object value, TypeAdapter adapter, Map<V8Value, Object> seen) {
        int type = typeOf(value);
        if (adapter != null) {
            Object adapted = adapter.adapt(type, value);
            if (adapted != TypeAdapter.DEFAULT) {
                return adapted;
            }
        }
        if (type == V8Value.UNDEFINED) {
            return null;
        } else if (type == V8Value.V8_FUNCTION) {
            return IGNORE;
        } else if (type == V8Value.V8_ARRAY) {
            V8Array array = (V8Array) value;
            if (seen.containsKey(array)) {
                return seen.get(array);
            }
            List<Object> list = new ArrayList<>();
            seen.put(array, list);
            for (int i = 0, n = array.length(); i < n; i++) {
                Object item = array.get(i);
                Object converted = convert(item, adapter, seen);
                list.add(converted == IGNORE ? null : converted);
                release(item);
            }
            return list;
        } else if (type == V8Value.V8_OBJECT) {
            V8Object object = (V8Object) value;
            if (seen.containsKey(object)) {
                return seen.get(object);
            }
            Map<String, Object> map = new HashMap<>();
            seen.put(object, map);
            for (String key : object.getKeys()) {
                Object item = object.get(key);
                Object converted = convert(item, adapter, seen);
                if (converted != IGNORE) {
                    map.put(key, converted);
                }
                release(item);
            }
            return map;
        }
        return value;
    }

    private static void release(Object value) {
        if (value instanceof V8Value) {
            ((V8Value) value).release();
        }
    }

    public static V8Object toV8Object(V8 v8, Map<String, ? extends Object> map) {
        V8Object object = new V8Object(v8);
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            Object value = getV8Result(v8, entry.getValue());
            String key = entry.getKey();
            if (value == null) {
                object.addNull(key);
            } else if (value instanceof V8Value) {
                object.add(key, (V8Value) value);
                if (value != entry.getValue()) {
                    ((V8Value) value).release();
                }
            } else if (value instanceof Number) {
                object.add(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                object.add(key, (boolean) (Boolean) value);
            } else {
                // Any other object is stored as its toString() text, where J2V8 throws
                // IllegalStateException for an unsupported type.
                object.add(key, value.toString());
            }
        }
        return object;
    }

    public static V8Array toV8Array(V8 v8, List<? extends Object> list) {
        V8Array array = new V8Array(v8);
        for (Object value : list) {
            pushValue(v8, array, value);
        }
        return array;
    }

    /** Maps and lists become new V8 objects and arrays; other values are returned as they are. */
    public static Object getV8Result(V8 v8, Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, ? extends Object> map = (Map<String, ? extends Object>) value;
            return toV8Object(v8, map);
        } else if (value instanceof List) {
            return toV8Array(v8, (List<?>) value);
        }
        return value;
    }

    public static void pushValue(V8 v8, V8Array array, Object value) {
        Object converted = getV8Result(v8, value);
        if (converted == null) {
            array.pushNull();
        } else if (converted instanceof V8Value) {
            array.push((V8Value) converted);
            if (converted != value) {
                ((V8Value) converted).release();
            }
        } else if (converted instanceof Number) {
            array.push(((Number) converted).doubleValue());
        } else if (converted instanceof Boolean) {
            array.push((boolean) (Boolean) converted);
        } else {
            // As in toV8Object, an unsupported type is pushed as its toString() text instead of
            // J2V8's IllegalStateException.
            array.push(converted.toString());
        }
    }
}
