/*
 * Observes network connectivity and forwards each Connectivity event to ready ImageListener
 * proxies in codeMap. startListening subscribes only while no subscription is held. stopListening
 * disposes the subscription and clears it, so a later start can subscribe again.
 */
package app.feature;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.LollipopNetworkObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.MarshmallowNetworkObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.PreLollipopNetworkObservingStrategy;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ui.model.ViewProxy;

public final class SubscriptionFeature extends BaseSensorListener {

    public Disposable subscription = null;

    public SubscriptionFeature(Context context) {
        super(context);
    }

    @Override
    public final void startListening() {
        Application application = app.config.AppGlobals.getApplication();
        // With no application available, nothing is subscribed and a later call can retry.
        if (subscription == null && application != null) {
            // The observing strategy is chosen by API level: Marshmallow and up, Lollipop and up,
            // or older.
            Observable<Connectivity> networkEvents = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new MarshmallowNetworkObservingStrategy()
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new LollipopNetworkObservingStrategy() : new PreLollipopNetworkObservingStrategy()))
                    .observeNetworkConnectivity(application);
            // Events are produced on the io scheduler and delivered on the main thread, so proxies
            // are called on the UI thread. The false argument means errors are not delayed behind
            // buffered items.
            Observable<Connectivity> observedEvents = networkEvents.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread(), false, Flowable.bufferSize());
            subscription = observedEvents.subscribe(event -> {
                for (String nativeUid : codeMap.keySet()) {
                    ViewProxy viewProxy = ((ScriptManager) manager).proxyFor(nativeUid);
                    if (viewProxy instanceof ImageListener && viewProxy.isReady()) {
                        ((ImageListener) viewProxy).onImage(event);
                    }
                }
            });
        }
    }

    @Override
    public final void stopListening() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            // Clearing the field lets the null check in startListening pass again.
            subscription = null;
        }
    }
}
