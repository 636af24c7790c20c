package app.feature;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import app.util.ActivityUtils;
import app.util.Threads;
import ui.model.ViewProxy;

/**
 * An audio level monitor which samples the current ambient noise level from the device's microphone.
 */
public final class AudioLevelMonitor extends BaseSensorListener {

    public MediaRecorder recorder = null;
    public ValueAnimator animator = null;
    public long lastSampleTime = 0;
    /**
     * -1 means no nonzero sample yet. A first peak of 30000 averages (-1 + 30000) / 2 = 14999,
     * which counts as quiet.
     */
    public int baseline = -1;
    public int fadeProgress = 0;
    /**
     * 0 means no loud burst has been recorded; it holds when that burst began.
     */
    public long silenceStart = 0;
    /**
     * 0 means the fade's starting point has not been computed yet.
     */
    public long fadeElapsed = 0;

    public boolean running = false;

    public AudioLevelMonitor(Context context) {
        super(context);
    }

    @Override
    public void startListening() {
        super.startListening();

        final Application application = app.config.AppGlobals.getApplication();
        // Set before the permission check so a later grant still records, while a grant after
        // stopListening does nothing.
        running = true;

        if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            beginRecording();
        } else {

            Dexter.withActivity(ActivityUtils.getTopActivity())
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        beginRecording();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // DO NOTHING
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                .check();
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();

        running = false;

        // Listeners are dropped at once so no further ticks read a released recorder; the cancel
        // itself is posted to the UI thread.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            Threads.runOnUiThread(new CancelAnimatorTask(animator));
            animator = null;
        }

        if (recorder != null) {
            // Any exception from stop is ignored; the recorder is released and the reference is
            // dropped regardless.
            try {
                recorder.stop();
            }
            catch (Exception ignored) {}
            recorder.release();

            recorder = null;
        }
    }

    public static final class CancelAnimatorTask implements Runnable {

        /**
         * Keeps its own reference because the field is nulled right after posting.
         */
        public final ValueAnimator animator;

        public CancelAnimatorTask(ValueAnimator animator) {
            this.animator = animator;
        }

        @Override
        public void run() {
            animator.cancel();
        }
    }

    public void beginRecording() {
        boolean success = false;

        // Guards against a permission grant that arrives after stopListening.
        if (running) {
            recorder = new MediaRecorder();

            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Nothing is kept; only getMaxAmplitude is read from the recorder.
                recorder.setOutputFile("/dev/null");
                recorder.prepare();
                recorder.start();
                success = true;
            } catch (Exception e) {
                // Release the half-built recorder; monitoring stays inactive.
                recorder.release();
                recorder = null;
            }

            if (success) {
                if (animator == null) {
                    // The animated value is unused; the endless repeat just supplies a per-frame
                    // tick.
                    animator = ValueAnimator.ofFloat(0, 1);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addUpdateListener(updateListener);
                }
                if (animator != null) {
                    animator.start();
                }
            }
        }
    }

    /**
     * Samples the recorder's amplitude on every animation frame and reports a level to the
     * registered modules, fading the level out over up to a second once the input is quiet again.
     */
    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (recorder != null) {
                // Each call returns the peak since the previous call, so 0 can mean no new data.
                // For example, with baseline 30000, an amplitude of 12000 averages 21000, which
                // counts as loud.
                int amplitude = recorder.getMaxAmplitude();
                long now = System.currentTimeMillis();

                // Quiet when the averaged amplitude is at most 20000, unless a zero reading
                // arrives within 30ms of the last loud sample.
                if ((baseline + amplitude) / 2 <= 20000
                        && (amplitude != 0 || now - lastSampleTime >= 30)) {
                    // FADE state

                    // Setting the initial fade time and progress...
                    if (silenceStart != 0) {
                        // Computed once per fade from the burst length, capped at 1000ms. A 400ms
                        // burst gives fadeElapsed 400, fadeProgress 60 and a first level of (1 -
                        // 0.60) * 20 = 8, then 40 more ticks down to 0.
                        if (fadeElapsed == 0) {
                            // assume a 1 second fade speed.  Cannot exceed 1 second in length.
                            fadeElapsed = Math.min((now - silenceStart), 1000);

                            // Calculate the initial fade progress based on how much time elapsed...
                            // percentage of time has passed and thus the percentage of progress
                            // that should be made.
                            fadeProgress = (int) (100 - ((fadeElapsed * 100) / 1000.f * 100f / 100f));
                        }

                        // scale the reported level from 20 down to 0 over the fade
                        dispatchLevel((long) ((1 - fadeProgress / 100f) * 20), true);

                        // After the tick at progress 100 (level 0), all fade state resets, so the
                        // next burst starts with baseline -1.
                        if (++fadeProgress > 100) {
                            baseline = -1;
                            fadeProgress = 0;
                            silenceStart = 0;
                            fadeElapsed = 0;
                        }
                    }
                } else {
                    // STEADY STATE
                    if (now - lastSampleTime < 30) {
                        // A frame counts as loud only if the previous loud frame came under 30ms
                        // earlier; an isolated loud frame just updates lastSampleTime.
                        if (silenceStart == 0) {
                            silenceStart = now;
                        }

                        // The steady level is always 20, whatever the amplitude.
                        dispatchLevel(20, false);
                    }

                    lastSampleTime = now;
                }

                // Zero readings never replace the baseline, so the average uses the last nonzero
                // peak.
                if (amplitude != 0) {
                    baseline = amplitude;
                }
            }
        }
    };

    /**
     * instanceof also rejects null modules; only ready AudioLevelListener modules receive the
     * level.
     */
    public void dispatchLevel(long level, boolean dithering) {
        for (String key : codeMap.keySet()) {
            ViewProxy module = ((ScriptManager) manager).proxyFor(key);
            if (module instanceof AudioLevelListener
                    && module.isReady()) {
                ((AudioLevelListener) module).onLevelTick(level, dithering);
            }
        }
    }
}
