/*
 * Saves the captured photo data under the element id, then notifies the camera view's script
 * proxy. It builds a JavaScript call that fires 'capturedPhoto' with the element id and photo
 * data, and runs it through the view's manager.
 */
package app.widget;

import app.util.FileResources;
import callback.ResultCallback;
import style.FontStyleUtils;

public final class PhotoCaptureCallback implements ResultCallback {
    public final CameraView description;
    public final String photoData;
    public final String elementId;

    @Override
    public final void onResult(Object obj) {
        // The save runs before the script, so the resource exists by the time script code reacts.
        FileResources.saveImageResource(this.photoData, this.elementId);
        String script = FontStyleUtils.appendAll(new StringBuilder().append("window.core.triggerFunction('").append(this.description.proxyId).append("', 'capturedPhoto', ['").append(this.elementId).append("', '"), this.photoData, "'])");
        this.description.manager.executeScript(script, null);
    }

    public PhotoCaptureCallback(CameraView cameraView, String str, String str2) {
        this.description = cameraView;
        this.photoData = str;
        this.elementId = str2;
    }
}
