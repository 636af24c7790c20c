/*
 * Done callback that turns a fetched FCM token into an SNS platform endpoint. It rereads the
 * default channel's params and does nothing without a value under kPSCApplicationArn. If prefs
 * already hold an endpoint or an application ARN, it only subscribes all channels. Otherwise it
 * creates the endpoint asynchronously, and EndpointCreatedHandler then stores it and subscribes.
 * It runs on whichever thread resolves the promise.
 */
package app.push;

import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import java.util.HashMap;

import app.util.PrefsStore;

public final class TokenReceiver implements org.jdeferred.DoneCallback
{
    public final PushRegistrar registrar;

    public TokenReceiver(PushRegistrar registrar)
    {
        this.registrar = registrar;
    }


    @Override
    public final void onDone(Object result)
    {
        // fetchDeviceToken and FetchTokenTask resolve only Strings; any other value would throw
        // ClassCastException here.
        String fcmToken = (String) result;

        // Once received, register the aws application/endpoint arn
        PushRegistrar registrar = this.registrar;
        PSCViewer pscViewer = PSCViewer.getInstance();
        PSCChannel defaultChannel = pscViewer.getDefaultChannel();

        HashMap<String, String> infoDictionaryFromMasterChannel = registrar.buildChannelParams(defaultChannel);
        String applicationArn = infoDictionaryFromMasterChannel.get("kPSCApplicationArn");
        if (applicationArn != null)
        {
            String endPointArn = PrefsStore.getPref("kPSCApplicationEndPoint");
            String applicationArn2 = PrefsStore.getPref("kPSCApplicationArn");
            // Either stored value counts as registered; the reset in registerEndpoint removes
            // both, so after a reset the endpoint is created.
            if (endPointArn != null || applicationArn2 != null)
            {
                // Endpoint is already set, therefore proceed to subscribe to all channels
                registrar.subscribeAllChannels();
            }
            else
            {
                CreatePlatformEndpointRequest endPoint = new CreatePlatformEndpointRequest();
                endPoint.setToken(fcmToken);
                // The platform application ARN is the channel params value under
                // kPSCApplicationArn.
                endPoint.setPlatformApplicationArn(applicationArn);

                AmazonSNSAsyncClient snsClient = registrar.snsClient;
                if (snsClient != null)
                {
                    snsClient.createPlatformEndpointAsync(endPoint, new EndpointCreatedHandler(registrar, applicationArn));
                }
            }
        }
    }
}
