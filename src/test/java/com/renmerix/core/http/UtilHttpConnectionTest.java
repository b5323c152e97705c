/*
 * Tests UtilHttpConnection against a local JDK HTTP server started fresh for each test on a free
 * port. The server answers every path with JSON holding a running request count and the request
 * path, and records the last request, so a test can tell both what was sent and whether a reply
 * came from the server or from the cache. Each request() uses a new connection whose listener
 * pushes its outcome into a queue that the test thread blocks on. Going offline is done by
 * changing the state of the NetworkInfo registered in setUp.
 */
package com.renmerix.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braneno.imobile.AppTestRunner;
import com.renmerix.core.io.CacheObj;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class UtilHttpConnectionTest {

    private HttpServer server;
    private String base;
    // written by the server's single dispatcher thread, read after the reply has arrived
    private volatile int hits = 0;
    /**
     * Three lines: method with the full URI, the Content-Type header, then the body.
     */
    private volatile String lastRequest = "";
    /**
     * A blocking queue lets the test thread wait on poll while the listener adds results.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private Context context;
    private NetworkInfo mobile;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Robolectric's default networks have no type name, which chkNetworkConnect reads
        mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Port 0 asks the system for any free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(System.getProperty("backend.ip"), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            // The whole body is read before replying so that it can be recorded in lastRequest.
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            // Counted before the reply is built, so the first request of a test gets hit 1.
            hits++;
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
            // getPath drops the query, so a GET of /api/list?page=1 answers path /api/list.
            byte[] reply = ("{\"code\":\"200\",\"hit\":\"" + hits + "\",\"path\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is known in advance, so the reply is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://" + System.getProperty("backend.ip") + ":" + server.getAddress().getPort();
        // Every test starts from a state the connection sees as online.
        assertTrue(UtilHttpConnection.chkNetworkConnect(context));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Success becomes "key result" and an error becomes "error message", so one string comparison
     * checks both outcome and key.
     */
    private final UtilHttpConnection.OnHttpListener toResults = new UtilHttpConnection.OnHttpListener() {
        @Override
        public void onHttpSuccess(String result, String connect_key) {
            results.add(connect_key + " " + result);
        }

        @Override
        public void onHttpError(String message) {
            results.add("error " + message);
        }
    };

    /**
     * Each call uses a new connection sharing the cache named imobile_test, so entries written by
     * one call can answer a later one in the same test; a POST also gets one form field.
     */
    private String request(String method, String url, String key, int cacheTimeout, boolean clearCache) throws Exception {
        UtilHttpConnection connection = new UtilHttpConnection(context);
        connection.setOnHttpListener(toResults);
        connection.setMethod(method);
        connection.setURL(url, key);
        if (method.equals(UtilHttpConnection.METHOD_POST)) connection.addField("name", "somchai");
        connection.setCache(new CacheObj(context, "imobile_test"), "imobile_test", cacheTimeout);
        connection.clearCache(clearCache);
        connection.send(false);
        // Fails with "no reply" if neither callback arrives within 30 seconds.
        String result = results.poll(30, TimeUnit.SECONDS);
        assertTrue("no reply", result != null);
        return result;
    }

    @Test
    public void getAndMultipartPostReachServerAndCacheServesWhenOffline() throws Exception {
        String get = request(UtilHttpConnection.METHOD_GET, base + "/api/list?page=1", "getList", 1, false);
        assertEquals("getList {\"code\":\"200\",\"hit\":\"1\",\"path\":\"/api/list\"}", get);
        assertTrue(lastRequest, lastRequest.startsWith("GET /api/list?page=1\n"));

        String post = request(UtilHttpConnection.METHOD_POST, base + "/api/send", "postSend", 1, false);
        assertEquals("postSend {\"code\":\"200\",\"hit\":\"2\",\"path\":\"/api/send\"}", post);
        // The boundary varies from request to request, so only the prefix of the content type is
        // compared.
        assertTrue(lastRequest, lastRequest.startsWith("POST /api/send\nmultipart/form-data; boundary="));
        assertTrue(lastRequest, lastRequest.contains("name=\"name\"") && lastRequest.contains("somchai"));

        // This changes the NetworkInfo registered in setUp, and stopping the server means a
        // matching reply can only come from the cache.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        server.stop(0);
        // the 1 ms entry is long stale, but with no network it is served anyway
        assertEquals(get.replace("getList", "again"),
                request(UtilHttpConnection.METHOD_GET, base + "/api/list?page=1", "again", 1, false));
        // A URL never cached has nothing to fall back on offline, so the listener gets the error.
        assertEquals("error Please, Connect the internet!",
                request(UtilHttpConnection.METHOD_GET, base + "/api/other", "other", 1, false));
    }

    @Test
    public void onlineCacheIsUsedUntilTimeoutOrClear() throws Exception {
        String url = base + "/api/info";
        // Trace with a 60000 ms timeout: the first call reaches the server (hit 1) and the second
        // is answered from the cache, so it still shows hit 1.
        assertTrue(request("GET", url, "k", 60000, false).contains("\"hit\":\"1\""));
        assertTrue(request("GET", url, "k", 60000, false).contains("\"hit\":\"1\""));
        // Clearing the cache forces a server call (hit 2), which is stored with a 1 ms timeout.
        assertTrue(request("GET", url, "k", 1, true).contains("\"hit\":\"2\""));
        // The 10 ms sleep makes that 1 ms entry stale, so the next call reaches the server again
        // (hit 3).
        Thread.sleep(10);
        assertTrue(request("GET", url, "k", 1, false).contains("\"hit\":\"3\""));
    }

    /**
     * A GET with one field, no listener and no cache set; callers add the listener when they need
     * it.
     */
    private UtilHttpConnection getWithField(String path) throws Exception {
        UtilHttpConnection connection = new UtilHttpConnection(context);
        connection.setMethod(UtilHttpConnection.METHOD_GET);
        connection.setURL(base + path, "find");
        connection.addField("name", "somchai");
        return connection;
    }

    @Test
    public void getSendsFieldsAsQueryString() throws Exception {
        UtilHttpConnection connection = getWithField("/api/find");
        connection.setOnHttpListener(toResults);
        connection.send(false);
        assertEquals("find {\"code\":\"200\",\"hit\":\"1\",\"path\":\"/api/find\"}", results.poll(30, TimeUnit.SECONDS));
        // For GET the field is sent as a query string rather than a body.
        assertTrue(lastRequest, lastRequest.startsWith("GET /api/find?name=somchai\n"));
    }

    @Test
    public void sendWithoutListenerDoesNotCrashWorker() throws Exception {
        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the worker thread would otherwise only be printed; collecting them
        // lets the test assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            UtilHttpConnection connection = getWithField("/api/info");
            connection.send(false);
            // Reads the private field task as the Thread started by send, and joins it for at most
            // 30 seconds.
            Thread worker = ReflectionHelpers.getField(connection, "task");
            worker.join(30000);
        } finally {
            // Restored in finally so later tests keep the previous handler even if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // One hit shows that the request reached the server even though nobody was listening.
        assertEquals(1, hits);
        assertTrue(String.valueOf(crashes.peek()), crashes.isEmpty());
    }

    @Test
    public void refusedConnectionReportsServerNotResponding() throws Exception {
        // With the server stopped the port refuses connections, and a cache timeout of 0 leaves no
        // cached reply to fall back on.
        server.stop(0);
        assertEquals("error Server is not responding.", request("GET", base + "/api/info", "k", 0, false));
    }
}
