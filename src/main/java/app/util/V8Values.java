package app.util;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.utils.V8ObjectUtils;

/**
 * Helpers to extract Java values from V8 (J2V8) objects and always release J2V8 resources.
 */
public final class V8Values {

    public static Object extractValue(final Object v8Value) {
        try {
            return V8ObjectUtils.getValue(v8Value, ScriptValueAdapters.UNDEFINED_AS_NULL);
        } finally {
            // Released in finally, so the handle is freed even if getValue throws. Callers must
            // not use v8Value afterwards.
            if (v8Value instanceof Releasable) {
                ((Releasable) v8Value).release();
            }
        }
    }

}
