/*
 * AWS SDK callback for one topic subscription, keyed by the per-channel prefs key. Success stores
 * the subscription ARN under that key. subscribeChannel checks that key to avoid subscribing
 * twice, and unsubscribeAll reads it to unsubscribe. Failure only logs a warning, so the key stays
 * unset and a later subscribeChannel call tries again. Both callbacks throw NullPointerException
 * when there is no ErrorReporter instance.
 */
package app.push;

import android.util.Log;

import app.reporting.ErrorReporter;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.Objects;

import app.util.PrefsStore;

public final class SubscribeHandler implements AsyncHandler
{
    public final String topicKey;

    public SubscribeHandler(String topicKey)
    {
        this.topicKey = topicKey;
    }

    @Override
    public final void onError(Exception e)
    {
        Objects.requireNonNull(ErrorReporter.getInstance());
        Log.w("SubscribeHandler", "Topic subscription failed for " + this.topicKey, e);
    }

    @Override
    public final void onSuccess(AmazonWebServiceRequest subscribeRequest, Object result)
    {
        SubscribeResult subscribeResult = (SubscribeResult) result;
        // Save topic subscription id
        PrefsStore.putPref(this.topicKey, subscribeResult.getSubscriptionArn());
        Objects.requireNonNull(ErrorReporter.getInstance());
    }
}
