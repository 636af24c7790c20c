/*
 * Configures a circular progress view as a thin, textless bar and lets callers switch between a
 * spinning indeterminate mode and a determinate mode that shows a value. The constructor records
 * the rim colour from the layout so that leaving indeterminate mode can restore it, and
 * setProgress does nothing while the bar spins.
 */
package com.dratazo.sdk.misc.controls.progressbars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import at.grabner.circleprogress.CircleProgressView;

public class PSCCircularProgressBar extends CircleProgressView {

    public Boolean indeterminate = Boolean.FALSE;

    public int originalRimColor;

    public PSCCircularProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Read after super has applied the XML attributes, so this is the layout's rim colour, not
        // the white used while spinning.
        originalRimColor = getRimColor();

        Resources r = getResources();

        setAutoTextSize(false);
        setTextSize(0);

        // Dimensions are in dp and converted to pixels for the screen density; for example, 2 dp
        // at density 3.0 gives a 6 px bar.
        setBarWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics())));
        setSpinningBarLength(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));
        setInnerContourSize(0);
        setOuterContourSize(0);

        setSpinSpeed(8);

        setSeekModeEnabled(false);
    }

    public void setIndeterminate(final Boolean indeterminate) {
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;

            if (this.indeterminate) {
                setRimColor(Color.parseColor("#FFFFFFFF"));
                spin();
            } else {
                setRimColor(originalRimColor);
                stopSpinning();
            }
        }
    }

    public void setProgress(final float progress) {
        // Values that arrive while spinning are dropped rather than stored, so callers must set
        // progress again after switching back.
        if (!indeterminate) {
            setValue(progress);
        }
    }
}
