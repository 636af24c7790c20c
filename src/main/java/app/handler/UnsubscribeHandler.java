package app.handler;

import android.util.Log;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.handlers.AsyncHandler;

/**
 * Logs the outcome of a topic unsubscription. The subscription pref under topicKey is already
 * removed before the request is sent.
 */
public final class UnsubscribeHandler implements AsyncHandler
{
    public final String topicKey;

    public UnsubscribeHandler(String topicKey)
    {
        this.topicKey = topicKey;
    }

    @Override
    public final void onError(Exception e)
    {
        Log.w("PushRegistrar", "Unsubscribe failed for " + this.topicKey, e);
    }

    @Override
    public final void onSuccess(AmazonWebServiceRequest unsubscribeRequest, Object result)
    {
        Log.d("PushRegistrar", "Unsubscribed " + this.topicKey);
    }
}
