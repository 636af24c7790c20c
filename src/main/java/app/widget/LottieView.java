/*
 * Hosts a Lottie animation whose frame follows playback, sync values or set times, and fires
 * script markers as frames are crossed. Frame changes funnel into seekToFrame. While the view is
 * active, it runs a SeekTask on the UI thread, which loads the animation view on first use and
 * then applies an AnimationStep. While inactive, it only fires markers, records the frame and
 * syncs. These tasks and the sync conversions between frames and 0–100 percentages share the
 * frame, frame count, repeat count and marker lists.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.config.AppGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.util.AssetFiles;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;

public final class LottieView extends MarkerAnimationView {
    /**
     * Stays null until loadAnimation creates it; while null, setSpeed does nothing and
     * AnimationStep skips setting progress.
     */
    public LottieAnimationView animationView = null;

    public int currentFrame = 0;
    public int frameCount = 0;
    public float speed = 1f;
    /**
     * When true, seeks still fire markers and sync but leave the drawn progress unchanged.
     */
    public Boolean progressFrozen = false;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With user interaction off, the event is not consumed and never reaches child views.
        if (!this.getUserInteraction()) {
          return false;
        }

        return super.dispatchTouchEvent(event);
    }

    public LottieView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Finds the resource with id "animationFolder" whose path ends in "-extract/" and swaps that
     * suffix for ".zip" ("intro-extract/" becomes "intro.zip"). It returns the cached file's path
     * if that file exists, otherwise null.
     */
    private String getAnimationFolderPath() {
        Object listObj = this.data.get("resources");
        if (listObj instanceof ArrayList) {
            ArrayList list = (ArrayList)listObj;
            if (list.size() > 0) {
                for (Object r : list) {
                    if (((Map)r).get("id").equals("animationFolder")) {
                        String resPath = (String)((Map)r).get("path");
                        if (resPath.endsWith("-extract/")) {
                            File file = AssetFiles.getCacheFile(resPath.replace("-extract/", ".zip"));
                            if (file.exists()) {
                                return file.getPath();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Creates the animation view on first use; onLoaded runs once loading is done or not needed.
    public static boolean loadAnimation(final LottieView view, final Runnable onLoaded) {
        Object propertiesObj = view.data.get("properties");
        // Returns false and runs the callback at once when the view already exists or there is no
        // transform or properties map, so later seeks skip loading.
        if (view.animationView != null || view.transform == null || !(propertiesObj instanceof Map)) {
            onLoaded.run();
            return false;
        }

        view.animationView = new LottieAnimationView(view.getContext());
        String animationFolder = view.getAnimationFolderPath();
        view.animationView.setImageAssetDelegate(new NamedValue(animationFolder));

        try {
            // The composition JSON sits at the folder plus the properties' animationPath; a
            // missing or unreadable file lands in the catch, which runs the callback directly.
            String jsonFile = animationFolder + "/" + ((Map)propertiesObj).get("animationPath");
            FileInputStream fileStream = new FileInputStream(jsonFile);
            String fileName = view.getProxyId();
            LottieCompositionFactory.fromJsonInputStream(fileStream, fileName).addListener(new CompositionLoadListener(view, propertiesObj, onLoaded));
        }
        catch (IOException e) {
            onLoaded.run();
        }

        // The animation view is attached to fill the parent whether or not the file opened, and
        // true is returned.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.addView(view.animationView, params);
        return true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A started view re-applies its current frame on create, with -1 as the previous frame and
        // no sync notification.
        if (this.started) {
            this.seekToFrame(this.currentFrame, -1, false);
        }
    }

    @Override
    public final void applySyncValue(String name, float value, boolean notifySync) {
        super.applySyncValue(name, value, notifySync);
        float clamped = Math.max(Math.min(value, 100f), 0f);
        if (name.equals("frame")) {

            // The value is a percentage of the whole run. The last frame index across all repeats
            // is repeatCount*frameCount + frameCount - 1, or just frameCount - 1 when repeatCount
            // is -1, and the result wraps modulo frameCount. With 60 frames and repeatCount 1, 75
            // gives 75*119/100 = 89.25, and mod 60 that is frame 29.
            int repeatCount = this.repeatCount;
            long duration = 0;
            if (repeatCount != -1) {
                duration = (repeatCount * this.frameCount);
            }

            duration = duration + this.frameCount;
            long frame = (long)(duration - 1);
            int animationFrame = Math.max(0, (int)(clamped * frame / 100f % this.frameCount));
            int animFrame = Math.min(animationFrame, this.frameCount - 1);
            this.seekToFrame(animFrame, this.currentFrame, true);
        }
        else if (name.equals("speed")) {
            // The unclamped value maps linearly onto the configured range, and setSpeed clamps the
            // result; with minSpeed 0.5 and maxSpeed 2, value 50 gives 1.25.
            Object obj = this.data.get("properties");
            float minSpeed = ((Number)((Map)obj).get("minSpeed")).floatValue();
            float maxSpeed = ((Number)((Map)obj).get("maxSpeed")).floatValue();
            setSpeed((value * (maxSpeed - minSpeed)) / 100 + minSpeed);
        }
    }

    @Override
    public final void fireMarkers(long fromFrame, long toFrame, boolean notifySync) {
        Object obj;
        // Callers pass the new frame first and the previous one second. A backward seek therefore
        // reverses the sorted list to walk markers in descending order, and the list is reversed
        // back at the end.
        boolean trigger = fromFrame < toFrame ? true : false;
        if (trigger) {
            Collections.reverse(this.markerTimes);
        }
        for (Object markers : this.markerTimes) {
            obj = null;
            if (markers instanceof String) {
                obj = Double.parseDouble((String)markers);
            }
            else if (markers instanceof Number) {
                obj = markers;
            }
            else {
                continue;
            }
            // Each marker time crossed, judged with the last frame index and the repeat count,
            // triggers a MARKER event carrying the id mapped to that time.
            if (AppGlobals.passedMarker((long)((Number) (obj)).longValue(), fromFrame, toFrame, this.frameCount - 1, this.repeatCount)) {
                String markerId = (String) this.markers.get(markers);
                ((ScriptManager)this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + markerId + "'])", null);
                // With two or more markers, it also syncs "markers" as the marker's ascending
                // position in percent, undoing any reversal; the middle one of 3 markers reports
                // 50.
                if (this.markerTimes.size() > 1) {
                    int markerIndex = this.markerTimes.indexOf(markers);
                    if (trigger) {
                        markerIndex = this.markerTimes.size() - 1 - markerIndex;
                    }
                    this.getSyncable().update("markers", (float)(markerIndex * 100) / (this.markerTimes.size() - 1), notifySync, false);
                }
            }
        }
        if (trigger) {
            Collections.reverse(this.markerTimes);
        }
    }

    @Override
    public final void clear() {
        super.clear();
        this.currentFrame = 0;
        this.frameCount = 0;
        this.speed = 1f;
    }

    @Override
    public final void onFrame(ValueAnimator valAnimator) {
        // Turns the animator fraction into a frame index, so 0.5 with 61 frames gives 30, and
        // seeks only when the frame actually changed.
        int frame = Math.round(((Number)valAnimator.getAnimatedValue()).floatValue() * (this.frameCount - 1));
        if (frame != this.currentFrame) {
            this.seekToFrame(frame, this.currentFrame, false);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The removal runs on the UI thread: directly when already there, otherwise posted.
        Runnable runnable = new ViewRemover(this);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        }
        else {
            this.post(runnable);
        }
    }

    public int getFrame() {
        return this.currentFrame;
    }

    @Override
    public long getCurrentTime() {
        long time = super.getCurrentTime();
        // When the base time is 0, it is derived from the frame: frame 30 of 61 with durationMs
        // 2000 gives 30*2000/60 = 1000.
        if (time == 0) {
            time = ((((long)this.currentFrame)) * (((long)this.durationMs)) / (((long)(this.frameCount - 1))));
        }

        return time;
    }

    @Override
    public final boolean isMarkerHit(long fromFrame, long toFrame, long currentPosition) {
        return AppGlobals.passedMarker(fromFrame, toFrame, currentPosition, this.frameCount - 1, this.repeatCount);
    }

    @Override
    public final void onPause() {
        if (this.active) {
            this.seekToFrame(this.currentFrame, -1, false);
        }
        super.onPause();
    }

    public final void seekToFrame(int frame, int fromFrame, boolean notifySync) {
        if (this.active) {
            SeekTask seekTask = new SeekTask(this, frame, fromFrame, notifySync);
            // SeekTask touches views, so it runs inline on the UI thread and is posted from any
            // other thread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                seekTask.run();
            }
            else {
                this.post(seekTask);
            }
        }
        else {
            this.fireMarkers(frame, fromFrame, notifySync);
            this.currentFrame = frame;
            this.syncPosition(notifySync, false);
        }
    }

    // Reports the position as a percentage, across all repeats when the animation repeats a fixed number of times.
    @Override
    public final boolean syncPosition(boolean notifySync, boolean forced) {
        float position = 0f;
        // With endless repeat (-1), the position covers a single pass, so frame 30 of 61 gives 50.
        // Otherwise, with 60 frames and repeatCount 1, iteration 1 at frame 59 gives 100*119/119 =
        // 100, the inverse of the frame sync in applySyncValue.
        if (this.repeatCount == -1) {
            position = (float)(currentFrame * 100) / (frameCount - 1);
        }
        else {
            position = (float)(100 * ((((long)this.iteration) * (((long)this.frameCount)) + (((long)this.currentFrame))))) / (this.repeatCount * this.frameCount + this.frameCount - 1);
        }

        return this.getSyncable().update("frame", position, notifySync, forced);
    }

    @Override
    public void setCurrentTime(long time) {
        super.setCurrentTime(time);
        // Only when not playing does the time set the frame, as
        // round(time*(frameCount-1)/durationMs); 1000 of 2000 with 61 frames gives 30. A started
        // view then seeks there with sync notification.
        if (!this.getIsPlaying()) {
            int prevFrame = this.currentFrame;
            this.currentFrame = (int)Math.round((((double)(super.getCurrentTime() * ((long)(this.frameCount - 1))))) / (((double)this.durationMs)));

            if (this.started) {
                seekToFrame(this.currentFrame, prevFrame, true);
            }
        }
    }

    @Override
    public void setMarkers(Map<String, Object> map) {
        HashMap markers;
        // Only entries whose ps_type is "marker" are added, keyed by their data id and mapping to
        // the entry key; a null or empty map replaces the table with an empty one.
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                if (((Map)map.get(key)).get("ps_type").equals("marker")) {
                    this.markers.put(((Map)((Map)map.get(key)).get("data")).get("id"), key);
                }
            }
        }
        else {
            this.markers = new HashMap();
        }

        ArrayList markersArray = new ArrayList();
        if (map != null) {
            for (String key : map.keySet()) {
                ArrayList list = new ArrayList();
                list.add(key);
                list.add(map.get(key));
                markersArray.add(list);
            }
        }

        markers = this.markers;

        // The table's keys, sorted numerically, become markerTimes, the order fireMarkers walks.
        this.markerTimes = new ArrayList(markers.keySet());
        Collections.sort(this.markerTimes, new FrameKeyComparator());
    }

    public void setSpeed(float speed) {
        if (this.animationView == null) {
            return;
        }
        Object properties = this.data.get("properties");
        float minSpeed = ((Number)((Map)properties).get("minSpeed")).floatValue();
        float maxSpeed = ((Number)((Map)properties).get("maxSpeed")).floatValue();
        speed = Math.min(Math.max(speed, minSpeed), maxSpeed);
        // The frame is saved first because setDuration changes the time-to-frame mapping. setFrame
        // then restores that frame under the new duration, which is the composition length divided
        // by speed, in seconds.
        int frame = this.currentFrame;
        this.setDuration(this.animationView.getDuration() / (speed) / 1000f);
        this.setFrame(frame);
        this.speed = speed;
    }

    public void setFrame(Number frame) {
        // Clamps to 0..frameCount-1 and converts to a time that setCurrentTime turns back into the
        // same frame; frame 30 of 61 with durationMs 2000 gives 1000.
        int min = Math.min(Math.max(0, frame.intValue()), this.frameCount - 1);
        this.setCurrentTime(min * (((long)this.durationMs)) / (((long)(frameCount - 1))));
    }
}
