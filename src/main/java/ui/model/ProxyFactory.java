/*
 * Turns a source type name into a ViewProxy. obtain first tries a per-name stack of pooled
 * instances and falls back to create only when that stack is missing or empty. create always
 * builds a new widget, sensor or listener for the name. create finds a usable Context before
 * building anything, so callers may pass null. Names are matched exactly, case-sensitively and in
 * a fixed order, and an unmatched name yields an EffectLayout rather than null, so both methods
 * return a proxy for any non-null name.
 */
package ui.model;

import app.feature.AudioLevelMonitor;
import app.feature.CameraPreviewManager;
import app.feature.EddystoneScanner;
import app.feature.LocationFeature;
import app.feature.OrientationFeature;
import app.feature.RotationSensorListener;
import app.feature.SubscriptionFeature;

import android.content.Context;
import android.graphics.Color;

import app.config.AppGlobals;
import androidx.recyclerview.widget.LinearLayoutManager;

import ble.BleDetector;

import app.sensors.AccelerometerTrack;
import app.sensors.BleBeaconSensor;
import app.sensors.BeaconRangeSensor;
import app.sensors.CompassHeadingSensor;
import app.sensors.GeofenceSensor;
import app.sensors.MicrophoneTimerSensor;
import app.sensors.TiltSensor;

import java.util.HashMap;
import java.util.Stack;

import app.util.ActivityUtils;

import app.widget.AttributeContainer;
import app.widget.ArViewer;
import app.widget.CameraNode;
import app.widget.CameraPermissionView;
import app.widget.CameraView;
import app.widget.ChildContainer;
import app.widget.CameraMarkerDetector;
import app.widget.DownloadableModule;
import app.widget.DraggableNode;
import app.widget.EffectLayout;
import app.widget.EmptyView;
import app.widget.ExtrasContainer;
import app.widget.HtmlPageView;
import app.widget.LottieView;
import app.widget.MapInitView;
import app.widget.MarkerMapView;
import app.widget.MediaCacheView;
import app.widget.MessageController;
import app.widget.ModuleListener;
import app.widget.OverviewView;
import app.widget.PlainContainer;
import app.widget.PurchaseView;
import app.widget.RecyclerContainer;
import app.widget.RichTextView;
import app.widget.SchemaSyncController;
import app.widget.SearchResultsModule;
import app.widget.SequenceView;
import app.widget.ShapeCropView;
import app.widget.ShapeView;
import app.widget.SizedView;
import app.widget.SnapScrollContainer;
import app.widget.StackPager;
import app.widget.StackView;
import app.widget.TextInputView;
import app.widget.TimelineView;
import app.widget.TouchBlockingView;
import app.widget.VibrationPlayer;
import app.widget.VideoPlayerNode;
import app.widget.VideoWidget;
import app.widget.WebWidget;
import app.widget.WorldContainerNode;
import app.widget.AudioView;

/**
 * Singleton generating Proxy from name.
 */
public final class ProxyFactory {

    /**
     * Static, publicly writable slot for the shared factory; nothing in this class assigns it, so
     * reading it before it is set gives null.
     */
    public static ProxyFactory instance;

    /**
     * Reuse pool keyed by the same names create understands, each stack holding proxies ready to
     * hand out again. The map and its stacks are public and unsynchronized, and this class only
     * reads and pops from them, so callers are the ones who fill them.
     */
    public HashMap<String, Stack<ViewProxy>> pool = new HashMap<>();

    /**
     * Pops a pooled proxy for sourceName when one exists, which removes it so the pool cannot hand
     * the same instance out twice, and otherwise delegates to create. Example: with pool {"Text":
     * stack pushed a then b}, the first call returns b, the second a, and the third builds a new
     * RichTextView.
     */
    public final ViewProxy obtain(String sourceName, Context context) {
        Stack<ViewProxy> stack = this.pool.get(sourceName);
        return stack == null || stack.empty()
                ? this.create(sourceName, context)
                : stack.pop();
    }

