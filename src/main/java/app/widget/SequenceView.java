/*
 * Plays a numbered image sequence inside a frame layout, one frame file per index.
 * createChildProxy reads the resource data, which sets the data URL, frame count, composition name
 * and aspect ratio, and nothing can be shown until it has run. Times, sync percentages, animator
 * values and seek steps are each turned into a frame index and passed to seekToFrame. seekToFrame
 * fires markers, stores the frame, reports the position and then renders on the main thread. That
 * render creates a PKM or PNG renderer once, fitted to the transform's size, and loads the
 * matching frame file.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.Promise;
import renderer.FrameRenderer;
import renderer.PkmFrameRenderer;
import renderer.PngFrameRenderer;
import app.util.AssetFiles;
import app.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class SequenceView extends MarkerAnimationView {
    /**
     * Index of the frame last passed to seekToFrame; getCurrentTime and the first renderer path
     * derive from it.
     */
    public int currentFrame;
    /**
     * Read from the metadata "size"; the last frame index, frameCount - 1, is the divisor in most
     * time-to-frame conversions.
     */
    public int frameCount = 0;
    /**
     * Image height divided by width; -1 means unknown size, which leaves both renderer layout
     * dimensions at -1 so it fills the container.
     */
    public float aspectRatio = 1.0f;
    public String dataUrl = null, compositionName = null;
    public FrameRenderer frameRenderer = null;

    public SequenceView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Accepts a number or a boolean for auto start, but neither form starts playback or is stored.
     */
    public void setAutoStart(Object value) {
        if (value instanceof Number) {
            boolean manual = ((Number) value).intValue() == 0;
        } else if (value instanceof Boolean) {
            if (((Boolean) value).booleanValue()) {
                // Auto start is not applied to sequences
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // An oldFrame of -1 makes the render run even when the view is hidden or transparent.
        if (started) {
            seekToFrame(currentFrame, -1, false);
        }
    }

    @Override
    public final void applySyncValue(String property, float value, boolean immediate) {
        super.applySyncValue(property, value, immediate);

        // The sync value is a percentage, so it is clamped to 0..100 before mapping.
        value = Math.max(Math.min(value, 100.0f), 0.0f);

        if (property.equals("frames")) {
            // With finite repeats the percentage spans every loop, and the remainder modulo
            // frameCount picks the frame within one loop. For example, 10 frames and repeatCount 2
            // give 20 extra; 50% is 50*29/100 = 14.5, and 14.5 % 10 = 4.5, which truncates to
            // frame 4.
            int iterations = (repeatCount != -1) ? repeatCount * frameCount : 0;
            seekToFrame(Math.min(Math.max(0, (int) (value * (frameCount + iterations - 1) / 100.0f % frameCount)), frameCount - 1), currentFrame, true);
        } else if (property.equals("markers")) {
            // Maps the percentage to a marker index and seeks to that marker's frame: with 5
            // markers, 60% gives round(2.4) = 2, so markerTimes[2] is the target.
            seekToFrame(((Number) markerTimes.get(Math.min(Math.max(0, Math.round(value * (markerTimes.size() - 1) / 100.0f)), markerTimes.size() - 1))).intValue(), currentFrame, true);
        }
    }

    @Override
    public final boolean syncPosition(boolean immediate, boolean isZero) {
        // Time across loops adds durationMs for each completed iteration. A repeatCount of -1 adds
        // no extra loops.
        long currentTime = getCurrentTime() + ((repeatCount != -1) ? iteration * durationMs : 0);
        // Reports the time as a percentage of the total over all repeats. For example, 2000 ms,
        // repeatCount 1, iteration 1 and a base time of 500 give 2500 ms, and 250000 / 4000 =
        // 62.5.
        return getSyncable().update("frames", (float)(100L * currentTime) / (float)(durationMs + (durationMs * ((repeatCount != -1) ? repeatCount : 0))), immediate, isZero);
    }

    public int getFrame() {
        return currentFrame;
    }

    public void setFrame(Number frame) {
        // Frame to milliseconds: with 51 frames and 2000 ms, frame 25 is 25*2000/50 = 1000.
        // setCurrentTime then recomputes currentFrame from that time.
        setCurrentTime(frame.intValue() * durationMs / (frameCount - 1));
    }

    public void setResourceData(Map resourceData) {
        // Resource data is read in createChildProxy, nothing to do here
    }

    @Override
    public final Promise createChildProxy(WorldManager manager, String propertyName, Map definition) {
        // Without a resourceData map the fields keep their previous values and only the superclass
        // call runs.
        Object definitionValue = definition.get("resourceData");
        if (definitionValue instanceof Map) {
            Map resourceData = (Map) definitionValue;
            Map metadata = (Map) ((Map) resourceData.get("urls")).get("metadata");
            Object multiMetadata = resourceData.get("multi");

            dataUrl = (String) ((Map) resourceData.get("urls")).get("data");
            frameCount = ((Number) metadata.get("size")).intValue();
            compositionName = (String) metadata.get("composition");

            if (multiMetadata instanceof ArrayList) {
                // With a "multi" list, the first entry's ImageWidth and ImageHeight decide the
                // ratio for the whole sequence.
                float width = ((Number) ((Map) ((ArrayList) resourceData.get("multi")) .get(0)).get("ImageWidth")).floatValue();
                float height = ((Number) ((Map) ((ArrayList) resourceData.get("multi")).get(0)).get("ImageHeight")).floatValue();

                // For example, 1920 wide by 1080 high gives 0.5625.
                aspectRatio = (height / width);
            } else {
                float width = ((Number) resourceData.get("ImageWidth")).floatValue();
                float height = ((Number) resourceData.get("ImageHeight")).floatValue();

                // A zero dimension marks the ratio as unknown (-1), so seekToFrame skips fitting
                // and centering.
                if (width == 0 || height == 0) {
                    aspectRatio = -1.f;
                } else {
                    aspectRatio = (height / width);
                }
            }
        }

        super.createChildProxy(manager, propertyName, definition);

        // Returns null rather than a Promise, after the superclass has handled the definition.
        return null;
    }

    @Override
    public long getCurrentTime() {
        long currentTime = super.getCurrentTime();

        // A base time of 0 is replaced by the time of the stored frame: frame 25 of 51 over 2000
        // ms reports 1000. This keeps a position that was set by frame rather than by time.
        return (currentTime == 0) ? (currentFrame * durationMs / (frameCount - 1)) : currentTime;
    }

    @Override
    public void setCurrentTime(long currentTime) {
        super.setCurrentTime(currentTime);

        // While playing, onFrame drives the frames, so the frame is only recomputed from the time
        // when paused or stopped.
        if (!getIsPlaying()) {
            int oldFrame = currentFrame;
            double position = super.getCurrentTime();

            // Rounds to the nearest frame: 1000 ms of 2000 with 51 frames gives 1000*50/2000 = 25.
            currentFrame = (int) Math.round((position * (frameCount - 1) / durationMs));
            // Before start the new frame is only stored; onCreate renders it once the view has
            // started.
            if (started) {
                seekToFrame(currentFrame, oldFrame, true);
            }
        }
    }

    @Override
    public final void onFrame(ValueAnimator animation) {
        // The animated value is scaled by the last frame index, so 0.5 with 51 frames becomes
        // frame 25. Repeated values for the same frame cause no reload.
        int newFrame = Math.round(((Number) animation.getAnimatedValue()).floatValue() * (frameCount - 1));
        if (newFrame != currentFrame) {
            int oldFrame = currentFrame;

            seekToFrame(newFrame, oldFrame, false);
        }
    }

    @Override
    public final boolean isMarkerHit(long currentFrame, long oldFrame, long fp) {
        // Passes the last frame index and repeatCount, so the shared marker check can account for
        // a crossing at the wrap point.
        return app.config.AppGlobals.passedMarker(currentFrame, oldFrame, fp, frameCount - 1, repeatCount);
    }

    @Override
    public final void seekForward(Number increment) {
        // Converts a step count in frames to seconds. With 2000 ms and 51 frames, 3 frames are
        // 0.12.
        super.seekForward((float) durationMs / (float) Math.max(frameCount - 1, 1) * increment.intValue() / 1000.0f);
    }

    @Override
    public final void seekBackward(Number decrement) {
        // Same conversion as seekForward, in the opposite direction.
        super.seekBackward((float) durationMs / (float) Math.max(frameCount - 1, 1) * decrement.intValue() / 1000.0f);
    }

    /**
     * Does nothing, marker firing included, until createChildProxy has set both dataUrl and
     * compositionName. The rendering runs only while active, directly on the main thread or posted
     * to it.
     */
    public final void seekToFrame(final int frame, final int oldFrame, boolean immediate) {
        if (dataUrl != null && compositionName != null)  {
            final Runnable seekToFrame = new Runnable() {
                @Override
                public void run() {
                    // The renderer is built once, and only after a transform with width and height
                    // exists; until then, calls store the frame without drawing.
                    if (frameRenderer == null && transform != null) {
                        float containerWidth = ((Number)transform.get("width")).floatValue();
                        float containerHeight = ((Number)transform.get("height")).floatValue();
                        float containerRatio = (containerHeight / containerWidth);

                        // The same GLES3 check picks the file extension here and when each frame
                        // is loaded below, so both paths agree.
                        String ext = DeviceInfo.supportsGles3() ? ".pkm" : ".png";
                        String path = null;
                        if (dataUrl != null && compositionName != null) {
                            // The composition name is used as the format pattern, with the frame
                            // index as its argument. currentFrame already holds the target frame
                            // when this runs.
                            path = AssetFiles.resolveAssetPath(dataUrl) + String.format(Locale.ENGLISH, "/" + compositionName + ext, currentFrame);
                        }

                        // -1 is the layout-params value for matching the parent, which is kept on
                        // whichever side is not computed.
                        int imageWidth = -1;
                        int imageHeight = -1;

                        if (DeviceInfo.supportsGles3()) {
                            frameRenderer = new PkmFrameRenderer(getContext(), path);
                        } else {
                            frameRenderer = new PngFrameRenderer(getContext(), path);
                        }

                        if (aspectRatio != -1) {
                            // A smaller image ratio means the image is relatively wider, so it
                            // spans the width and is centered vertically. For example, a 1000x2000
                            // container (ratio 2) with ratio 0.5625 gives a height of 562 and a Y
                            // offset of (2000-562)/2 = 719.
                            if (aspectRatio < containerRatio) {
                                // Fit in width
                                imageHeight = (int) (containerWidth * aspectRatio);
                                ((View) frameRenderer).setY((containerHeight - imageHeight) / 2f);
                            } else {
                                // Fit in height
                                imageWidth = (int) (containerHeight * 1.0f / aspectRatio);
                                ((View) frameRenderer).setX((containerWidth - imageWidth) / 2f);
                            }
                        }

                        addView((View) frameRenderer, new FrameLayout.LayoutParams(imageWidth, imageHeight));
                    }

                    if (frameRenderer != null) {
                        // Skip rendering while hidden or fully transparent, unless a redraw is forced (oldFrame == -1)
                        if (oldFrame == -1 || (!hidden && getAlpha() != 0)) {
                            String ext = DeviceInfo.supportsGles3() ? ".pkm" : ".png";
                            // Loads the frame requested by this call, not currentFrame.
                            String path = AssetFiles.resolveAssetPath(dataUrl) + String.format(Locale.ENGLISH, "/" + compositionName + ext, frame);

                            frameRenderer.loadFrame(path);
                        }
                    }
                }
            };

            // Markers fire before currentFrame changes, so they see the range from oldFrame to
            // frame.
            fireMarkers(frame, oldFrame, immediate);

            currentFrame = frame;
            // Runs after currentFrame is set, because getCurrentTime can derive the reported time
            // from it.
            syncPosition(immediate, false);

            if (active) {
                // View changes must happen on the main thread; off it, the render is posted
                // instead.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    seekToFrame.run();
                } else {
                    this.post(seekToFrame);
                }
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unhandled by this view and its children.
        if (!getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onPause() {
        if (active) {
            // Forces a render of the current frame, even if hidden, before the superclass pause
            // runs.
            seekToFrame(currentFrame, -1, false);
        }

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        Runnable removeOverlay = new RemoveOverlayTask2(this);

        // The removal task touches views, so it runs directly on the main thread and is posted
        // from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            removeOverlay.run();
        } else {
            this.post(removeOverlay);
        }
    }
}
