// Plain stand-in for the SNS CreatePlatformEndpoint request (aws-android-sdk-sns is not shipped).
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Keeps no custom user data or attributes, unlike the AWS SDK class.
 */
public class CreatePlatformEndpointRequest extends AmazonWebServiceRequest {
    private String platformApplicationArn;
    private String token;

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public String getToken() {
        return token;
    }

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
