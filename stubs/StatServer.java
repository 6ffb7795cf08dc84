/*
 * Stand-in for the game's statistics server, which is not part of this project and is not
 * rebuilt: it takes the module's two reports on 127.0.0.1, checks and decodes them, prints each
 * decoded JSON on a line and keeps it for the tests.
 * Run alone: java stubs/StatServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatServer {

    /** The port of STAT_SERVER_URL in src/main/AndroidManifest.xml. */
    public static final int PORT = 18080;

    /** Decoded bodies of POST /event (each a JSON array of events) and POST /userinfo. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<String> userInfos = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public StatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/event", exchange -> answer(exchange, events, "0", "1"));
        server.createContext("/userinfo", exchange -> answer(exchange, userInfos, "{\"code\":\"0000\"}", "{\"code\":\"1001\"}"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, List<String> received, String ok, String badSign) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String data = new String(Base64.getDecoder().decode(form.getOrDefault("ENCODE_DATA", "")), StandardCharsets.UTF_8);
        boolean signed = md5(data).equals(form.get("sign"));
        System.out.println(exchange.getRequestURI().getPath() + (signed ? " " : " (wrong sign) ") + data);
        if (signed) {
            received.add(data);
        }
        byte[] body = (signed ? ok : badSign).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new StatServer();
        System.out.println("Statistics server stand-in on http://127.0.0.1:" + PORT);
    }
}
