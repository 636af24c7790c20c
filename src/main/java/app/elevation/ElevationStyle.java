/*
 * Reads elevation-overlay theme values from a Context once, in the constructor: whether overlays
 * are enabled, three colors and the display density. All of them are stored in final fields.
 */
package app.elevation;

import android.content.Context;

import com.beingenious.pandaviewer.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public final class ElevationStyle {
    public final float density;
    public final boolean enabled;

    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;

    public static final int shadowOffset;

    static {
        // Math.round of this double gives 5, which is cast from long to int.
        shadowOffset = (int) Math.round(5.1000000000000005);
    }

    public ElevationStyle(Context activity) {
        int i = R.attr.elevationOverlayEnabled;
        // Falls back to false when the theme does not resolve the attribute; each color below
        // falls back to 0 in the same way.
        boolean enabled_ = MaterialAttributes.resolveBoolean(activity, i, false);
        int o = MaterialColors.getColor(activity, R.attr.elevationOverlayColor, 0);
        int o2 = MaterialColors.getColor(activity, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor_ = MaterialColors.getColor(activity, R.attr.colorSurface, 0);
        float density_ = activity.getResources().getDisplayMetrics().density;

        this.enabled = enabled_;
        this.overlayColor = o;
        this.accentColor = o2;
        this.surfaceColor = surfaceColor_;
        this.density = density_;
    }
}
