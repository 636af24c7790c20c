package app.elevation;

import android.content.Context;

import androidx.appcompat.widget.n;

import com.beingenious.pandaviewer.R;

import styling.UnitManager;

public final class ElevationStyle {
    public final float density;
    public final boolean enabled;

    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;

    public static final int shadowOffset;

    static {
        shadowOffset = (int) Math.round(5.1000000000000005);
    }

    public ElevationStyle(Context activity) {
        int i = R.attr.elevationOverlayEnabled;
        boolean enabled_ = UnitManager.b(activity, i, false);
        int o = n.o(activity, R.attr.elevationOverlayColor, 0);
        int o2 = n.o(activity, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor_ = n.o(activity, R.attr.colorSurface, 0);
        float density_ = activity.getResources().getDisplayMetrics().density;

        this.enabled = enabled_;
        this.overlayColor = o;
        this.accentColor = o2;
        this.surfaceColor = surfaceColor_;
        this.density = density_;
    }
}
