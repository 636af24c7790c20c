// Plain stand-in for the SNS CreatePlatformEndpoint result (aws-android-sdk-sns is not shipped).
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private String endpointArn;

    public String getEndpointArn() {
        return endpointArn;
    }
}
