/*
 * Styles one publication card from the current theme: the card's corner radius, the grey cancel
 * icon, the PRIMARY progress bar colors and the ACCENT action button background.
 * PublicationViewHolder.updateView posts this task to the card's view.
 */
package app.publications;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import theme.ThemeManager;

public final class ApplyThemeTask implements Runnable {
    public final PublicationViewHolder holder;

    public ApplyThemeTask(PublicationViewHolder publicationViewHolder) {
        this.holder = publicationViewHolder;
    }

    @Override
    public final void run() {
        int color = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY);
        Drawable drawable = PSCHelper.RESOURCE().getDrawable(R.drawable.psc_icon_stop28dp);
        ThemeManager themeManager = ThemeManager.getInstance();
        ThemeManager.ThemeKey radiusKey = ThemeManager.ThemeKey.THUMB_PROJECT_RADIUS;
        // The value is cast and unboxed from the theme map, so a missing entry for this key throws
        // NullPointerException. A negative value leaves the card's current radius unchanged.
        float floatThemeValue = (Float) themeManager.values.get(radiusKey);
        if (floatThemeValue >= 0.0f) {
            this.holder.cardView.setRadius(floatThemeValue);
        }
        Drawable colorDrawable = PSCHelper.RESOURCE().colorDrawable(drawable, Color.parseColor("#CCCCCC"));
        this.holder.progressCancelIcon.setImageDrawable(colorDrawable);
        // The bar and its spinner both use the PRIMARY color that was read at the start of run.
        this.holder.progressBar.setBarColor(color);
        this.holder.progressBar.setSpinBarColor(color);
        this.holder.actionButton.setBackgroundColor(ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.ACCENT));
    }
}
