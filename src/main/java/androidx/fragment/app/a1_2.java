package androidx.fragment.app;

import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.TypeAdapter;

/**
 * The app's conversion of script values: undefined becomes null, everything else is converted as
 * usual.
 */
public final class a1_2 {
    public static final TypeAdapter a = new TypeAdapter() {
        @Override
        public Object adapt(int type, Object value) {
            return type == V8Value.UNDEFINED ? null : TypeAdapter.DEFAULT;
        }
    };
}
