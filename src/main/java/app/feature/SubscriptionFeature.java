package app.feature;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import background.BackgroundScheduler;
import connectivity.NetworkChangeEvent;
import functions.EventConsumer;
import mainthread.MainThreadSchedulers;
import network.NetworkObserverApi21;
import network.NetworkObserverApi23;
import network.NetworkObserverLegacy;
import operators.ObserveOnTransformer;
import operators.SubscribeOnStream;
import ui.model.ViewProxy;
import reactive.EventStream;
import reactive.StreamSubscription;
import reactive.TaskScheduler;
import schedulers.SchedulerProvider;
import streams.BufferSize;
import streams.ConsumerObserver;
import streams.SchedulableStream;

/**
 * Forwards network connectivity changes to the ready ImageListener proxies in codeMap.
 */
public final class SubscriptionFeature extends PageComponent {

    public StreamSubscription subscription = null;

    public SubscriptionFeature(Context context) {
        super(context);
    }

    @Override
    public final void startListening() {
        Application application = androidx.activity.n.f();
        // The null check keeps a second call from opening a second stream. A null application
        // leaves the feature unsubscribed, and a later call tries again.
        if (subscription == null && application != null) {
            // The observer is chosen by API level: 23 and up, 21 to 22, or the legacy one below
            // that.
            EventStream networkEvents = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new NetworkObserverApi23()
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new NetworkObserverApi21() : new NetworkObserverLegacy()))
                    .observe(application);
            BackgroundScheduler backgroundScheduler = SchedulerProvider.getInstance().background;
            EventStream subscribedEvents;
            if (networkEvents instanceof SchedulableStream) {
                // Network work is subscribed on the background scheduler and observed on the main
                // thread, so the callbacks below may touch views.
                subscribedEvents = ((SchedulableStream) networkEvents).scheduleOn(backgroundScheduler);
            } else {
                subscribedEvents = EventStream.wrap(new SubscribeOnStream<>(networkEvents, backgroundScheduler));
            }
            TaskScheduler mainScheduler = MainThreadSchedulers.mainThread();
            int bufferSize = BufferSize.DEFAULT;
            EventStream observedEvents = subscribedEvents instanceof SchedulableStream
                    ? ((SchedulableStream) subscribedEvents).scheduleOn(mainScheduler)
                    : subscribedEvents.transform(new ObserveOnTransformer<>(mainScheduler, bufferSize));
            subscription = observedEvents.subscribe(new ConsumerObserver<>((EventConsumer<NetworkChangeEvent>) event -> {
                for (String nativeUid : codeMap.keySet()) {
                    ViewProxy viewProxy = ((ScriptManager) manager).getViewProxy(nativeUid);
                    if (viewProxy instanceof ImageListener && viewProxy.isReady()) {
                        ((ImageListener) viewProxy).onImage(event);
                    }
                }
            }));
        }
    }

    @Override
    public final void stopListening() {
        if (subscription != null && !subscription.isCancelled()) {
            subscription.cancel();
            // The field is cleared so a later startListening builds a new subscription.
            subscription = null;
        }
    }
}
