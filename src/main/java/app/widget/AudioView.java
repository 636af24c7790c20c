/*
 * Plays one audio source through an Android MediaPlayer and reports its progress to scripts and to
 * a Syncable. A source from createChildProxy or setAudioSource is prepared asynchronously by
 * onCreate. Until onPrepared moves playerState past 1, seek, volume, rate and play only record
 * their values, and onPrepared applies them. While playing, a 50 ms Timer samples the position,
 * checks each marker against the old and new position, publishes the position as a percent and
 * stops at endTime. applySyncValue maps incoming 0–100 values back onto time, volume and rate.
 */
package app.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.component.ComponentLifecycle;
import sync.PropertyHost;
import app.config.AppConfig;
import org.jdeferred.Promise;
import sync.Syncable;
import app.util.AssetFiles;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;

public final class AudioView extends BaseWebModule implements PropertyHost, ComponentLifecycle, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public int playerState;
    public Syncable syncable;
    public MediaPlayer mediaPlayer;
    public boolean playWhenReady, loop;
    public int positionMillis; // in milliseconds of current position
    public Timer progressTimer;
    /**
     * Start and end of the played range, in seconds. An endTime of -1 means no end was given, and
     * it is replaced by the duration once the player is prepared.
     */
    public float startTime, endTime;
    /**
     * Wall-clock time of the last percent seek, or -1. The progress timer treats samples within
     * 100 ms of it as seeked.
     */
    public long lastSeekTime;
    /**
     * Marker times in ascending order, rebuilt by restoreData2 from the keys of persistedData and
     * read as seconds.
     */
    public ArrayList markerTimes;
    public String audioUrl;
    /**
     * applySyncValue maps a percent onto the range from minVolume to baseVolume.
     */
    public float volume, baseVolume, minVolume;
    public float playbackRate, maxRate, minRate;
    /**
     * Non-null once units are registered, which enables notifyUnits.
     */
    public Map<String, Object> observableUnits;

    public AudioView(Context context) {
        super(context);
        playerState = 0; // 0: idle, 1: preparing, 2: prepared, 3: playing, 4: stopped, 5: ended
        syncable = null;
        mediaPlayer = null;
        playWhenReady = false;
        positionMillis = -1; // undefined, set to start time when media ready
        progressTimer = null;
        startTime = 0.0f;
        endTime = -1;
        lastSeekTime = -1;
        markerTimes = new ArrayList();
        audioUrl = null;
        volume = 1.0f;
        baseVolume = 1.0f;
        minVolume = 0.0f;
        playbackRate = 1.0f;
        maxRate = 2.0f;
        minRate = 0.0f;
        observableUnits = null;
    }

    @Override
    public final void applySyncValue(String str, float f, boolean z) {
        getSyncable().dirty = true;
        // The incoming value is clamped to 0–100 and treated as a percent. For time on a prepared
        // player, 25 on a 200000 ms track seeks to 50000 ms. On an unprepared player, time matches
        // no later branch and is ignored.
        float min = Math.max(Math.min(f, 100f), 0.0f);
        if (str.equals("time")) {
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (isPrepared()) {
                int round = Math.round((min * mediaPlayer.getDuration()) / 100f);
                // Recording the seek moment lets the progress timer flag the next samples as
                // seeked.
                this.lastSeekTime = System.currentTimeMillis();
                this.mediaPlayer.seekTo(round);
                return;
            }
        }
        if (str.equals("markers")) {
            ArrayList arrayList = this.markerTimes;
            // The marker for the position is looked up, but nothing else is done with it.
            Number marker = arrayList.isEmpty() ? null : (Number) arrayList.get(Math.min(Math.max(0, Math.round((f * (arrayList.size() - 1)) / 100f)), this.markerTimes.size() - 1));
        } else if (str.equals("volume")) {
            float f2 = this.baseVolume;
            float f3 = this.minVolume;
            // With the defaults of 0 and 1, a percent of 50 gives a volume of 0.5.
            setVolume(((f2 - f3) * min) / 100f + f3);
        } else if (str.equals("rate")) {
            float f4 = this.maxRate;
            float f5 = this.minRate;
            // With the defaults of 0 and 2, 50 gives 1.0. A value of 0 gives a rate that
            // setPlaybackRate stores but does not apply.
            setPlaybackRate(((f4 - f5) * min) / 100f + f5);
        }
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String str, Map map) {
        super.createChildProxy(worldManager, str, map);
        // The source is set before start and end are read, because a changed source goes through
        // clear, which resets startTime and endTime.
        setAudioSource((Map) map.get("audioUrl"));

        // Missing or non-numeric values leave the current start and end unchanged.
        Object o = map.get("start");
        if (o instanceof Number) {
            startTime = ((Number) o).floatValue();
        }

        Object o2 = map.get("end");
        if (o2 instanceof Number) {
            endTime = ((Number) o2).floatValue();
        }

        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        String str = audioUrl;
        if (str != null) {
            // A player is built only when a source is known and none exists yet.
            if (mediaPlayer == null) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                this.mediaPlayer = mediaPlayer;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    this.mediaPlayer.setDataSource(getContext(), Uri.parse(str));
                } catch (IOException e) {
                    e.printStackTrace();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                MediaPlayer mediaPlayer2 = this.mediaPlayer;
                if (mediaPlayer2 != null) {
                    // While in state 1, isPrepared is false, so seek, volume and rate only store
                    // their values until onPrepared applies them.
                    this.playerState = 1;
                    mediaPlayer2.setOnPreparedListener(this);
                    this.mediaPlayer.setOnCompletionListener(this);
                    this.mediaPlayer.prepareAsync();
                }
            }
        }
    }

    @Override
    public final synchronized void restoreData2(Map<String, Object> map) {
        // Inverts the incoming map: each entry's data value becomes a key of persistedData, mapped
        // to the entry's own key. Those keys, sorted by a comparator that casts each to Number,
        // form markerTimes.
        if (map != null && map.size() > 0) {
            for (String key: map.keySet()) {
                persistedData.put(((Map) map.get(key)).get("data"), key);
            }
        } else {
            persistedData = new HashMap<>();
        }
        HashMap<Object, Object> data = persistedData;
        HashMap defaults = AppConfig.defaults;
        Set keys = data.keySet();
        this.markerTimes = new ArrayList(keys);
        Collections.sort(this.markerTimes, new AudioMarkerComparator());
    }

    /**
     * i is the new position and i2 the previous one, both in ms. Both this method and restoreData2
     * synchronize on the view, so the list cannot be replaced between the two reversals.
     */
    public final synchronized void fireMarkers(int i, int i2, boolean z) {
        boolean z2 = i < i2;
        // When moving backward, markers are visited from latest to earliest, and the order is
        // restored at the end.
        if (z2) {
            Collections.reverse(this.markerTimes);
        }

        Iterator iterator = this.markerTimes.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();

            Number _time = null;
            if (next instanceof String) {
                _time = Float.parseFloat((String) next);
            } else if (next instanceof Number) {
                _time = ((Number) next);
            }

            if (_time != null) {
                // Marker seconds are scaled to ms and tested against both positions. The last
                // argument is -1 when looping and 0 otherwise.
                if (app.config.AppGlobals.passedMarker((long) (_time.doubleValue() * 1000.0), i, i2, this.mediaPlayer.getDuration(), this.loop ? -1 : 0)) {
                    String _data = (String) persistedData.get(_time);
                    ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + _data + "'])", null);
                    if (this.markerTimes.size() > 1) {
                        // The markers value is the hit marker's ascending index as a percent of
                        // the last index: the third of five markers gives 2 * 100 / 4 = 50. In a
                        // reversed list, the index is mirrored back first.
                        int indexOf = this.markerTimes.indexOf(_time);
                        if (z2) {
                            indexOf = (this.markerTimes.size() - 1) - indexOf;
                        }
                        getSyncable().update("markers", (float) (indexOf * 100) / (this.markerTimes.size() - 1), z, false);
                    }
                }
            }
        }
        if (z2) {
            Collections.reverse(this.markerTimes);
        }
    }

    public final void notifyUnits() {
        if (Boolean.valueOf(this.observableUnits != null).booleanValue()) {
            ((ScriptManager) manager).executeScript("window.core.triggerFunction('" + proxyId + "', 'notifyUnits')", null);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Only a playing player is ended. stop rewinds to startTime and sets state 4 before
        // OBJECT_END is sent.
        if (this.playerState == 3) {
            stop();
            ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')", null);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.playerState = 2;
        // With no end given, the duration in seconds is used: 90500 ms gives 90.5.
        if (this.endTime == -1.0f) {
            this.endTime = ((float) mediaPlayer.getDuration()) / 1000.0f;
        }
        notifyUnits();
        int i = this.positionMillis;
        // A position recorded before preparation takes precedence over startTime.
        seek(i == -1 ? this.startTime : ((float) i) / 1000.0f);
        setVolume(this.volume);

        if (this.loop) {
            mediaPlayer.setLooping(true);
        }

        if (this.playWhenReady) {
            play();
        }
    }

    public final void play() {
        // Before preparation, the request is remembered, and onPrepared calls play again.
        if (!isPrepared()) {
            this.playWhenReady = true;
            return;
        }

        if (this.playerState == 3) {
            return;
        }

        this.playerState = 3;
        this.playWhenReady = false;
        this.mediaPlayer.start();
        setPlaybackRate(this.playbackRate);
        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')", null);

        // Any earlier timer is cancelled so that only one samples the player.
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
            this.progressTimer = null;
        }

        this.progressTimer = new Timer();
        // Runs on the Timer's own thread every 50 ms, after a 50 ms delay.
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                AudioView audioView = AudioView.this;

                MediaPlayer nativeInstance = audioView.mediaPlayer;
                if (nativeInstance != null) {
                    int position = nativeInstance.getCurrentPosition();

                    // An endTime of 30.0 gives 30000 ms; a sample of 30040 is clamped to it and
                    // marks the end.
                    int endMilli = (int) (audioView.endTime * 1000.0f);
                    boolean endReached = position > endMilli;

                    if (endReached) {
                        position = endMilli;
                    }

                    // Work happens only when the position moved and the player is still playing.
                    if (position != audioView.positionMillis) {
                        MediaPlayer nativeInstance2 = audioView.mediaPlayer;
                        if (nativeInstance2 != null && nativeInstance2.isPlaying()) {
                            int oldPosition = audioView.positionMillis;

                            // A sample within 100 ms of a percent seek is passed as seeked to
                            // fireMarkers, and as the force flag to syncPosition.
                            boolean seeked = audioView.lastSeekTime != -1 && System.currentTimeMillis() - audioView.lastSeekTime < 100;

                            audioView.fireMarkers(position, oldPosition, seeked);
                            audioView.positionMillis = position;

                            audioView.syncPosition(seeked, false);
                            audioView.notifyUnits();
                        }
                    }

                    // At the clamped end, a non-looping player is stopped and OBJECT_END is sent;
                    // a looping one keeps playing.
                    if (endReached && !audioView.loop) {
                        audioView.stop();
                        ((ScriptManager) audioView.manager).executeScript("window.core.triggerEvent('" + audioView.proxyId + "', 'OBJECT_END')", null);
                    }
                } else {
                    Log.w("PSCAudioView", "mediaPlayer is null on time update schedule");
                }
            }
        }, 50, 50);
    }

    public final void setAudioSource(Map map) {
        if (map == null) {
            return;
        }

        String _data = (String) map.get("data");
        // external defaults to false and local defaults to true, so the data is resolved as an
        // asset path unless it is marked external and not local.
        boolean _external = map.get("external") != null && (Boolean) map.get("external");
        boolean _local = map.get("local") == null || (Boolean) map.get("local");
        if (!_external || _local) {
            _data = AssetFiles.resolveAssetPath(_data);
        }

        if (_data != null) {
            String str2 = this.audioUrl;
            // A different source replaces a loaded one: playback is stopped with complete set,
            // clear releases the player, and onCreate prepares the new source. Otherwise the URL
            // is only stored for onCreate.
            if (str2 != null && !str2.equals(_data)) {
                setStopped(true);
                this.audioUrl = _data;
                clear();
                onCreate();
            } else {
                this.audioUrl = _data;
            }
        }
    }

    public final void seek(Number localNumber) {
        int oldPositionMillis = this.positionMillis;
        // The argument is in seconds: 2.5 stores 2500 ms. When unprepared, onPrepared later seeks
        // to the stored value.
        this.positionMillis = (int) (localNumber.floatValue() * 1000.0f);
        if (isPrepared()) {
            this.mediaPlayer.seekTo(this.positionMillis);
            fireMarkers(this.positionMillis, oldPositionMillis, true);
        }
    }

    public final void setPlaybackRate(Number number) {
        this.playbackRate = number.floatValue();
        // The rate is applied only on a prepared player, only above 0.01, and only on API 23 or
        // later, where setPlaybackParams exists. Otherwise it is just stored.
        if (isPrepared() && ((double) this.playbackRate) > 0.01d && Build.VERSION.SDK_INT >= 23) {
            try {
                this.mediaPlayer.setPlaybackParams(this.mediaPlayer.getPlaybackParams().setSpeed(this.playbackRate));
            } catch (Exception localException) {
                // A speed the player rejects is ignored.
            }
        }
    }

    public final void setVolume(Number number) {
        this.volume = number.floatValue();
        if (isPrepared()) {
            this.mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    public final void setStopped(Boolean complete) {
        // A player that is still preparing or has already ended is left alone, but the timer is
        // still cancelled.
        if (isPrepared() && (this.playerState == 3 || this.playerState == 4)) {
            if (this.playerState == 3) {
                this.mediaPlayer.pause();
            }
            this.positionMillis = (int) (this.startTime * 1000.0f);
            this.mediaPlayer.seekTo(this.positionMillis);
            ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')", null);
            // complete marks the player as ended (state 5) and also sends OBJECT_END; otherwise it
            // is stopped (state 4). In both states, play can start it again.
            if (complete) {
                this.playerState = 5;
                ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')", null);
            } else {
                this.playerState = 4;
            }
            // The time and markers sync values go back to 0 to match the rewind.
            getSyncable().update("time", 0.0f, true, false);
            getSyncable().update("markers", 0.0f, true, false);
        }
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
            this.progressTimer = null;
        }
        getSyncable().dirty = false;
    }

    @Override
    public final void clear() {
        onDestroy();
        // stop runs while the player is still prepared, so the rewind, event and sync reset happen
        // before the player is released.
        if (this.audioUrl != null) {
            stop();
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                this.playerState = 0;
            }
        }
        // Fields return to their constructor values. audioUrl and markerTimes are kept, so
        // onCreate can rebuild a player for the same source.
        this.positionMillis = -1;
        this.startTime = 0.0f;
        this.endTime = -1;
        this.volume = 1.0f;
        this.playbackRate = 1.0f;
        this.baseVolume = 1.0f;
        this.minVolume = 0.0f;
        this.maxRate = 2.0f;
        this.minRate = 0.0f;
    }

    @Override
    public final Syncable getSyncable() {
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }

        return this.syncable;
    }

    @Override
    public final boolean syncPosition(boolean force, boolean seeked) {
        if (this.mediaPlayer != null) {
            // Publishes the position as a percent of the duration: 45000 ms of 180000 ms gives 25.
            return getSyncable().update("time", (((float) (this.positionMillis * 100)) / ((float) this.mediaPlayer.getDuration())), force, seeked);
        }

        return false;
    }

    public final void stop() {
        setStopped(false);
    }

    @Override
    public final void setObservableUnits(Map map) {
        this.observableUnits = map;
    }

    public final boolean isPrepared() {
        // True only with a player in states 2 through 5: prepared, playing, stopped or ended.
        return (this.mediaPlayer == null || this.playerState == 0 || this.playerState == 1) ? false : true;
    }
}
