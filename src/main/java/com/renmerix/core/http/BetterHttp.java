/*
 * Builds GET, POST and PUT requests wrapped in BetterHttpRequest, whose send() passes them to
 * execute, which runs them on the one shared client. The proxy field is the only state that
 * changes: updateProxySettings fills it from the current network, and each later execute copies it
 * into that request's config. setContext has to be called first, or updateProxySettings returns
 * without touching the proxy. While proxy is null, requests go out unchanged and the client's
 * system-property settings decide the route.
 */
package com.renmerix.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Shared HTTP client: builds GET, POST and PUT requests and sends them through the current
 * network's proxy, if it has one.
 */
public class BetterHttp {

    // thread-safe, pooled; without a network proxy it follows the JVM's proxy settings
    private static final CloseableHttpClient httpClient = HttpClients.custom().useSystemProperties().build();

    /**
     * Holds the application context rather than the caller's, so a stored Activity cannot outlive
     * its screen here; updateProxySettings needs it to read the network's proxy.
     */
    private static Context appContext;
    /**
     * Volatile so that a value written by updateProxySettings on one thread is seen by execute on
     * another; null means no proxy is set on requests.
     */
    private static volatile HttpHost proxy;

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Reads the proxy of the current network, which the requests sent from now on use. */
    @SuppressWarnings("deprecation")
    public static void updateProxySettings() {
        // Without setContext having been called the proxy keeps its current value, which starts as
        // null.
        if (appContext == null) return;
        String host;
        int port;
        // API 23 and above read the default proxy from ConnectivityManager; older versions use the
        // deprecated android.net.Proxy statics, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo info = cm.getDefaultProxy();
            host = info == null ? null : info.getHost();
            port = info == null ? -1 : info.getPort();
        } else {
            host = android.net.Proxy.getHost(appContext);
            port = android.net.Proxy.getPort(appContext);
        }
        proxy = (host == null || host.length() == 0 || port < 0) ? null : new HttpHost(host, port);
    }

    public static BetterHttpRequest get(String url) {
        return new BetterHttpRequest(new HttpGet(url));
    }

    public static BetterHttpRequest post(String url, HttpEntity body) {
        return withBody(new HttpPost(url), body);
    }

    public static BetterHttpRequest put(String url, HttpEntity body) {
        return withBody(new HttpPut(url), body);
    }

    private static BetterHttpRequest withBody(HttpEntityEnclosingRequestBase request, HttpEntity body) {
        request.setEntity(body);
        return new BetterHttpRequest(request);
    }

    static CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // Reads the volatile field once, so the null check and setConfig use the same value even
        // if updateProxySettings runs at the same time.
        HttpHost current = proxy;
        if (current != null) {
            // Replaces the request's whole config with one that carries only the proxy; with no
            // proxy the request keeps its own config.
            request.setConfig(RequestConfig.custom().setProxy(current).build());
        }
        // The caller owns the returned response and has to close it; BetterHttpResponse does so
        // when it reads the body.
        return httpClient.execute(request);
    }
}
