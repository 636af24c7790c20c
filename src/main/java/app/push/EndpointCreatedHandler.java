/*
 * AWS SDK callback for an asynchronous platform endpoint creation. On success it stores the new
 * endpoint ARN and the application ARN the endpoint was built for, then asks the PushRegistrar to
 * subscribe all channels. subscribeChannel reads that stored endpoint, so the prefs have to be
 * written before the subscriptions start. Both callbacks first require an ErrorReporter instance
 * and throw NullPointerException without one; on success that happens before anything is stored.
 */
package app.push;

import app.reporting.ErrorReporter;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

import java.util.Objects;

import app.util.PrefsStore;

public final class EndpointCreatedHandler implements AsyncHandler
{
    public final PushRegistrar registrar;
    public final String applicationArn;

    public EndpointCreatedHandler(PushRegistrar registrar, String applicationArn)
    {
        this.registrar = registrar;
        this.applicationArn = applicationArn;
    }


    @Override
    public final void onSuccess(AmazonWebServiceRequest createPlatformEndpointRequest, Object result)
    {
        CreatePlatformEndpointResult createPlatformEndpointResult = (CreatePlatformEndpointResult) result;
        Objects.requireNonNull(ErrorReporter.getInstance());
        PrefsStore.putPref("kPSCApplicationEndPoint", createPlatformEndpointResult.getEndpointArn());
        PrefsStore.putPref("kPSCApplicationArn", this.applicationArn);

        this.registrar.subscribeAllChannels();
    }

    @Override
    public final void onError(Exception e)
    {
        Objects.requireNonNull(ErrorReporter.getInstance());
    }
}
