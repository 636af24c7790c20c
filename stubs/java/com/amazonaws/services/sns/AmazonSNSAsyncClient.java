// Plain stand-in for the Amazon SNS async client (com.amazonaws:aws-android-sdk-sns), which this build
// does not ship. SNS cannot be reached from here: every request is answered through the handler's
// onError, so no endpoint or subscription is ever stored.
package com.amazonaws.services.sns;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmazonSNSAsyncClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonSNSAsyncClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void createPlatformEndpointAsync(CreatePlatformEndpointRequest request, AsyncHandler handler) {
        fail(handler);
    }

    public void subscribeAsync(SubscribeRequest request, AsyncHandler handler) {
        fail(handler);
    }

    public void unsubscribeAsync(UnsubscribeRequest request, AsyncHandler handler) {
        fail(handler);
    }

    private void fail(final AsyncHandler handler) {
        final String where = region != null ? region.getName() : "no region";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.onError(new AmazonClientException("Amazon SNS is not available in this build (" + where + ")"));
            }
        });
    }
}
