package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.util.SimpleHttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flipkart's config client: creates buckets on the config service and sets their keys.
 */
public class ConfigServiceWriteClient {
    private final SimpleHttpClient httpClient;
    private final String bucketPath;

    /**
     * @param httpClient the connection to the config service, with the writer's credentials
     * @param apiVersion the version of its API
     */
    public ConfigServiceWriteClient(SimpleHttpClient httpClient, int apiVersion) {
        this.httpClient = httpClient;
        this.bucketPath = "/v" + apiVersion + "/buckets/";
    }

    /**
     * Creates an empty bucket
     */
    public void createBucket(String name, String message) throws ConfigServiceException, IOException {
        httpClient.execute("POST", bucketPath + name, Collections.singletonMap("message", message));
    }

    /**
     * Sets the keys, the other keys staying; version must be the bucket's current one
     */
    public void updateKeys(String name, Map<String, Object> keys, int version, String message) throws ConfigServiceException, IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("keys", keys);
        body.put("version", version);
        body.put("message", message);
        httpClient.execute("PUT", bucketPath + name, body);
    }

    /**
     * @return the bucket with its current version
     */
    public Bucket getBucket(String name) throws ConfigServiceException, IOException {
        return new Bucket(new Bucket.Metadata((Integer) httpClient.execute("GET", bucketPath + name, null).get("version")));
    }
}
