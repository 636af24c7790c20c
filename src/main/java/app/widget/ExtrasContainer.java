/*
 * BaseWebModule subtype adding a string-keyed extras map and a long loadedAt that starts at -1.
 */
package app.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class ExtrasContainer extends BaseWebModule {

    public Map<String, Object> extras = new HashMap<>();
    public long loadedAt = -1L;

    public ExtrasContainer(Context context) {
        super(context);
    }

}
