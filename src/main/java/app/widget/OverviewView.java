/*
 * A LayerView whose content view is the "overview" proxy from the script manager. It drops every
 * touch event while user interaction is off.
 */
package app.widget;

import android.content.Context;
import android.view.MotionEvent;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class OverviewView extends LayerView {
  public OverviewView(Context context) {
    super(context);
  }

  @Override
  public LayerView getContentView() {
    return (LayerView) ((ScriptManager)this.manager).proxyFor("overview");
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
    if (!this.getUserInteraction()) {
      // Returning false without calling super means neither this view nor its children see the
      // event.
      return false;
    } else {
      return super.dispatchTouchEvent(motionEvent);
    }
  }
}
