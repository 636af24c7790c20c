/*
 * Runs as the second stage of startup, after InitTask has loaded stored state, and uses the
 * owner's activity to fill the static screen fields of DeviceInfo. It measures the default display
 * and caches system bar sizes, then probes device capabilities and makes sure a ProxyFactory
 * instance exists. Last, it marks the viewer initialized and runs the caller's callback.
 */
package app.viewer2;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Objects;

import ui.model.ProxyFactory;

import app.util.DeviceInfo;

final class DisplayInitTask implements Runnable {
    private final InitTask owner;

    public DisplayInitTask(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Activity activity = owner.activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        DeviceInfo.screenDensity = displayMetrics.density;
        DeviceInfo.screenWidth = displayMetrics.widthPixels;
        DeviceInfo.screenHeight = displayMetrics.heightPixels;

        try {
            Point displaySize = new Point();
            // getRealSize reports the full display, so its width and height replace the metrics
            // values just stored; if it throws, the metrics values are kept.
            display.getRealSize(displaySize);
            DeviceInfo.screenWidth = displaySize.x;
            DeviceInfo.screenHeight = displaySize.y;
        } catch (Exception e) {
            DeviceInfo.screenWidth = displayMetrics.widthPixels;
            DeviceInfo.screenHeight = displayMetrics.heightPixels;
        }

        try {
            DeviceInfo.cacheSystemBarSizes(activity);
        } catch (Exception e) {
            // On failure all three bar sizes become zero rather than keeping earlier values.
            DeviceInfo.statusBarHeight = 0;
            DeviceInfo.navigationBarHeight = 0;
            DeviceInfo.navigationBarWidth = 0;
        }

        DeviceInfo.supportsGles3();
        DeviceInfo.getMaxTextureSize();
        DeviceInfo.isArtRuntime();

        if (ProxyFactory.instance == null) {
            ProxyFactory.instance = new ProxyFactory();
        }
        Objects.requireNonNull(ProxyFactory.instance);

        // Set before the callback, so code in the callback already sees initialized as true.
        owner.viewer.initialized = true;

        Runnable callback = owner.callback;
        if (callback != null) {
            callback.run();
        }
    }

}
