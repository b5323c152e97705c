/*
 * Wraps one OkHttpClient with 10-second connect and write timeouts and a 30-second read timeout.
 * run returns the body text on a 2xx reply and a text marker on any other status, so callers must
 * check the content; I/O failures are thrown.
 */
package com.braneno.imobile.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Blocking GET; call it off the UI thread.
 */
public class GetOkHttp {

    OkHttpClient client;

    public GetOkHttp() {
        client = new OkHttpClient();
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public String run(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            // Reads the whole body into a string, which also closes it.
            return response.body().string();
        } else {
            // A 404 reply gives "Not Success - code : 404" instead of throwing.
            return "Not Success - code : " + response.code();
        }
    }
}
