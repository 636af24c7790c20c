/*
 * BaseWebModule subtype adding two raw-typed maps, attributes and params, each empty per new
 * instance.
 */
package app.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AttributeContainer extends BaseWebModule {

    public Map attributes = new HashMap();
    public Map params = new HashMap();

    public AttributeContainer(Context context) {
        super(context);
    }

}