    /**
     * Builds a fresh proxy without looking at the pool; sourceName must not be null, since the
     * first comparison calls equals on it.
     */
    public final ViewProxy create(String sourceName, Context context) {

        // A null context is replaced by the top activity and, failing that, by the application
        // context, so the constructors below get a non-null context whenever either of those
        // exists.
        if (context == null) {
            context = ActivityUtils.getTopActivity();
            if (context == null) {
                context = AppGlobals.getApplication();
            }
        }

        ViewProxy retval;

        // Each branch is an exact, case-sensitive match tested top to bottom, so "text" or "Text "
        // does not match "Text" and falls through to the default.
        if (sourceName.equals("Text")) {
            retval = new RichTextView(context);
        } else if (sourceName.equals("Audio")) {
            retval = new AudioView(context);
        } else if (sourceName.equals("FullVideo")) {
            retval = new VideoPlayerNode(context);
        } else if (sourceName.equals("Video")) {
            retval = new VideoWidget(context);
        } else if (sourceName.equals("Camera")) {
            retval = new CameraView(context);
        } else if (sourceName.equals("Screenshot")) {
            retval = new CameraNode(context);
        } else if (sourceName.equals("HGallery")) {
            // Both gallery names build a StackPager and differ only in the LinearLayoutManager
            // orientation passed in.
            retval = new StackPager(context, LinearLayoutManager.HORIZONTAL);
        } else if (sourceName.equals("VGallery")) {
            retval = new StackPager(context, LinearLayoutManager.VERTICAL);
        } else if (sourceName.equals("SynchroListener")) {
            retval = new AttributeContainer(context);
        } else if (sourceName.equals("AnalyticsListener")) {
            retval = new PlainContainer(context);
        } else if (sourceName.equals("AccelerometerDetector")) {
            retval = new RotationSensorListener(context);
        } else if (sourceName.equals("BlowDetector")) {
            retval = new AudioLevelMonitor(context);
        } else if (sourceName.equals("LocationDetector")) {
            // Detector and Sensor names for similar inputs map to different classes, e.g.
            // LocationDetector builds a LocationFeature while LocationSensor builds a
            // GeofenceSensor.
            retval = new LocationFeature(context);
        } else if (sourceName.equals("MotionDetector")) {
            retval = new OrientationFeature(context);
        } else if (sourceName.equals("NetworkDetector")) {
            retval = new SubscriptionFeature(context);
        } else if (sourceName.equals("BeaconDetector")) {
            retval = new EddystoneScanner(context);
        } else if (sourceName.equals("BLEDetector")) {
            retval = new BleDetector(context);
        } else if (sourceName.equals("CameraDetector")) {
            retval = new CameraPreviewManager(context);
        } else if (sourceName.equals("Image")) {
            retval = new ShapeCropView(context);
        } else if (sourceName.equals("HTML")) {
            retval = new WebWidget(context);
        } else if (sourceName.equals("PepperChat")) {
            retval = new EmptyView(context);
        } else if (sourceName.equals("PDF")) {
            retval = new HtmlPageView(context);
        } else if (sourceName.equals("bodymovin")) {
            retval = new LottieView(context);
        } else if (sourceName.equals("object3d")) {
            retval = new ArViewer(context);
        } else if (sourceName.equals("qrReader")) {
            retval = new CameraPermissionView(context);
        } else if (sourceName.equals("search")) {
            retval = new SearchResultsModule(context);
        }  else if (sourceName.equals("input")) {
            retval = new TextInputView(context);
        } else if (sourceName.equals("Timer")) {
            retval = new TimelineView(context);
        } else if (sourceName.equals("Sequence")) {
            retval = new SequenceView(context);
        } else if (sourceName.equals("GraphicWorld")) {
            retval = new SizedView(context);
        } else if (sourceName.equals("LayerStack")) {
            retval = new StackView(context);
        } else if (sourceName.equals("Layout")) {
            retval = new RecyclerContainer(context);
        } else if (sourceName.equals("Collection")) {
            retval = new ChildContainer(context);
        } else if (sourceName.equals("Popup")) {
            retval = new OverviewView(context);
        } else if (sourceName.equals("PopupRootStateStack")) {
            retval = new TouchBlockingView(context);
        } else if (sourceName.equals("DragNDrop")) {
            retval = new DraggableNode(context);
        } else if (sourceName.equals("Mapbox")) {
            retval = new MarkerMapView(context);
        } else if (sourceName.equals("HScroll")) {
            // The three scroll names share SnapScrollContainer and differ only in the integer
            // passed as its second argument.
            retval = new SnapScrollContainer(context, 1);
        } else if (sourceName.equals("VScroll")) {
            retval = new SnapScrollContainer(context, 2);
        } else if (sourceName.equals("HVScroll")) {
            retval = new SnapScrollContainer(context, 0);
        } else if (sourceName.equals("World")) {
            // World is the only branch that configures the instance after building it, giving it a
            // transparent background; the cast is needed because retval is typed as ViewProxy.
            retval = new WorldContainerNode(context);
            ((WorldContainerNode)retval).setBackgroundColor(Color.TRANSPARENT);
        } else if (sourceName.equals("Primitive")) {
            retval = new ShapeView(context);
        } else if (sourceName.equals("MotionSensor")) {
            retval = new TiltSensor(context);
        } else if (sourceName.equals("CompassSensor")) {
            retval = new CompassHeadingSensor(context);
        } else if (sourceName.equals("LocationSensor")) {
            retval = new GeofenceSensor(context);
        } else if (sourceName.equals("BlowSensor")) {
            retval = new MicrophoneTimerSensor(context);
        } else if (sourceName.equals("ShakeSensor")) {
            retval = new AccelerometerTrack(context);
        } else if (sourceName.equals("BeaconSensor")) {
            retval = new BeaconRangeSensor(context);
        } else if (sourceName.equals("BLESensor")) {
            retval = new BleBeaconSensor(context);
        } else if (sourceName.equals("Module")) {
            retval = new DownloadableModule(context);
        } else if (sourceName.equals("DataProvider")) {
            retval = new SchemaSyncController(context);
        } else if (sourceName.equals("RootUnit")) {
            retval = new MapInitView(context);
        } else if (sourceName.equals("InAppPurchase")) {
            retval = new PurchaseView(context);
        } else if (sourceName.equals("Recognizer")) {
            retval = new CameraMarkerDetector(context);
        } else if (sourceName.equals("ModuleListener")) {
            retval = new ModuleListener(context);
        } else if (sourceName.equals("ProjectListener")) {
            retval = new VibrationPlayer(context);
        } else if (sourceName.equals("IdleListener")) {
            retval = new ExtrasContainer(context);
        } else if (sourceName.equals("LocalResourcesListener")) {
            retval = new MediaCacheView(context);
        } else if (sourceName.equals("LogListener")) {
            retval = new MessageController(context);
        } else {
            // Any unlisted name ends here, so a mistyped name still returns an EffectLayout
            // instead of failing.
            retval = new EffectLayout(context);
        }
        return retval;
    }
}
