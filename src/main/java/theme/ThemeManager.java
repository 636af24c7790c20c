package theme;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.application.Application;

import java.util.HashMap;

/**
 * The app theme: its colors (from ThemeColors), whether a custom theme is built in, and the
 * values of the themed views.
 */
public final class ThemeManager {

    public enum ThemeColor {
        PRIMARY,
        SECONDARY,
        ACCENT
    }

    public enum ThemeKey {
        NAV_BAR_CENTER_VIEW,
        THUMB_PROJECT_RADIUS
    }

    public static ThemeManager instance;

    public final boolean customThemeEnabled;
    public final HashMap<ThemeKey, Object> values = new HashMap<>();

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public ThemeManager() {
        customThemeEnabled = Application.context.getResources().getBoolean(R.bool.custom_theme_enabled);
        // A negative radius keeps the card's own radius.
        values.put(ThemeKey.THUMB_PROJECT_RADIUS, -1f);
    }

    public int getColor(ThemeColor color) {
        return ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.valueOf(color.name()));
    }
}
