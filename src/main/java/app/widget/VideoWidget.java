/*
 * Hosts a video player inside a synced view. The source path comes from a resource map, and the
 * video view is created and loaded on the main thread. Once the media player is prepared, the
 * widget restores position, volume and rate and starts any play that was requested earlier.
 * Playback changes go to the page script as triggerEvent calls, while a 50 ms timer fires marker
 * events and pushes time and marker progress through the Syncable. Incoming sync values on a 0–100
 * scale are mapped back onto seek position, marker, volume and rate.
 */
package app.widget;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.WorldManager;
import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

import anim.AnimationTarget;
import app.util.AssetFiles;
import org.jdeferred.Promise;
import playercontrols.FloatingMediaController;
import sync.PropertyHost;
import sync.Syncable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoWidget extends SyncView implements PropertyHost {
    /**
     * The volume and rate bounds map a 0–100 sync value linearly; for example, with a minimum of 0
     * and a maximum of 2, a value of 25 gives 0.5.
     */
    public float maxVolume;
    public float minVolume;
    public float maxRate;
    public float minRate;
    public Syncable syncable = null;
    public PSCPandaVideoView videoView = null;
    /**
     * Stays null until the prepared listener sets it, so every use first checks it for null.
     */
    public MediaPlayer mediaPlayer = null;
    public FloatingMediaController controls = null;
    /**
     * Set when startPlayback runs before the player is prepared, so that the prepared listener
     * starts playback later.
     */
    public boolean playPending = false;
    /**
     * The last known position in milliseconds, with -1 meaning none yet. It is volatile because
     * the timer thread reads and writes it.
     */
    public volatile int lastPosition = -1;
    public Timer progressTimer = null;
    /**
     * Marker names in time order, built by setMarkers. A name's index is what maps to the 0–100
     * markers sync value.
     */
    public ArrayList markerNames = new ArrayList<>();
    public String source = null;
    /**
     * Volume and rate are stored so the prepared listener can apply them to a player created
     * later.
     */
    public float volume = 1.0F;
    public float rate = 1.0F;

    public VideoWidget(Context context) {
        super(context);
    }

    @Override
    public final void applySyncValue(String s, float f, boolean flag) {
        // Sets the syncing flag, which handlePlaybackState clears again.
        getSyncable().syncing = true;
        // Clamps to 0–100; for example, 130 becomes 100.
        float f1 = Math.max(Math.min(f, 100.0F), 0.0F);
        // Returns after seeking only when a view exists. For example, 50 on a 60 000 ms video
        // seeks to 30 000 ms. Without a view, no other branch matches "time".
        if(s.equals("time")) {
            if(videoView != null) {
                videoView.seekTo(Math.round(f1 * (float)videoView.getDuration() / 100.0F));
                return;
            }
        }
        if(s.equals("markers")) {
            // The index comes from the unclamped value and is then clamped to the list range. With
            // 5 names, 60 gives round(60*4/100) = round(2.4) = 2. With an empty list, the index
            // becomes min(0, -1) = -1 and get throws.
            String name = (String)markerNames.get(Math.min(Math.max(0, Math.round(f * (float)(markerNames.size() - 1) / 100.0F)), markerNames.size() - 1));
            // setPosition takes seconds, the unit the marker values are stored in.
            setPosition((Number)markers.get(name));
        } else if(s.equals("volume")) {
            setVolume((maxVolume - minVolume) * f1 / 100.0F + minVolume);
        } else if(s.equals("rate")) {
            setRate((maxRate - minRate) * f1 / 100.0F + minRate);
        }
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String s, Map map) {
        super.createChildProxy(worldManager, s, map);
        // Keeps the first usable video path from the resources entry as the source. The method
        // always returns null.
        Map map1 = (Map)map.get("resources");
        source = extractSource(map1);
        return null;
    }

    @Override
    public final AnimationTarget animateTransform(Map map) {
        // Video-specific animation is added only when the parent returns a target and the media
        // player is prepared.
        AnimationTarget animationtarget = super.animateTransform(map);
        if(animationtarget != null) {
            if(videoView != null && mediaPlayer != null) {
                float f = videoView.getScaleX();
                // Dividing by the current scale recovers the unscaled view size, so f1 and f2 are
                // the scales that fit the new width and height. The smaller of the two is used so
                // that both fit.
                float f1 = (float)((Number)map.get("width")).floatValue() / ((float)videoView.getWidth() / f);
                float f2 = (float)((Number)map.get("height")).floatValue() / ((float)videoView.getHeight() / f);
                float f3 = Math.min(f1, f2);
                // The target offset centers the video inside the new width and height.
                Point point = computeVideoOffset(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), ((Number)map.get("width")).floatValue(), ((Number)map.get("height")).floatValue());
                float f4 = videoView.getX();
                float f5 = point.x;
                float f6 = videoView.getY();
                float f7 = point.y;
                // Hooks are added only if the scale or the position will actually change.
                if(f != f3 || f4 != f5 || f6 != f7) {
                    // Hides the floating controls once the animation ends.
                    animationtarget.endCallbacks.add(new Runnable() {
                        @Override
                        public final void run() {
                            if(controls != null)
                                controls.hide();
                        }
                    });
                    animationtarget.updaters.add(new AnimationTarget.Updater() {
                        @Override
                        public final boolean update(float progress) {
                            if(videoView != null) {
                                // Interpolates linearly with progress; for example, moving x from
                                // 0 to 40 at progress 0.5 sets x to 20. Both axes use the same
                                // scale.
                                videoView.setX(f4 + (f5 - f4) * progress);
                                videoView.setY(f6 + (f7 - f6) * progress);
                                videoView.setScaleX(f + (f3 - f) * progress);
                                videoView.setScaleY(f + (f3 - f) * progress);
                            }
                            return false;
                        }
                    });
                }
            }
        }
        return animationtarget;
    }

    public final void createVideoView() {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                videoView = new PSCPandaVideoView(getContext(), null);
                // With the pivot at the top-left, scaling grows from the corner placed by setX and
                // setY, which is what the offsets computed here assume.
                videoView.setPivotX(0.0F);
                videoView.setPivotY(0.0F);
                videoView.setOnControlsListener(new PSCPandaVideoView.OnControlsListener() {
                });
                FrameLayout.LayoutParams params;
                // Uses the transform's width and height when there is a transform, and otherwise
                // fills the parent.
                if(transform != null) {
                    params = new FrameLayout.LayoutParams(((Number)transform.get("width")).intValue(), ((Number)transform.get("height")).intValue());
                } else {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                addView(videoView, params);
            }
        };
        // Runs at once on the main thread and otherwise posts to this view's queue. loadVideo and
        // onDestroy use the same pattern.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionevent) {
        boolean flag;
        // When user interaction is off, touches are consumed and never reach the video or its
        // controls.
        if(!getUserInteraction())
            flag = false;
        else
            flag = super.dispatchTouchEvent(motionevent);
        return flag;
    }

    // Offset that centers the video inside the view while keeping its aspect ratio
    public final Point computeVideoOffset(float videoWidth, float videoHeight, float viewWidth, float viewHeight) {
        Point point = new Point(0, 0);
        float scale = viewHeight / videoHeight;
        // scaledHeight is the video's height when fitted to the view width. For example, a
        // 1920x1080 video in a 1000x1000 view gives 562.5, which is below 1000. The cast comes
        // before the division, so y = 437/2 = 218.
        float scaledHeight = viewWidth / videoWidth * videoHeight;
        if(scaledHeight < viewHeight)
            point.y = (int)(viewHeight - scaledHeight) / 2;
        else
            point.x = (int)(viewWidth - scale * videoWidth) / 2;
        return point;
    }

    public final String extractSource(Map map) {
        if(map != null) {
            // Entries are tried in list order.
            ArrayList arraylist = (ArrayList)map.get("ressourceVideo");
            if(arraylist != null) {
                for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); ) {
                    Map map1 = (Map)iterator.next();
                    String s = (String)map1.get("data");
                    Object obj = map1.get("external");
                    Object obj1 = map1.get("local");
                    // Only an entry with external true and local false keeps its data string as it
                    // is. Every other combination, including missing flags, is resolved as an
                    // asset path.
                    if(obj == null || !(Boolean)obj || obj1 == null || (Boolean)obj1)
                        s = AssetFiles.resolveAssetPath(s);
                    // The first non-null path wins. The result is null if no entry yields a path
                    // or if the map is null.
                    if(s != null)
                        return s;
                }
            }
        }
        return null;
    }

    public final Boolean isLooping() {
        // A missing or false isLoop gives false. A missing properties map throws
        // NullPointerException.
        Object obj = ((Map)data.get("properties")).get("isLoop");
        Boolean boolean1;
        if(obj != null && (Boolean)obj)
            boolean1 = Boolean.valueOf(true);
        else
            boolean1 = Boolean.valueOf(false);
        return boolean1;
    }

    public float getPosition() {
        float f;
        // Returns whole seconds, because the integer division happens before the cast; for
        // example, 2500 ms gives 2.0. Without a player it uses lastPosition, so -1 gives 0.
        if(mediaPlayer != null)
            f = (float)(mediaPlayer.getCurrentPosition() / 1000);
        else
            f = (float)(lastPosition / 1000);
        return f;
    }

    @Override
    public Syncable getSyncable() {
        // Created lazily so that all callers share one Syncable.
        if(syncable == null)
            syncable = new Syncable(this);
        return syncable;
    }

    public String getSource() {
        return source;
    }

    /**
     * The first flag chooses the stop path over the pause path, the second marks reaching the end,
     * and a true third flag skips pausing the view.
     */
    public final void handlePlaybackState(Boolean boolean1, Boolean boolean2, boolean flag) {
        if(videoView != null) {
            if(!flag)
                videoView.pause();
            if(boolean1.booleanValue()) {
                // A stop that is not an end rewinds to 0 and resets the time and markers sync
                // values to 0. At the end, the position is left alone and OBJECT_END follows
                // OBJECT_STOPED.
                if(!boolean2.booleanValue()) {
                    videoView.seekTo(0);
                    lastPosition = 0;
                }
                String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')";
                manager.executeScript(s, null);
                if(boolean2.booleanValue()) {
                    String s1 = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')";
                    manager.executeScript(s1, null);
                } else {
                    getSyncable().update("time", 0.0F, true, false);
                    getSyncable().update("markers", 0.0F, true, false);
                }
            } else {
                String s2 = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_PAUSED')";
                manager.executeScript(s2, null);
            }
        }
        // The progress timer is cancelled and syncing is cleared even when there is no video view.
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        getSyncable().syncing = false;
    }

    public final void loadVideo(String s) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Does nothing when there is no view or the path is null.
                if(videoView != null && s != null) {
                    videoView.setVideo(s);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public final void onPrepared(MediaPlayer mediaplayer) {
                            mediaPlayer = mediaplayer;
                            // Centers the video within the widget's current size.
                            Point point = computeVideoOffset(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), getWidth(), getHeight());
                            videoView.setX(point.x);
                            videoView.setY(point.y);
                            int i1;
                            // Resumes at the last position truncated to whole seconds; for
                            // example, 2500 ms resumes at 2000 ms, because setPosition multiplies
                            // by 1000 again.
                            if(lastPosition == -1)
                                i1 = 0;
                            else
                                i1 = lastPosition / 1000;
                            setPosition(i1);
                            setVolume(volume);
                            setRate(rate);
                            // Starts a play that was requested before the player was ready.
                            if(playPending)
                                startPlayback(false);
                            // A looping player gets no completion listener. Otherwise, completion
                            // runs the stop path with the end reached, firing OBJECT_STOPED and
                            // then OBJECT_END.
                            if(isLooping()) {
                                mediaplayer.setLooping(true);
                            } else {
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public final void onCompletion(MediaPlayer mediaplayer1) {
                                        Boolean boolean1 = Boolean.valueOf(true);
                                        handlePlaybackState(boolean1, boolean1, false);
                                    }
                                });
                            }
                            Object obj = ((Map)data.get("properties")).get("isControls");
                            if(obj != null && (Boolean)obj) {
                                // A new controller is built on each prepare when
                                // properties.isControls is true.
                                controls = new FloatingMediaController(getContext());
                                controls.setMediaPlayer(videoView);
                                controls.setAnchorView(videoView);
                                controls.setEnabled(true);
                            }
                        }
                    });
                }
            }
        };
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            runnable.run();
        else
            post(runnable);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A view is created only when a source is known; loadVideo ignores a null source anyway.
        if(videoView == null && source != null)
            createVideoView();
        // With renderPending set, the view is created but the video is not loaded yet.
        if(!renderPending)
            loadVideo(source);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Stops without reaching the end, which pauses the view, rewinds it to 0, fires
                // OBJECT_STOPED and cancels the timer. The view is then handed to VideoRemoveTask.
                stopPlayback(Boolean.valueOf(true));
                if(videoView != null) {
                    VideoRemoveTask releaser = new VideoRemoveTask(VideoWidget.this);
                    if(Thread.currentThread() == Looper.getMainLooper().getThread())
                        releaser.run();
                    else
                        post(releaser);
                }
            }
        };
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            runnable.run();
        else
            post(runnable);
    }

    @Override
    public final void onLayoutChanged() {
        // Reloading after a layout change lets the prepared listener re-center the video for the
        // new size and restore the position.
        if(videoView != null && started)
            loadVideo(source);
    }

    @Override
    public final boolean syncPosition(boolean notify, boolean force) {
        return false;
    }

    public void setMarkers(Map<String, Object> map) {
        super.setMarkers(map);
        ArrayList list = new ArrayList();
        String s;
        // Builds a [name, time] pair for each marker.
        for(Iterator iterator = markers.keySet().iterator(); iterator.hasNext(); list.add((new ArrayList(Arrays.asList(new Object[] {
    s, markers.get(s)
})))))
            s = (String)iterator.next();

        // Sorts by time; for example, {b: 5, a: 2} gives [[a, 2], [b, 5]].
        Collections.sort(list, new MarkerComparator());
        // The capacity is size + 5 + size/10. Only the names are copied, so markerNames follows
        // time order.
        ArrayList arraylist = new ArrayList((int)((long)list.size() + 5L + (long)(list.size() / 10)));
        ArrayList arraylist1;
        for(Iterator iterator1 = list.iterator(); iterator1.hasNext(); arraylist.add(arraylist1.get(0)))
            arraylist1 = (ArrayList)iterator1.next();

        markerNames = arraylist;
    }

    public void setMaxRate(Number number) {
        maxRate = number.floatValue();
    }

    public void setMaxVolume(Number number) {
        maxVolume = number.floatValue();
    }

    public void setMinRate(Number number) {
        minRate = number.floatValue();
    }

    public void setMinVolume(Number number) {
        minVolume = number.floatValue();
    }

    public void setPosition(Number number) {
        // Takes seconds and stores milliseconds; for example, 1.5 becomes 1500. The value is kept
        // even without a view so that the prepared listener can restore it.
        lastPosition = (int)(number.floatValue() * 1000F);
        if(videoView == null)
            return;
        videoView.seekTo(lastPosition);
        // A MARKER event fires only for the first marker found whose time in milliseconds equals
        // the new position exactly.
        Iterator iterator = markers.entrySet().iterator();
        String s1 = null;
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if(((Number)entry.getValue()).floatValue() * 1000F == (float)lastPosition) {
                s1 = (String)entry.getKey();
                break;
            }
        }
        if(s1 != null) {
            String s2 = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + s1 + "'])";
            manager.executeScript(s2, null);
        }
    }

    public void setRate(Number number) {
        rate = number.floatValue();
        // The rate is always stored, but it is applied only to a player that is playing and only
        // when the rate is above 0.01. startPlayback applies it again after starting.
        if(mediaPlayer == null || (double)rate <= 0.01D || !mediaPlayer.isPlaying())
            return;
        // PlaybackParams needs API 23, so older versions only keep the stored rate. Any exception
        // from setting the speed is ignored.
        if(Build.VERSION.SDK_INT >= 23) {
            try {
                MediaPlayer mediaplayer = mediaPlayer;
                android.media.PlaybackParams playbackparams = mediaPlayer.getPlaybackParams().setSpeed(rate);
                mediaplayer.setPlaybackParams(playbackparams);
            } catch(Exception exception) { }
        }
    }

    public void setSource(Map map) {
        String s = extractSource(map);
        // Only a new, non-null path triggers work: the view is created if needed and the video is
        // loaded.
        if(s != null && !s.equals(source)) {
            source = s;
            if(videoView == null)
                createVideoView();
            loadVideo(source);
        }
    }

    public void setVolume(Number number) {
        volume = number.floatValue();
        // Uses the same value for both channels. With no player yet, the prepared listener applies
        // it later.
        if(mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    public final void startPlayback(boolean flag) {
        if(mediaPlayer != null) {
            playPending = false;
            // A true flag skips starting the view, but rate and OBJECT_PLAYED are still applied.
            if(!flag)
                videoView.start();
            setRate(rate);
            String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')";
            manager.executeScript(s, null);
        } else {
            playPending = true;
        }
        // Cancels any previous timer so that at most one is polling.
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Polls only when there are markers or sync properties to update. The first run is after
        // 50 ms, then every 50 ms on the Timer's own thread.
        if(markers.size() > 0 || getSyncable().properties.size() > 0) {
            progressTimer = new Timer();
            // Polls the playback position to fire marker events and publish progress
            progressTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if(videoView == null)
                        return;
                    int currentPosition = videoView.getCurrentPosition();
                    try {
                        // Work happens only when the position has moved and the view is playing.
                        if(currentPosition != lastPosition && videoView != null && videoView.isPlaying()) {
                            for(Object obj : markers.entrySet()) {
                                Map.Entry entry = (Map.Entry)obj;
                                // passedMarker receives the marker time in milliseconds, the
                                // current and last positions, the duration, and -1 when looping or
                                // 0 otherwise.
                                if(app.config.AppGlobals.passedMarker((int)(((Number)entry.getValue()).floatValue() * 1000), currentPosition, lastPosition, videoView.getDuration(), isLooping().booleanValue() ? -1 : 0)) {
                                    String key = (String)entry.getKey();
                                    String s = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + key + "'])";
                                    manager.executeScript(s, null);
                                    if(markerNames.size() > 1)
                                        getSyncable().update("markers", (markerNames.indexOf(key) * 100) / (markerNames.size() - 1), false, false);
                                }
                            }
                            // Publishes the time as a whole percent; for example, 15 000 of 60 000
                            // ms gives 25. Any exception in a tick is ignored, and the next tick
                            // tries again.
                            getSyncable().update("time", (currentPosition * 100) / videoView.getDuration(), false, false);
                            lastPosition = currentPosition;
                        }
                    } catch(Exception exception) { }
                }
            }, 50L, 50L);
        }
    }

    public final void stopPlayback(Boolean boolean1) {
        // A null argument counts as a pause. This path never reports the end and always pauses the
        // view.
        handlePlaybackState(boolean1 == null ? Boolean.FALSE : boolean1, Boolean.FALSE, false);
    }
}
