package components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.model.LoadPriority;
import ui.model.ViewProxy;

/** Drives ScriptManager as the script's transaction ops do, and records the scripts sent back. */
class Units extends ScriptManager {
    final List<String> scripts = new ArrayList<>();
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout stage = new FrameLayout(host);

    Units() {
        super("f1", "[{\"folders\":[]}]", null);
        host.setContentView(stage);
    }

    @Override
    public void executeScript(String script, ScriptCallback callback) {
        scripts.add(script);
    }

    static Map json(String text) {
        try {
            return new ObjectMapper().readValue(text.replace('\'', '"'), Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** createProxy + load, as the script's createProxy and load ops do. */
    <T extends ViewProxy> T create(String id, String data) {
        createProxy(id, json(data));
        ViewProxy p = proxyFor(id);
        p.onPause();
        return (T) p;
    }

    void set(String id, String prop, String value) {
        applyProperty(id, prop, value.startsWith("{") ? json(value) : json("{'v':" + value + "}").get("v"));
    }

    void call(String id, String method, Object... args) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object a : args) list.add(a instanceof String && ((String) a).startsWith("{") ? json((String) a) : a);
        dispatch(id, method, list);
    }

    /** Puts a unit on the stage at w x h and loads it, as the player does with the world's root. */
    void show(View v, int w, int h) {
        stage.addView(v, new FrameLayout.LayoutParams(w, h));
        ((ViewProxy) v).loadWithPriority(LoadPriority.IMMEDIATE);
        layout();
    }

    void layout() {
        ShadowLooper.idleMainLooper();
        stage.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        stage.layout(0, 0, 1000, 1000);
        ShadowLooper.idleMainLooper();
    }

    Bitmap draw() {
        layout();
        Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        stage.draw(new Canvas(b));
        return b;
    }

    /** Runs the main looper while background work (Glide, AsyncTask, pools) finishes. */
    boolean waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return done.getAsBoolean();
    }

    /** Lets the clock run frame by frame, as animators see it on a device. */
    void run(int ms) {
        for (int t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    boolean sent(String part) {
        for (String s : scripts) if (s.contains(part)) return true;
        return false;
    }
}
