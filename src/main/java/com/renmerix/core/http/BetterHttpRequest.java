/*
 * Holds one built request; send() runs it through BetterHttp.execute, where the current proxy is
 * applied, and wraps the open response.
 */
package com.renmerix.core.http;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;

public class BetterHttpRequest {

    private final HttpRequestBase request;

    BetterHttpRequest(HttpRequestBase request) {
        this.request = request;
    }

    /** @throws java.net.ConnectException when the server refuses the connection */
    public BetterHttpResponse send() throws IOException {
        return new BetterHttpResponse(BetterHttp.execute(request));
    }
}
