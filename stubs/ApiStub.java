// Stand-in for the app's backend API, which can't be had here: a small HTTP server on this machine
// (JDK only) that serves just the two addresses the app posts to, the phone update and the
// transaction. It decodes the Base64 JSON in `data`, keeps what it is sent in memory, prints it and
// answers in the API's {"VIDEO_STREAMING_APP":[{"msg":…,"success":…}]} shape.
// Start it with: java stubs/ApiStub.java [port]   (8085 by default, where Constant.SERVER_URL points)
package com.caldevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {

    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public final Map<String, String> phones = new ConcurrentHashMap<>();
    public final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/user_phone_update", exchange -> answer(exchange, this::updatePhone));
        server.createContext("/api/transaction_add", exchange -> answer(exchange, this::addTransaction));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("API stand-in listening on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private String updatePhone(Map<String, String> data) {
        String missing = missing(data, "user_id", "phone");
        if (missing != null) {
            return reply(missing + " is missing", 0);
        }
        phones.put(data.get("user_id"), data.get("phone"));
        System.out.println("phone of user " + data.get("user_id") + ": " + data.get("phone"));
        return reply("Phone number updated successfully", 1);
    }

    private String addTransaction(Map<String, String> data) {
        String missing = missing(data, "user_id", "plan_id", "payment_id", "payment_gateway");
        if (missing != null) {
            return reply(missing + " is missing", 0);
        }
        purchases.add(data);
        System.out.println("purchase: " + data);
        return reply("Payment recorded successfully", 1);
    }

    private static String missing(Map<String, String> data, String... names) {
        for (String name : names) {
            if (data.getOrDefault(name, "").isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static String reply(String msg, int success) {
        return "{\"VIDEO_STREAMING_APP\":[{\"msg\":\"" + msg + "\",\"success\":" + success + "}]}";
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = handler.apply(decode(body));
        } catch (IllegalArgumentException e) {
            reply = reply("data is missing or unreadable", 0);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads the form field {@code data}: Base64 of a flat JSON object of strings. */
    private static Map<String, String> decode(String form) {
        for (String pair : form.split("&")) {
            if (pair.startsWith("data=")) {
                String json = new String(Base64.getDecoder().decode(
                        URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                Map<String, String> data = new HashMap<>();
                Matcher m = FIELD.matcher(json);
                while (m.find()) {
                    data.put(m.group(1), unescape(m.group(2)));
                }
                return data;
            }
        }
        throw new IllegalArgumentException("no data");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '\\') {
                out.append(s.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
