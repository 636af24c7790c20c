/*
 * Lazily created singleton that caches three app colours from AppResources, keyed by the SDK's
 * appearance-colour enum. The colours are read only once, in the constructor, and getColor returns
 * 0 for any key without a stored value.
 */
package theme;

import app.config.AppResources;

import com.dratazo.sdk.external.PSCHelper;

import java.util.HashMap;

public final class ThemeColors {
    public static ThemeColors instance = null;
    public HashMap<PSCHelper.PSCAppearanceColor, Integer> colors;

    /**
     * The method is synchronized on the class and the inner block locks the same monitor again.
     * That lock is reentrant, so creation happens once.
     */
    public static synchronized ThemeColors getInstance() {
        ThemeColors themeColors;
        synchronized (ThemeColors.class) {
            if (instance == null) {
                instance = new ThemeColors();
            }
            themeColors = instance;
        }
        return themeColors;
    }

    public ThemeColors() {
        Integer primary;
        Integer secondary;
        Integer accent;
        HashMap<PSCHelper.PSCAppearanceColor, Integer> hashMap = new HashMap<>();
        primary = AppResources.getColor("colorPrimary");

        hashMap.put(PSCHelper.PSCAppearanceColor.PRIMARY, primary);

        secondary = AppResources.getColor("colorSecondary");
        hashMap.put(PSCHelper.PSCAppearanceColor.SECONDARY, secondary);

        accent = AppResources.getColor("colorAccent");
        hashMap.put(PSCHelper.PSCAppearanceColor.ACCENT, accent);

        this.colors = hashMap;
    }

    /**
     * A missing map, a missing key or a null stored colour all give 0. For example, any key other
     * than PRIMARY, SECONDARY or ACCENT returns 0.
     */
    public final int getColor(PSCHelper.PSCAppearanceColor pSCAppearanceColor) {
        Integer num;
        HashMap<PSCHelper.PSCAppearanceColor, Integer> hashMap = this.colors;
        Integer num2 = null;
        if (hashMap != null) {
            num = hashMap.get(pSCAppearanceColor);
        } else {
            num = null;
        }
        if (num != null) {
            num2 = num;
        }
        if (num2 == null) {
            return 0;
        }
        return num2.intValue();
    }
}
