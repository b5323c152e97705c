/*
 * Stand-in for the app's back-end (none of its hosts exists): a small HTTP/HTTPS server on the JDK's
 * com.sun.net.httpserver that answers the app's calls from the data files in stubs/backend/data.
 * The placeholder host names map to its address through the hosts file (-Djdk.net.hosts.file).
 */
package com.braneno.imobile.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in once per JVM: http on port 80 and https on port 443 of System property backend.ip, the key
 * store from backend.keystore (password backend.keystore.password), the data from backend.data. Calls are
 * dispatched by Host header and path to the area handlers registered in {@link #routes()}.
 */
public class Backend {

    /** One area's calls: answers a request from the data. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final List<String[]> prefixes = new ArrayList<String[]>();
    private static final List<Handler> handlers = new ArrayList<Handler>();
    private static final Map<String, JSONObject> data = new HashMap<String, JSONObject>();
    private static boolean started;

    /** The calls of each area: host, path (and everything below it), handler. */
    private static void routes() {
        // login
        route("accesscontrol.example", "/api/accessControl", new AccessControlHandler());
        route("api.example", "/api/user", new UserHandler());

        // services
        for (String[] r : ServiceHandler.ROUTES) route(r[0], r[1], new ServiceHandler());

        // tips and tricks
        route("api.tips-service.example", "/tipandtrick", new TipAndTrickHandler());
        route("api.tipsvendor.example", "/tipandtrick", new TipAndTrickHandler());

        // catalog
        route("api.catalog-shop.example", "/product", new CatalogHandler());
        route("api.devicecatalog.example", "/product", new CatalogHandler());
        route("ads-service.example", "/api/ads", new CatalogHandler());

        // iClub
        route("api.phone-club.example", "/iclub", new IClubHandler());
        route("api.vendor.example", "/iclub/search", new IClubHandler());
        route("app-server.example", "/api/privilege", new IClubHandler());
        route("app-server.example", "/api/user", new UserHandler());

        // free apps
        route("freeapps-api.example", "/api/freeapps", new FreeAppsHandler());
        route("freeapps-api.example", "/apk", new FreeAppsHandler());
        route("api-server.example", "/api/freeapps", new FreeAppsHandler());
        route("appserver.example", "/api/freeapps", new FreeAppsHandler());
        route("api-server.example", "/api/user/retoken", new UserHandler());
        route("appserver.example", "/api/user/retoken", new UserHandler());
        route("reports.example", "/api/reports", new FreeAppsHandler());

        // contacts
        route("backup-service.example", "/api/contact", new ContactHandler());
        route("api.example", "/api/contact", new ContactHandler());
        route("api.example", "/files/vcard", new ContactHandler());

        // push messages
        route("push.example", "/api/imobile/noti", new PushHandler());
        route("api.example", "/api/imobile/noti", new PushHandler());

        // account
        route("api.example", "/api/iclub", new UserHandler());
        route("interest-service.example", "/api/interest", new UserHandler());
        route("app-host.example", "/api/rule_page", new UserHandler());
    }

    private static void route(String host, String path, Handler handler) {
        prefixes.add(new String[] {host, path});
        handlers.add(handler);
    }

    /** Starts the servers unless they already run in this JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        routes();
        String ip = System.getProperty("backend.ip", "127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", Backend::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(Backend::daemon));
        http.start();

        char[] password = System.getProperty("backend.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS sets up its tables of curves and signature schemes once per JVM, through the security
        // providers of that moment; Robolectric puts Conscrypt first, which rejects some, so they are set up without.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        tls.createSSLEngine();
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, 1);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", Backend::dispatch);
        https.setExecutor(Executors.newCachedThreadPool(Backend::daemon));
        https.start();
        started = true;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "backend");
        thread.setDaemon(true);
        return thread;
    }

    /** Forgets every change made since the data files were read (tokens, test settings, posted data). */
    public static synchronized void reset() {
        data.clear();
    }

    /** The data file stubs/backend/data/NAME.json, read once and then changed in memory by the calls. */
    public static synchronized JSONObject data(String name) throws Exception {
        JSONObject object = data.get(name);
        if (object == null) {
            String dir = System.getProperty("backend.data", "stubs/backend/data");
            object = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, name + ".json")), "UTF-8"));
            data.put(name, object);
        }
        return object;
    }

    /** The first element of data(NAME).getJSONArray(LIST) whose KEY is VALUE, or null. */
    public static JSONObject find(String name, String list, String key, String value) throws Exception {
        JSONArray rows = data(name).getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** A reply of the "code" family: res-code 200 and the call's own code and message. */
    public static JSONObject codeReply(String code, String message) throws Exception {
        return new JSONObject().put("res-code", "200").put("res-description", "OK")
                .put("code", code).put("message", message);
    }

    /** A reply of the "header" family: res-code 200 and header {code, message}. */
    public static JSONObject headerReply(String code, String message) throws Exception {
        return new JSONObject().put("res-code", "200").put("res-description", "OK")
                .put("header", new JSONObject().put("code", code).put("message", message));
    }

    /** Number of pages of LIMIT rows (at least 1). */
    public static int totalPages(JSONArray rows, int limit) {
        return Math.max(1, (rows.length() + limit - 1) / limit);
    }

    /** Rows of the 1-based PAGE of LIMIT rows. */
    public static JSONArray page(JSONArray rows, int page, int limit) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * limit; i >= 0 && i < rows.length() && i < page * limit; i++) {
            out.put(rows.get(i));
        }
        return out;
    }

    private static void dispatch(HttpExchange exchange) {
        Call call = new Call(exchange);
        try {
            Handler handler = null;
            int best = -1;
            for (int i = 0; i < prefixes.size(); i++) {
                String[] prefix = prefixes.get(i);
                if (prefix[0].equals(call.host()) && prefix[1].length() > best
                        && (call.path().equals(prefix[1]) || call.path().startsWith(prefix[1] + "/"))) {
                    handler = handlers.get(i);
                    best = prefix[1].length();
                }
            }
            synchronized (Backend.class) {
                if (handler != null) {
                    handler.handle(call);
                } else if (!Images.serve(call)) {
                    call.send(404, codeReply("404", "No such call: " + call.host() + call.path()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                call.send(500, codeReply("500", String.valueOf(e)));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            exchange.close();
        }
    }
}
