package app.util;

import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.TypeAdapter;

/**
 * The app's conversion of script values: undefined becomes null, everything else is converted as
 * usual.
 */
public final class ScriptValueAdapters {
    public static final TypeAdapter UNDEFINED_AS_NULL = new TypeAdapter() {
        @Override
        public Object adapt(int type, Object value) {
            return type == V8Value.UNDEFINED ? null : TypeAdapter.DEFAULT;
        }
    };
}
