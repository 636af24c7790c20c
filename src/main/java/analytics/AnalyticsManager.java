package analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.s_2;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.segment.analytics.Analytics;
import com.segment.analytics.a0_2;
import com.segment.analytics.c0_2;
import com.segment.analytics.d0_2;
import com.segment.analytics.e0_2;
import com.segment.analytics.f0_2;
import com.segment.analytics.g_2;
import com.segment.analytics.h_2;
import com.segment.analytics.l_2;
import com.segment.analytics.m_2;
import com.segment.analytics.n;
import com.segment.analytics.z_2;

import config.AnalyticsOptions;

import connection.ConnectionFactory;

import integration.DefaultIntegration;

import logger.TaggedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.AnalyticsUtils;
import util.PreciseDate;

/**
 * Builds one Segment Analytics client for the process, then forwards identify and track calls to
 * it while enabled is true.
 */
public final class AnalyticsManager {
    public static AnalyticsManager instance;

    public Analytics client = null;

    public Boolean enabled = true;

    public AnalyticsManager(Context context)
    {
        List plugins = new ArrayList<>();

        f0_2 anonymousIdProvider = new f0_2();

        // Checked before anything else is built, so a missing INTERNET permission throws
        // IllegalArgumentException and registers no tag.
        if (!AnalyticsUtils.hasPermission(context, "android.permission.INTERNET", 0)) {
            throw new IllegalArgumentException("INTERNET permission is required.");
        }

        Application application = (Application) context.getApplicationContext();

        String writeKey = "YOUR_SEGMENT_WRITE_KEY";

        if (AnalyticsUtils.length(writeKey) == 0) {
            throw new IllegalArgumentException("writeKey must not be empty.");
        }

        // Register the default integration
        plugins.add(DefaultIntegration.FACTORY);

        // The write key doubles as the client tag
        String tag;
        if (AnalyticsUtils.isNullOrEmpty(null)) {
            tag = writeKey;
        } else {
            tag = null;
        }

        ArrayList tags = Analytics.A;
        // The check and the add share one lock, so two constructors with the same tag cannot both
        // pass. This class never removes a tag, so a second construction in the same process
        // throws IllegalStateException.
        synchronized (tags) {
            if (tags.contains(tag)) {
                throw new IllegalStateException("Duplicate analytics client created with tag: " + tag
                        + ". If you want to use multiple Analytics clients, use a different writeKey or set a tag via the builder during construction.");
            }
            tags.add(tag);
        }

        AnalyticsOptions options = new AnalyticsOptions(3);
        AnalyticsUtils.NetworkExecutor networkExecutor = new AnalyticsUtils.NetworkExecutor();
        ConnectionFactory connectionFactory = new ConnectionFactory();
        m_2 crypto = new m_2();
        d0_2 stats = new d0_2();
        l_2 httpClient = new l_2(writeKey, connectionFactory);
        z_2.a_2 projectSettingsCache = new z_2.a_2(application, tag);
        h_2 optOut = new h_2(AnalyticsUtils.getSharedPreferences(application, tag));
        e0_2.a_2 traitsCache = new e0_2.a_2(application, tag);
        // Seeds the cache when it has no entry or its value reads back as null, so the traits read
        // below always come from the cache.
        if (!traitsCache.a.contains(traitsCache.c) || traitsCache.b() == null) {
            traitsCache.c(e0_2.g());
        }
        TaggedLogger logger = new TaggedLogger("Analytics", 1);
        e0_2 traits = (e0_2) traitsCache.b();

        // Build the device and library context
        g_2 analyticsContext;
        synchronized (g_2.class) {
            analyticsContext = new g_2(new AnalyticsUtils.SafeMap<>());
            analyticsContext.g(application);
            analyticsContext.l(traits);
            analyticsContext.h();
            AnalyticsUtils.SafeMap library = new AnalyticsUtils.SafeMap<>();
            library.put("name", "analytics-android");
            library.put("version", "4.10.1");
            analyticsContext.put("library", library);
            // Formatted as language-country, for example "en-US". A locale with no country gives
            // "en-".
            analyticsContext.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            analyticsContext.i(application);
            AnalyticsUtils.SafeMap os = new AnalyticsUtils.SafeMap<>();
            os.put("name", "Android");
            os.put("version", Build.VERSION.RELEASE);
            analyticsContext.put("os", os);
            analyticsContext.j(application);
            g_2.k(analyticsContext, "userAgent", System.getProperty("http.agent"));
            g_2.k(analyticsContext, "timezone", TimeZone.getDefault().getID());
        }

        // The same latch goes to the background task and to the client, so the client can tell
        // when that task has counted down.
        CountDownLatch advertisingIdLatch = new CountDownLatch(1);
        new n(analyticsContext, advertisingIdLatch, logger).execute(new Context[]{application});

        // Sized for the plugins plus c0_2.n, which is added first so it comes ahead of the
        // plugins.
        List factories = new ArrayList<>(plugins.size() + 1);
        factories.add(c0_2.n);
        factories.addAll(plugins);
        List middlewares = Collections.emptyList();
        Map destinationMiddleware = AnalyticsUtils.isNullOrEmptyMap(null) ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(null));
        ExecutorService analyticsExecutor = Executors.newSingleThreadExecutor();
        androidx.lifecycle.m_2 lifecycle = s_2.p.m;

        // Create the client
        Analytics analytics = client = new Analytics(application, networkExecutor, stats, traitsCache, analyticsContext, options, logger, tag,
                Collections.unmodifiableList(factories), httpClient, projectSettingsCache, writeKey, 1, analyticsExecutor, true,
                advertisingIdLatch, optOut, crypto, middlewares, destinationMiddleware, anonymousIdProvider, lifecycle, true, "api.segment.io/v1");
        // Registers this client as the library-wide singleton. A second registration throws
        // IllegalStateException.
        synchronized (Analytics.class) {
            if (Analytics.B != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            Analytics.B = analytics;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one manager. If the constructor
     * throws, instance stays null and a later call builds again.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager(com.dratazo.viewer.application.Application.instance);
        }

        return instance;
    }

    public final void identifyUser()
    {
        if (enabled) {
            PSCUser user = PSCViewer.getInstance().getCurrentUser();

            // Nothing is sent when disabled, when there is no current user, or when the user is
            // not logged in.
            if ((user != null) && (user.isLogged())) {
                Analytics analytics = client;
                String userId = user.getId();
                Objects.requireNonNull(analytics);
                if (AnalyticsUtils.isNullOrEmpty(userId) && AnalyticsUtils.isNullOrEmptyMap(null)) {
                    throw new IllegalArgumentException("Either userId or some traits must be provided.");
                }
                // The identify work is queued on the client's executor, not run on the calling
                // thread.
                Date timestamp = analytics.y ? new PreciseDate() : new Date();
                analytics.t.submit(new com.segment.analytics.d_2(analytics, userId, timestamp));
            }
        }
    }

    /**
     * When enabled, properties must not be null, or entrySet throws NullPointerException. Entries
     * are copied into an a0_2 because the client takes that type.
     */
    public final void trackEvent(String event, HashMap<String, Object> properties)
    {
        if (enabled) {
            a0_2 p = new a0_2();

            // Push the values of a HashMap to a a0_2
            for (Map.Entry<String, Object> o : properties.entrySet()) {
                p.put(o.getKey(), o.getValue());
            }

            client.g(event, p);
        }
    }

}
