/*
 * Routes every request under the bucket path through handle, which checks the name and then the
 * method against one shared map: an empty name gives 400, a second POST gives 409, and any other
 * method on an unknown bucket gives 404. update merges keys only when the body's version matches,
 * then raises the version by one, so each PUT needs the version the last one returned.
 */
package com.flipkart.kloud.config.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the config service: buckets held in memory, served on 127.0.0.1 under /v1/buckets/{name}.
 * GET reads a bucket, POST creates an empty one, PUT {"version": n, "keys": {...}} sets keys at the current version.
 */
public class ConfigServiceStub {
    private static final String PATH = "/v1/buckets/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Map<String, Object>> buckets = new HashMap<String, Map<String, Object>>();
    private final HttpServer server;

    /**
     * Starts the service on the port, 0 for a free one
     */
    public ConfigServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /**
     * Program args: the port
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Config service stand-in listening on 127.0.0.1:" + new ConfigServiceStub(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, Object> bucket = buckets.get(name);
        String method = exchange.getRequestMethod();
        if (name.isEmpty()) {
            reply(exchange, 400, error("Bucket name is missing"));
        } else if ("POST".equals(method)) {
            if (bucket != null) {
                reply(exchange, 409, error("Bucket was created before, cannot recreate"));
                return;
            }
            bucket = new LinkedHashMap<String, Object>();
            bucket.put("name", name);
            bucket.put("version", 1);
            bucket.put("keys", new LinkedHashMap<String, Object>());
            buckets.put(name, bucket);
            reply(exchange, 200, bucket);
        } else if (bucket == null) {
            reply(exchange, 404, error("Bucket " + name + " not found"));
        } else if ("GET".equals(method)) {
            reply(exchange, 200, bucket);
        } else if ("PUT".equals(method)) {
            update(exchange, bucket);
        } else {
            reply(exchange, 400, error("Method " + method + " not supported"));
        }
    }

    @SuppressWarnings("unchecked")
    private void update(HttpExchange exchange, Map<String, Object> bucket) throws IOException {
        Map<String, Object> body;
        try {
            body = MAPPER.readValue(exchange.getRequestBody(), new TypeReference<Map<String, Object>>() { });
        } catch (IOException e) {
            reply(exchange, 400, error("Body is not a JSON object: " + e.getMessage()));
            return;
        }
        if (!bucket.get("version").equals(body.get("version"))) {
            reply(exchange, 409, error("Version " + body.get("version") + " is not the current version " + bucket.get("version")));
            return;
        }
        if (body.get("keys") instanceof Map) ((Map<String, Object>) bucket.get("keys")).putAll((Map<String, Object>) body.get("keys"));
        bucket.put("version", (Integer) bucket.get("version") + 1);
        reply(exchange, 200, bucket);
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("message", message);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
