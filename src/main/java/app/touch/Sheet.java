package app.touch;

import android.app.Activity;

/**
 * A screen shown over the app that a tap dismisses; source names what opened it.
 */
public class Sheet extends Activity {
    public String source;
}
