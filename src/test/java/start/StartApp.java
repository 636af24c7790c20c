package start;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import app.publication2.Pdfium;
import stubs.api.ApiServer;
import stubs.hub.HubServer;

/**
 * The README's start: starts the API stand-in (stubs/api-data) and the hub stand-in each on a free port and points
 * the app at them (psc.api.url, psc.hub.url, unless given), resolves the manifest's launcher intent, starts that
 * activity as Android would and follows each activity it starts; then runs the steps of -Dstart.steps (see README)
 * and prints the screen showing with its visible text and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Pdfium.class, Pdfium.Page.class})
public class StartApp {
    static final int SECONDS = Integer.getInteger("start.seconds", 10);

    ActivityController<? extends Activity> controller;
    /** The activities followed and not destroyed, the top last. */
    final List<ActivityController<? extends Activity>> followed = new ArrayList<>();

    @Test
    public void start() throws Exception {
        ApiServer server = null;
        if (System.getProperty("psc.api.url") == null) {
            server = new ApiServer();
            server.start(0, new File("stubs/api-data"));
            System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        }
        System.out.println("API server: " + System.getProperty("psc.api.url"));
        HubServer hub = null;
        if (System.getProperty("psc.hub.url") == null) {
            hub = new HubServer();
            hub.start(0);
            System.setProperty("psc.hub.url", "http://127.0.0.1:" + hub.getPort());
        }
        System.out.println("hub: " + System.getProperty("psc.hub.url"));
        try {
            // Granted at install on a device (normal permissions); Robolectric grants none by itself.
            Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            // The device's one camera, at its back.
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            // Robolectric's media player decodes nothing: every source it is handed lasts 6 s.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
            launch();
            run(System.getProperty("start.steps", ""));
        } finally {
            if (server != null) {
                server.stop();
                System.clearProperty("psc.api.url");
            }
            if (hub != null) {
                System.out.println("hub subscriptions: " + hub.subscriptions());
                hub.stop();
                System.clearProperty("psc.hub.url");
            }
            if (controller != null) {
                printScreen();
            }
        }
    }

    void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher intent: " + launch);
        follow(launch);
        idle(SECONDS);
    }

    /**
     * Steps separated by ';': type:VIEW=TEXT, click:VIEW, long-click:VIEW, tap:X,Y, scroll:PIXELS, back, wait:SECONDS,
     * start, link:URL, push:TEXT, notification, grant:PERMISSION.
     */
    void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("step: " + step);
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.substring(verb.length()).replaceFirst("^:", "");
            switch (verb) {
                case "type":
                    int eq = arg.indexOf('=');
                    ((TextView) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                    break;
                case "click":
                case "long-click":
                    click(find(arg), verb.equals("long-click"));
                    break;
                case "tap":
                    String[] xy = arg.split(",");
                    List<View> windows = roots();
                    float[] at = position(windows.get(0), windows.get(windows.size() - 1));
                    tap(windows.get(0), Float.parseFloat(xy[0]) - at[0], Float.parseFloat(xy[1]) - at[1]);
                    break;
                case "back":
                    View top = roots().get(0);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    idle(Integer.parseInt(arg));
                    continue;
                case "start":
                    launch();
                    continue;
                case "link":
                    // as Android opens a link: the VIEW intent resolved to the activity that declares it
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                    ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
                    follow(view.setClassName(target.packageName, target.name));
                    idle(SECONDS);
                    continue;
                case "push":
                    // FCM delivers a message to the app's messaging service, which posts it
                    ServiceInfo messaging = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).serviceInfo;
                    ((FirebaseMessagingService) Robolectric.buildService(Class.forName(messaging.name).asSubclass(Service.class)).create().get())
                            .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", arg).build());
                    Notification posted = notifications().get(notifications().size() - 1);
                    System.out.println("notification: " + Shadows.shadowOf(posted).getContentTitle() + ": " + Shadows.shadowOf(posted).getContentText());
                    break;
                case "notification":
                    // the user taps the last one: the system starts its content intent
                    notifications().get(notifications().size() - 1).contentIntent.send();
                    break;
                case "grant":
                    // as the user would in the settings, before the app asks
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + arg);
                    continue;
                case "scroll":
                    scrolling(roots().get(0)).scrollBy(0, Integer.parseInt(arg));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            idle(1);
        }
    }

    static List<Notification> notifications() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The first scrolling list or view of the window, depth first. */
    static View scrolling(View view) {
        if (view instanceof RecyclerView || view instanceof ScrollView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrolling(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger down and up at x, y (pixels of target/screen.png). */
    static void tap(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Runs the main looper for some seconds, following the activities started meanwhile. */
    void idle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 2; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            drawFrame();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                follow(next);
            }
            destroyFinished();
        }
    }

    /** Robolectric draws no frames: views animated from draw() (a drawer, say) move only when drawn. */
    void drawFrame() {
        if (controller != null) {
            for (View root : roots()) {
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    void follow(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            // the system's (a permission request, say) or another app's
            System.out.println("started outside the app: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            return;
        }
        System.out.println("started: " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (controller != null && controller.get().getClass() == type && !controller.get().isFinishing()
                && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            // single top: the activity on top takes the intent, as Android delivers it
            System.out.println("  taken by the one on top (single top)");
            controller.newIntent(intent);
            return;
        }
        int inTask = followed.size() - 1;
        while (inTask >= 0 && followed.get(inTask).get().getClass() != type) {
            inTask--;
        }
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && inTask >= 0 && !followed.get(inTask).get().isFinishing()) {
            // single task: the activities above the one in the task finish, and it takes the intent, as Android delivers it
            System.out.println("  taken by the one in the task (single task)");
            for (ActivityController<? extends Activity> above : followed.subList(inTask + 1, followed.size())) {
                above.get().finish();
            }
            followed.get(inTask).newIntent(intent);
            destroyFinished();
            return;
        }
        ActivityController<? extends Activity> previous = controller != null && !controller.get().isDestroyed() ? controller : null;
        if (previous != null) {
            // paused before the next one resumes, finishing or not, as Android does
            previous.pause();
        }
        controller = Robolectric.buildActivity(type, intent).setup();
        followed.add(controller);
        if (previous != null) {
            previous.stop();
        }
        destroyFinished();
    }

    /** Android destroys each activity that has finished; when the one on top finished, the one below resumes. */
    void destroyFinished() {
        for (ActivityController<? extends Activity> finished : new ArrayList<>(followed)) {
            // a top that finished once it started the next one is followed by it instead
            if (finished.get().isFinishing() && (finished != controller
                    || Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null)) {
                followed.remove(finished);
                if (finished == controller) {
                    finished.pause();
                    if (!followed.isEmpty()) {
                        controller = followed.get(followed.size() - 1);
                        System.out.println("back to: " + controller.get().getClass().getName());
                        controller.restart().resume();
                    }
                    finished.stop();
                }
                finished.destroy();
            }
        }
    }

    /** The windows showing, top first, down to the current activity's. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        View decor = controller.get().getWindow().getDecorView();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view == decor) {
                roots.clear();
            }
            if (view.isShown()) {
                roots.add(0, view);
            }
        }
        if (!roots.contains(decor)) {
            roots.add(decor);
        }
        return roots;
    }

    /**
     * By id name, else by text, hint or content description (case and '_' for ' ' ignored; clickable ones first), else
     * by an id name containing it; top window first.
     */
    View find(String name) {
        for (int pass = 0; pass < 4; pass++) {
            for (View root : roots()) {
                View found = find(root, name, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new IllegalArgumentException("no view named " + name + " on " + controller.get().getClass().getName());
    }

    /**
     * A label's row of a list (a menu's, a dialog's choices) clicks the list's item, as a touch on it does; a label
     * elsewhere, or a button of its own inside the row, clicks that.
     */
    static void click(View view, boolean longClick) {
        View target = clickable(view), row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        boolean inRow = false;
        for (View at = target; at != row && at.getParent() instanceof View; at = (View) at.getParent()) {
            inRow |= at.getParent() == row;
        }
        if (row.getParent() instanceof AdapterView && !inRow) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (!longClick) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        } else if (longClick) {
            target.performLongClick();
        } else {
            target.performClick();
        }
    }

    /** A label's clickable row or button: itself or its nearest clickable parent. */
    static View clickable(View view) {
        View at = view;
        while (!at.isClickable() && !at.isLongClickable() && at.getParent() instanceof View) {
            at = (View) at.getParent();
        }
        return at.isClickable() || at.isLongClickable() ? at : view;
    }

    static View find(View view, String name, int pass) {
        if (view.isShown() && matches(view, name, pass)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean matches(View view, String name, int pass) {
        if (pass == 1 || pass == 2) {
            String wanted = name.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : view.getContentDescription();
            return ((text != null && text.toString().trim().toLowerCase(Locale.ROOT).equals(wanted))
                    || (hint != null && hint.toString().trim().toLowerCase(Locale.ROOT).equals(wanted)))
                    && (pass == 2 || clickable(view).isClickable());
        }
        if (view.getId() == View.NO_ID) {
            return false;
        }
        try {
            String id = view.getResources().getResourceEntryName(view.getId());
            return pass == 0 ? id.equals(name) : id.contains(name);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    void printScreen() throws Exception {
        Activity activity = controller.get();
        System.out.println("showing: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                System.out.println(" over it, a window:");
            }
            for (String text : visibleText(roots.get(i), new ArrayList<>())) {
                System.out.println("  " + text);
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
        savePng(roots, "target/screen.png");
        System.out.println("screen: target/screen.png");
    }

    static List<String> visibleText(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.add("[field] " + (field.getText().length() > 0 ? field.getText() : field.getHint())
                    + (field.getError() != null ? "  (error: " + field.getError() + ")" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (!(view instanceof TextView) && view.isClickable() && view.getContentDescription() != null) {
            out.add("[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Where a window stands on screen.png: a popup where it is anchored, a dialog centred over the activity's. */
    static float[] position(View window, View activity) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        if (window == activity || (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            return window == activity ? new float[] {0, 0} : new float[] {params.x, params.y};
        }
        return new float[] {(activity.getWidth() - window.getWidth()) / 2f, (activity.getHeight() - window.getHeight()) / 2f};
    }

    /** The activity's window and each window over it, dimmed behind a dialog. */
    static void savePng(List<View> roots, String path) throws Exception {
        View root = roots.get(roots.size() - 1);
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (int i = roots.size() - 2; i >= 0; i--) {
            View window = roots.get(i);
            canvas.save();
            if ((((WindowManager.LayoutParams) window.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
                canvas.drawColor(Color.argb(128, 0, 0, 0));
            }
            float[] at = position(window, root);
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
