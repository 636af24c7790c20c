/*
 * Web module that overlays a native text field. loadWebView builds the field once on the UI thread
 * from the params, and destroyWebView removes it so the next load builds a fresh one. Typed text
 * is mirrored into value. When debouncing is configured, each change and each "validate" event
 * reports the value through a throttle that fires the "onValidated" marker and asks the script
 * side to notify units. Script events set, clear and focus the text, and the soft keyboard is
 * hidden on validation, on destroy and when opacity drops to zero.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import anim.AnimationTarget;
import app.util.ActivityUtils;
import app.util.JsonBridge;
import app.util.Throttle;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class TextInputView extends ParamWebModule {
    public EditText inputView = null;
    /**
     * Created only when the "debounce" param is true; without it, this class never reports a
     * change.
     */
    public Throttle debouncer = null;
    /**
     * Mirrors the field's text; setText stores it even before the field exists, and getInputValue
     * returns it then.
     */
    public String value = "";
    /**
     * One shared runnable, so every report hands the throttle the same task.
     */
    public ValueReporter changeTask = new ValueReporter();

    // Fires the "onValidated" marker with the current value, then notifies the units.
    public final class ValueReporter implements Runnable {
        @Override
        public final void run() {
            HashMap hashMap = new HashMap();
            hashMap.put("inputValue", TextInputView.this.value);

            TextInputView view = TextInputView.this;
            Iterator it = view.markers.keySet().iterator();
            while (true) {
                if (it.hasNext()) {
                    String markerKey = (String)it.next();
                    // The loop stops at the first marker whose id is "onValidated", whose payload
                    // is the value as JSON such as {"inputValue":"abc"}; notifyUnits runs even
                    // when no marker matched.
                    if ("onValidated".equals(((Map) view.markers.get(markerKey)).get("id"))) {
                        ((ScriptManager) view.manager).executeScript("window.core.triggerEvent('" + view.proxyId + "', 'MARKER', ['" + markerKey + "', " + JsonBridge.toJson(hashMap, null) + "])", null);
                        break;
                    }
                } else {
                    break;
                }
            }

            ((ScriptManager) TextInputView.this.manager).executeScript("window.core.triggerFunction('" + TextInputView.this.proxyId + "', 'notifyUnits')", null);
        }
    }

    public TextInputView(Context context) {
        super(context);
    }

    @Override
    public final void loadWebView() {
        super.loadWebView();

        final TextInputView that = TextInputView.this;
        Runnable mounter = new Runnable() {
            @Override
            public final void run() {
                // The null check keeps repeated loads from adding a second field.
                if (TextInputView.this.inputView == null) {
                    TextInputView.this.inputView = new EditText(TextInputView.this.getContext());
                    TextInputView.this.inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    TextInputView.this.inputView.setHint((String) TextInputView.this.params.get("placeholder"));
                    // The configured size is halved before use, so 32 becomes 16 in EditText's
                    // default scaled-pixel unit.
                    TextInputView.this.inputView.setTextSize(((Number) TextInputView.this.params.get("textSize")).floatValue() / 2.0f);

                    String textAlign = (String) TextInputView.this.params.get("textAlign");
                    int gravity;
                    // "right" aligns to the end, "center" centers both ways, and any other or
                    // missing value aligns to the start; both non-center cases center vertically.
                    if (textAlign != null) {
                        if (textAlign.equals("right")) {
                            gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        } else if (textAlign.equals("center")) {
                            gravity = Gravity.CENTER;
                        } else {
                            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        }
                    } else {
                        gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    }
                    TextInputView.this.inputView.setGravity(gravity);
                    // Color.parseColor throws on a color string it cannot parse.
                    TextInputView.this.inputView.setTextColor(Color.parseColor((String) TextInputView.this.params.get("textColor")));

                    // A 1-pixel black outline rectangle replaces the field's default background.
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                    shapeDrawable.getPaint().setColor(Color.BLACK);
                    shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                    shapeDrawable.getPaint().setStrokeWidth(1.0f);
                    TextInputView.this.inputView.setPadding(2, 0, 2, 0);
                    TextInputView.this.inputView.setBackground(shapeDrawable);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    TextInputView.this.addView(TextInputView.this.inputView, params);

                    if ((Boolean)TextInputView.this.params.get("debounce")) {
                        TextInputView.this.debouncer = new Throttle(((Number)TextInputView.this.params.get("debounceTime")).longValue());
                    }

                    TextInputView.this.inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public final void afterTextChanged(Editable s) {}

                        @Override
                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Every change updates value, but only a debounced field schedules a
                            // report.
                            TextInputView.this.value = TextInputView.this.inputView.getText().toString();
                            if (TextInputView.this.debouncer != null) {
                                TextInputView.this.debouncer.runThrottled(TextInputView.this.changeTask);
                            }
                        }
                    });
                }
            }
        };

        // Views may only be touched on the UI thread, so the mounter runs inline there and is
        // posted otherwise.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            mounter.run();
        }
        else {
            that.post(mounter);
        }
    }

    @Override
    public final void destroyWebView() {
        final TextInputView that = TextInputView.this;
        Runnable unmounter = new Runnable() {
            @Override
            public final void run() {
                // Clearing the reference lets the next loadWebView create the field again.
                if (that.inputView != null) {
                    that.removeView(that.inputView);
                    that.inputView = null;
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            unmounter.run();
        }
        else {
            that.post(unmounter);
        }
    }

    public final void dispatchEvent(String name, Object args) {
        // Validate only acts when a debouncer exists: it reports through the throttle and hides
        // the keyboard if the field is focused. Without one, it falls through and matches no other
        // event.
        if (name.equals("validate")) {
            if (this.debouncer != null) {
                this.debouncer.runThrottled(this.changeTask);
                this.hideKeyboard(Boolean.valueOf(true));
                return;
            }
        }
        if (name.equals("setText")) {
            if (args instanceof ArrayList) {
                Object obj = ((ArrayList)args).get(0);
                if (obj instanceof Map) {
                    Map map = (Map)obj;
                    // The value is stored before the field is touched, so it survives when there
                    // is no field. Setting text on a live field also fires the text watcher, which
                    // re-reads the value and, when debounced, schedules a report.
                    String text = this.value = ((String)map.get("text"));
                    if (this.inputView != null) {
                        this.inputView.setText(text);
                    }
                }
            }
        } else {
            if (name.equals("clearText")) {
                if (this.inputView != null) {
                    // Clearing goes through the text watcher, which sets value to the empty
                    // string; with no field, the stored value is kept.
                    this.inputView.getText().clear();
                    return;
                }
            }
            if (name.equals("focusText")) {
                View view = this.inputView;
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }

    public String getInputValue() {
        // Returns the live text when the field exists, otherwise the last stored value.
        if (this.inputView != null) {
            return this.inputView.getText().toString();
        }
        return this.value;
    }

    @Override
    public final AnimationTarget animateOpacity(Number opacity) {
        // A fully transparent field hides the keyboard even when unfocused.
        if (opacity.doubleValue() == 0) {
            this.hideKeyboard(Boolean.valueOf(false));
        }

        return super.animateOpacity(opacity);
    }

    // With onlyIfFocused set, the keyboard is only hidden while the field has focus.
    public final void hideKeyboard(Boolean onlyIfFocused) {
        // Focus is cleared when held, then the window's soft input is hidden through the current
        // activity's input method service.
        if (this.inputView != null && (!onlyIfFocused || this.inputView.hasFocus())) {
            if (this.inputView.hasFocus()) {
                this.inputView.clearFocus();
            }

            ((InputMethodManager) ActivityUtils.getCurrentActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.inputView.getWindowToken(), 2);
        }
    }

    @Override
    public void setOpacity(Number opacity) {
        if (opacity.doubleValue() == 0) {
            this.hideKeyboard(Boolean.valueOf(false));
        }

        super.setOpacity(opacity);
    }

    @Override
    public final void onDestroy() {
        // The keyboard is dismissed only if the field has focus, before the base teardown.
        this.hideKeyboard(Boolean.valueOf(true));
        super.onDestroy();
    }
}
