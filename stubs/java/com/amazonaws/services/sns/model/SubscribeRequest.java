// Plain stand-in for the SNS Subscribe request (aws-android-sdk-sns is not shipped).
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonWebServiceRequest;

public class SubscribeRequest extends AmazonWebServiceRequest {
    private String topicArn;
    private String protocol;
    private String endpoint;

    public String getTopicArn() {
        return topicArn;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }

    /**
     * Unlike the SDK request, no getter here reads the protocol back.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
