/*
 * Web module that holds a file URL, which starts as null.
 */
package app.widget;

import android.content.Context;

public final class CameraNode extends BaseWebModule {
    public String fileUrl = null;

    public CameraNode(Context context) {
        super(context);
    }
}
