/*
 * Reads device capabilities and caches them in static fields: the largest EGL pbuffer width,
 * system bar sizes, whether the runtime is ART, large-screen status and the OpenGL ES version. The
 * integer caches start at -1, meaning not yet computed. Each getter fills its field on the first
 * call and returns the stored value after that. canAllocate combines the current system memory
 * report with a running total of requested bytes to decide whether a load may go ahead.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import ui.model.LoadPriority;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class DeviceInfo {
    /**
     * On Android N and later the first locale in the configuration's locale list is used; older
     * versions read the single locale field.
     */
    public static Locale getLocale() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? app.config.AppGlobals.getApplication().getResources().getConfiguration().getLocales().get(0) : app.config.AppGlobals.getApplication().getResources().getConfiguration().locale;
    }
    /**
     * -1 until getMaxTextureSize has queried EGL.
     */
    public static int maxTextureSize = -1;
    public static int navigationBarHeight = 0;
    public static int navigationBarWidth = 0;
    public static int statusBarHeight = 0;
    /**
     * -1 when unknown, 1 for ART, 0 otherwise.
     */
    public static int artRuntimeCache = -1;
    /**
     * -1 when unknown, 1 when the device counts as large, 0 otherwise.
     */
    public static int screenLayoutSize = -1;
    /**
     * -1 until read, then either the reported reqGlEsVersion or 1 as a fallback.
     */
    public static int glEsVersion = -1;
    /**
     * Running total of every size passed to canAllocate; this class only ever adds to it.
     */
    public static long totalRequestedBytes = 0L;
    public static float screenDensity = -1.0F;
    public static int screenWidth = -1;
    public static int screenHeight = -1;

    public static int getMaxTextureSize() {
        if (DeviceInfo.maxTextureSize == -1) {
            // Checks every EGL config on the default display and keeps the largest
            // EGL_MAX_PBUFFER_WIDTH; the display is terminated afterwards.
            final EGL10 egl = (EGL10) EGLContext.getEGL();
            final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            final int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] totalConfigurations = new int[1];
            // The first call, with a null array, only reports the number of configs, which sizes
            // the array for the second call.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);
            EGLConfig[] configurations = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurations, totalConfigurations[0], totalConfigurations);

            final int[] textureSize = new int[1];
            int maximumTextureSize = 0;
            for (int i = 0; i < totalConfigurations[0]; i++) {
                egl.eglGetConfigAttrib(display, configurations[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if (maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }
            egl.eglTerminate(display);
            // The stored value is never below 2048: e.g. a best config width of 1024 stores 2048,
            // while 4096 stores 4096.
            DeviceInfo.maxTextureSize = Math.max(maximumTextureSize, 2048);
        }
        return DeviceInfo.maxTextureSize;
    }

    public static void cacheSystemBarSizes(final Activity activity) {
        final Resources resources = activity.getResources();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics realMetrics = new DisplayMetrics();
        int realHeight;
        int realWidth;
        // Real metrics include the system decorations, while the plain metrics give only the
        // usable area.
        display.getRealMetrics(realMetrics);
        realHeight = realMetrics.heightPixels;
        realWidth = realMetrics.widthPixels;
        int displayHeight;
        int displayWidth;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;
        // A difference between real and usable size means a navigation bar is shown
        if (realWidth - displayWidth > 0 || realHeight - displayHeight > 0) {
            // Screen layout size values of 3 or more count as large; the landscape bar height
            // resource is then used as the side bar width.
            final boolean hasLargeScreen = (resources.getConfiguration().screenLayout & 0xF) >= 3;
            int idNavBarHeight;
            idNavBarHeight = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // A resource lookup that returns 0 leaves the previously cached value untouched.
            if (idNavBarHeight > 0) {
                DeviceInfo.navigationBarHeight = resources.getDimensionPixelSize(idNavBarHeight);
            }
            if (hasLargeScreen) {
                int idNavBarWidthLandscape;
                idNavBarWidthLandscape = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                if (idNavBarWidthLandscape > 0) {
                    DeviceInfo.navigationBarWidth = resources.getDimensionPixelSize(idNavBarWidthLandscape);
                }
            } else {
                int idNavBarWidth;
                idNavBarWidth = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                if (idNavBarWidth > 0) {
                    DeviceInfo.navigationBarWidth = resources.getDimensionPixelSize(idNavBarWidth);
                }
            }
        }
        // The status bar height is read whether or not a navigation bar was detected.
        int idStatusBarHeight;
        idStatusBarHeight = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (idStatusBarHeight > 0) {
            DeviceInfo.statusBarHeight = resources.getDimensionPixelSize(idStatusBarHeight);
        }
    }

    public static Boolean isArtRuntime() {
        if (DeviceInfo.artRuntimeCache == -1) {
            final String vm = System.getProperty("java.vm.version");
            if (vm != null) {
                // A java.vm.version starting with "2" counts as ART, e.g. "2.1.0" gives true and
                // "1.6.0" false; a missing property counts as not ART.
                DeviceInfo.artRuntimeCache = (vm.startsWith("2") ? 1 : 0);
            } else {
                DeviceInfo.artRuntimeCache = 0;
            }
        }
        return DeviceInfo.artRuntimeCache == 1;
    }

    public static boolean canAllocate(final long allocationSize, final LoadPriority priority) {
        final ActivityManager activityManager = (ActivityManager) app.config.AppGlobals.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // The size is added to the running total before any check, so refused requests also count
        // toward the limit.
        DeviceInfo.totalRequestedBytes += allocationSize;
        // Memory figures below are in megabytes
        int minimumMemory = (int) (memoryInfo.threshold / 1024L / 1024L) * 2;


        final long availMemoryMb = memoryInfo.availMem / 1024L / 1024L;
        final long usedMemoryMb = (memoryInfo.totalMem - memoryInfo.availMem) / 1024L / 1024L;
        final long allocationMb = allocationSize / 1024L / 1024L;
        // Calling toString makes a null priority throw here, before any decision is made.
        priority.toString();
        final long totalMemoryMb = memoryInfo.totalMem / 1024L / 1024L;
        final long afterAllocationMb = availMemoryMb - allocationMb;

        // Once the total exceeds 30 whole megabytes (31 MB and up), calls return false while the
        // total stays there.
        if (DeviceInfo.totalRequestedBytes / 1024L / 1024L > 30L) {
            return false;
        }
        // IMMEDIATE requests need only one threshold of headroom. Other priorities are refused
        // outright unless the runtime is ART, and on ART they need twice the threshold.
        if (priority == LoadPriority.IMMEDIATE) {
            minimumMemory = (int) (memoryInfo.threshold / 1024L / 1024L);
        } else if (!DeviceInfo.isArtRuntime()) {
            return false;
        }
        // E.g. 500 MB available, 10 MB requested and a 200 MB threshold leave 490 MB: 490 ≥ 200
        // for IMMEDIATE and 490 ≥ 400 otherwise, so both return true.
        return afterAllocationMb >= minimumMemory;
    }


    public static boolean isNotLargeScreen() {
        if (DeviceInfo.screenLayoutSize == -1) {
            Context context;
            context = app.config.AppGlobals.getApplication();
            // Set to 0 before the check, so the cache is filled even when there is no context.
            DeviceInfo.screenLayoutSize = 0;
            if (context != null && (context.getResources().getConfiguration().screenLayout & 0xF) >= 3) {
                try {
                    final int i = context.getResources().getConfiguration().smallestScreenWidthDp;
                    // A large layout alone is not enough, because the smallest width must also be
                    // at least 600 dp; e.g. 540 dp leaves the value at 0. An exception while
                    // reading the width counts as large.
                    if (i >= 600) {
                        DeviceInfo.screenLayoutSize = 1;
                    }
                } catch (Exception ignored2) {
                    DeviceInfo.screenLayoutSize = 1;
                }
            }
        }
        // Returns true unless the cached value is 1.
        return DeviceInfo.screenLayoutSize != 1;
    }

    public static boolean supportsGles3() {
        if (DeviceInfo.glEsVersion == -1) {
            try {
                final ActivityManager activityManager = (ActivityManager) app.config.AppGlobals.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    int reqGlEsVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
                    if (reqGlEsVersion != 0) {
                        DeviceInfo.glEsVersion = reqGlEsVersion;
                    } else {
                        // An unknown version, a missing service or an exception all store 1, so
                        // the method then returns false.
                        DeviceInfo.glEsVersion = 1;
                    }
                } else {
                    DeviceInfo.glEsVersion = 1;
                }
            } catch (Exception ignored2) {
                DeviceInfo.glEsVersion = 1;
            }
        }
        return DeviceInfo.glEsVersion >= 196608;
    }


}
