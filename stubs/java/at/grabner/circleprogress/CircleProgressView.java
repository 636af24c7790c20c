// Stand-in for Circle-Progress-View's CircleProgressView (not served): a ring showing a value from
// 0 to 100, or a spinning bar while indeterminate. Only the members the app calls.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value = 0;
    private float maxValue = 100;
    private float spinningBarLength = 42;
    private float spinSpeed = 2.8f;
    private float spinAngle = 0;
    private boolean spinning = false;
    private int barColor = 0xFF4C96EB;
    private int spinBarColor = 0xFF4C96EB;
    private boolean autoTextSize = true;
    private boolean seekModeEnabled = false;
    private int innerContourSize = 0;
    private int outerContourSize = 0;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xAA83D0E9);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setBarWidth(40);
    }

    public int getRimColor() {
        return rimPaint.getColor();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        invalidate();
    }

    public void setAutoTextSize(boolean autoTextSize) {
        this.autoTextSize = autoTextSize;
    }

    public void setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
    }

    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
        rimPaint.setStrokeWidth(barWidth);
        invalidate();
    }

    public void setSpinningBarLength(float degrees) {
        spinningBarLength = degrees;
    }

    public void setInnerContourSize(int size) {
        innerContourSize = size;
    }

    public void setOuterContourSize(int size) {
        outerContourSize = size;
    }

    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    /**
     * This stub only stores the flag and nothing reads it, whereas the library's seek mode lets a
     * touch set the value.
     */
    public void setSeekModeEnabled(boolean enabled) {
        seekModeEnabled = enabled;
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(value, maxValue));
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Contour sizes only shrink the ring in this stub, while the library also draws the inner
        // and outer contour circles.
        float inset = barPaint.getStrokeWidth() / 2 + innerContourSize + outerContourSize;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        barPaint.setColor(spinning ? spinBarColor : barColor);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle - 90, spinningBarLength, false, barPaint);
            spinAngle = (spinAngle + spinSpeed) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, -90, 360 * value / maxValue, false, barPaint);
            // With auto text size on, which is the default here, this stub draws no text, whereas
            // the library sizes the value text to fit.
            if (textPaint.getTextSize() > 0 && !autoTextSize) {
                canvas.drawText(Math.round(value) + "", bounds.centerX(), bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }
}
