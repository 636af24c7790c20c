/*
 * A SwitchCompat whose thumb takes the theme's primary color while checked and has no tint while
 * unchecked, with the tint reapplied on every setChecked call.
 */
package com.dratazo.components.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import theme.ThemeManager;

public class SwitchDynamicColor extends androidx.appcompat.widget.SwitchCompat {

    public SwitchDynamicColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        try {
            if (checked) {
                int color = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY);

                // MULTIPLY scales each thumb pixel by the color, so white parts show the primary
                // color exactly and darker parts stay darker.
                getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            else {
                getThumbDrawable().clearColorFilter();
            }
        }
        catch (Exception e) {
        }
    }
}
