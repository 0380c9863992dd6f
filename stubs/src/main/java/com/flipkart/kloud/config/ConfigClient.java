package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.util.SimpleHttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Flipkart's config client: reads buckets from the config service and re-reads those it has
 * handed out every second, until {@link #shutdown()}.
 */
public class ConfigClient {
    private static final long REFRESH_SECONDS = 1;
    private final SimpleHttpClient httpClient;
    private final String bucketPath;
    private final Map<String, DynamicBucket> buckets = new ConcurrentHashMap<String, DynamicBucket>();
    private final ScheduledExecutorService refresher = Executors.newSingleThreadScheduledExecutor();

    /**
     * @param host           the config service's host
     * @param port           its port
     * @param apiVersion     the version of its API
     * @param connectTimeout connect timeout in milliseconds
     */
    public ConfigClient(String host, int port, int apiVersion, int connectTimeout) {
        httpClient = new SimpleHttpClient(host, port, null, null, connectTimeout);
        bucketPath = "/v" + apiVersion + "/buckets/";
        refresher.scheduleWithFixedDelay(this::refresh, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @return the bucket, kept current while this client runs
     * @throws com.flipkart.kloud.config.error.NotFoundException when the service has no such bucket
     */
    public DynamicBucket getDynamicBucket(String name) throws IOException, ConfigServiceException {
        DynamicBucket bucket = buckets.get(name);
        if (bucket == null) {
            bucket = new DynamicBucket(readKeys(name));
            buckets.put(name, bucket);
        }
        return bucket;
    }

    /**
     * Stops re-reading the buckets
     */
    public void shutdown() {
        refresher.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readKeys(String name) throws IOException, ConfigServiceException {
        return (Map<String, Object>) httpClient.execute("GET", bucketPath + name, null).get("keys");
    }

    private void refresh() {
        for (Map.Entry<String, DynamicBucket> entry : buckets.entrySet()) {
            try {
                entry.getValue().setKeys(readKeys(entry.getKey()));
            } catch (IOException | ConfigServiceException e) {
                // keep the keys last read until the service answers again
            }
        }
    }
}
