// Plain stand-in for the Amazon SNS async client (com.amazonaws:aws-android-sdk-sns), which this build
// does not ship. SNS cannot be reached from here: each request is answered on a worker thread as the
// service would, the endpoint and subscription ARNs made from the request's own values.
package com.amazonaws.services.sns;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmazonSNSAsyncClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept but never used; the SDK client signs each request with these credentials.
     */
    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonSNSAsyncClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * The SDK client sends this to SNS and returns a Future, whereas here no request leaves the
     * device and the endpoint ARN is built from the application ARN and the token alone.
     */
    public void createPlatformEndpointAsync(CreatePlatformEndpointRequest request, AsyncHandler handler) {
        String app = request.getPlatformApplicationArn();
        String endpointArn = app == null || !app.contains(":app/") || request.getToken() == null ? null
                : app.replace(":app/", ":endpoint/") + "/" + UUID.nameUUIDFromBytes(request.getToken().getBytes());
        answer(request, handler, endpointArn == null ? null : new CreatePlatformEndpointResult(endpointArn));
    }

    public void subscribeAsync(SubscribeRequest request, AsyncHandler handler) {
        String topic = request.getTopicArn();
        String subscriptionArn = topic == null || request.getEndpoint() == null ? null
                : topic + ":" + UUID.nameUUIDFromBytes(request.getEndpoint().getBytes());
        answer(request, handler, subscriptionArn == null ? null : new SubscribeResult(subscriptionArn));
    }

    public void unsubscribeAsync(UnsubscribeRequest request, AsyncHandler handler) {
        answer(request, handler, null);
    }

    private void answer(final AmazonWebServiceRequest request, final AsyncHandler handler, final Object result) {
        final boolean invalid = region == null || (result == null && !(request instanceof UnsubscribeRequest));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (invalid) {
                    handler.onError(new AmazonClientException("InvalidParameter"));
                } else {
                    handler.onSuccess(request, result);
                }
            }
        });
    }
}
