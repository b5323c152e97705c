/*
 * Stand-in for the app's back-end: one request to it (host, path, the query, urlencoded and multipart fields and
 * files) and its reply.
 */
package com.braneno.imobile.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Call {

    private final HttpExchange exchange;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private boolean bodyRead;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        addUrlEncoded(exchange.getRequestURI().getRawQuery());
    }

    /** The Host header without its port. */
    public String host() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
    }

    public String path() {
        return exchange.getRequestURI().getRawPath();
    }

    /** A field of the query, of an urlencoded form or of a multipart form, or null. */
    public String param(String name) throws Exception {
        readBody();
        return params.get(name);
    }

    /** The parameter as a whole number, or OTHERWISE when it is missing or not a number. */
    public int number(String name, int otherwise) throws Exception {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The content of a multipart file part, or null. */
    public byte[] file(String name) throws Exception {
        readBody();
        return files.get(name);
    }

    /** Answers JSON in UTF-8. */
    public void send(int status, JSONObject reply) throws Exception {
        send(status, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
    }

    public void send(JSONObject reply) throws Exception {
        send(200, reply);
    }

    public void send(int status, String contentType, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void readBody() throws Exception {
        if (bodyRead) {
            return;
        }
        bodyRead = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        byte[] body = buffer.toByteArray();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addUrlEncoded(new String(body, "UTF-8"));
        } else if (type.startsWith("multipart/form-data")) {
            addMultipart(body, ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes("UTF-8"));
        }
    }

    private void addUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text; // the app sends some values unencoded
        }
    }

    /** Parts between boundary lines: headers, an empty line, the content. */
    private void addMultipart(byte[] body, byte[] boundary) throws Exception {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int partStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, partStart);
            if (next < 0) {
                break;
            }
            byte[] separator = "\r\n\r\n".getBytes("UTF-8");
            int headersEnd = indexOf(body, separator, partStart);
            String headers = new String(body, partStart, headersEnd - partStart, "UTF-8");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, "UTF-8"));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
