package com.flipkart.kloud.config.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for Flipkart's config client: JSON over HTTP to the config service.
 */
public class SimpleHttpClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String baseUrl;
    private final String authorization;
    private final int connectTimeout;

    /**
     * @param host     the config service's host
     * @param port     its port
     * @param userName sent as basic auth when not empty
     * @param password the user's password
     */
    public SimpleHttpClient(String host, int port, String userName, String password) {
        this(host, port, userName, password, 0);
    }

    /**
     * @param connectTimeout connect timeout in milliseconds, 0 for none
     */
    public SimpleHttpClient(String host, int port, String userName, String password, int connectTimeout) {
        this.baseUrl = "http://" + host + ":" + port;
        this.authorization = userName == null || userName.isEmpty() ? null : "Basic " + Base64.getEncoder()
                .encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.connectTimeout = connectTimeout;
    }

    /**
     * Sends the body, if any, as JSON and returns the JSON object answered
     *
     * @throws NotFoundException      when the service answers 404
     * @throws ConfigServiceException when it answers any other error
     */
    public Map<String, Object> execute(String method, String path, Object body) throws IOException, ConfigServiceException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setRequestMethod(method);
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
        }
        int status = connection.getResponseCode();
        Map<String, Object> answer;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() { });
        }
        if (status < 400) return answer;
        String message = String.valueOf(answer.get("message"));
        if (status == 404) throw new NotFoundException(message);
        throw new ConfigServiceException(message, status == 409 ? ConfigServiceException.TYPE.CONFLICT
                : ConfigServiceException.TYPE.BAD_REQUEST);
    }
}
