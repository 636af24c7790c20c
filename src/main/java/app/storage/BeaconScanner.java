/*
 * Turns beacon ranging results into status messages for the current user, and starts or stops
 * detection on request. handleAction("startDetect") lazily builds an EddystoneScanner, sets this
 * object as its result listener, starts listening and arms a one-minute timeout.
 * didRangeBeaconsInRegion throttles, filters and publishes the results it receives.
 * BeaconTimeoutTask shares lastDetectionTime with handleAction and issues stopDetect once a minute
 * passes with no new startDetect.
 */
package app.storage;

import android.os.Handler;
import android.os.Looper;

import app.config.AppGlobals;

import app.feature.EddystoneScanner;
import app.messaging.ChannelHub;
import app.messaging.MessageChannel;
import app.util.JsonBridge;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

public final class BeaconScanner implements RangeNotifier {
    public static BeaconScanner instance;
    public EddystoneScanner detector = null;
    /**
     * Time of the latest startDetect; -1 means no timeout task is pending, so the next startDetect
     * schedules one.
     */
    public long lastDetectionTime = -1L;
    /**
     * Time of the latest report attempt, used for the two-second throttle.
     */
    public long lastBeaconSendTime = -1L;

    /**
     * Bound to the main looper, so the timeout task runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public BeaconScanner() {
    }

    public final class BeaconTimeoutTask implements Runnable {
        @Override
        public final void run() {
            // Re-posting instead of stopping keeps one task alive while startDetect keeps
            // arriving. Example: start at 0 s and again at 30 s; at 60 s only 30 s have passed, so
            // it re-posts; at 120 s 90 s have passed, so it resets to -1 and stops.
            if (System.currentTimeMillis() - lastDetectionTime > 60000L) {
                lastDetectionTime = -1L;
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "stopDetect");
                handleAction(params);
            } else {
                handler.postDelayed(this, 60000L);
            }
        }
    }

    @Override
    public final void didRangeBeaconsInRegion(Collection<Beacon> beaconCollection, Region region) {
        // Send at most one beacon report every two seconds
        if (System.currentTimeMillis() - lastBeaconSendTime > 2000L) {
            PSCUser asUser = PSCViewer.getInstance().getCurrentUser();
            // Stamped before the user check, so a callback with no signed-in user still uses up
            // the two-second window.
            lastBeaconSendTime = System.currentTimeMillis();
            if (asUser != null) {
                ArrayList beaconList = new ArrayList();

                java.util.Iterator<Beacon> iterator = beaconCollection.iterator();

                while (iterator.hasNext()) {
                    Beacon beacon = iterator.next();
                    // Only beacons matching this service UUID and type code are reported; each
                    // becomes a map of name, the first two identifiers and distance.
                    if (beacon.getServiceUuid() == 65194 && beacon.getBeaconTypeCode() == 0) {
                        HashMap beaconMap = new HashMap();
                        beaconMap.put("name", beacon.getBluetoothName());
                        beaconMap.put("id1", beacon.getIdentifier(0).toString());
                        beaconMap.put("id2", beacon.getIdentifier(1).toString());
                        beaconMap.put("distance", beacon.getDistance());
                        beaconList.add(beaconMap);
                    }
                }

                // Builds {key: beacon, data: {action: status, beacons: [...]}}; an empty beacon
                // list is still sent.
                HashMap message = new HashMap();
                message.put("key", "beacon");
                HashMap data = new HashMap();
                data.put("action", "status");
                data.put("beacons", beaconList);
                message.put("data", data);
                MessageChannel channel = ChannelHub.getChannel();
                String userId = asUser.getId();
                Objects.requireNonNull(channel);
                String json = JsonBridge.toJson(message, null);
                // A null serialization result drops the report silently; otherwise it is published
                // on echo, addressed only to the user's id.
                if (json != null) {
                    HashMap payload = new HashMap();
                    TreeSet channels = new TreeSet();
                    channels.add(userId);
                    payload.put("channels", channels);
                    payload.put("message", json);
                    channel.publish("echo", payload);
                }
            }
        }

    }

    public final void handleAction(HashMap message) {
        // Null messages, a missing action and unrecognised actions are ignored.
        if (message != null && message.get("action") != null) {
            String action = (String) message.get("action");
            if (action != null) {
                if (action.equals("startDetect")) {
                    if (this.detector == null) {
                        this.detector = new EddystoneScanner(AppGlobals.getApplication());
                        this.detector.resultListener = this;
                    }

                    this.detector.startListening();
                    // Scheduling only when no task is pending keeps repeated starts from stacking
                    // timeout tasks.
                    if (this.lastDetectionTime == -1L) {
                        handler.postDelayed(new BeaconScanner.BeaconTimeoutTask(), 60000L);
                    }

                    this.lastDetectionTime = System.currentTimeMillis();
                } else if (action.equals("stopDetect") && this.detector != null) {
                    this.detector.stopListening();
                }
            }
        }

    }
}
