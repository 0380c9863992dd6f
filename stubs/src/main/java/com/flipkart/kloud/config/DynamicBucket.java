package com.flipkart.kloud.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for Flipkart's config client: a bucket's keys, kept current by the {@link ConfigClient} that handed it out.
 */
public class DynamicBucket {
    private volatile Map<String, Object> keys;

    DynamicBucket(Map<String, Object> keys) {
        this.keys = keys;
    }

    void setKeys(Map<String, Object> keys) {
        this.keys = keys;
    }

    /**
     * @return every key of the bucket with its value
     */
    public Map<String, Object> getKeys() {
        return keys;
    }

    /**
     * @return the text of a plain value, null if the key is absent or holds an array
     */
    public String getString(String key) {
        return text(keys.get(key));
    }

    public Integer getInt(String key) {
        return integer(keys.get(key));
    }

    public Double getDouble(String key) {
        return decimal(keys.get(key));
    }

    public Boolean getBoolean(String key) {
        return bool(keys.get(key));
    }

    public List<String> getStringArray(String key) {
        return array(key, DynamicBucket::text);
    }

    public List<Integer> getIntArray(String key) {
        return array(key, DynamicBucket::integer);
    }

    public List<Double> getDoubleArray(String key) {
        return array(key, DynamicBucket::decimal);
    }

    public List<Boolean> getBooleanArray(String key) {
        return array(key, DynamicBucket::bool);
    }

    private <T> List<T> array(String key, Function<Object, T> convert) {
        Object value = keys.get(key);
        if (!(value instanceof List)) return null;
        List<T> result = new ArrayList<T>();
        for (Object item : (List<?>) value) result.add(convert.apply(item));
        return result;
    }

    private static String text(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : null;
    }

    private static Integer integer(Object value) {
        return value instanceof Integer ? (Integer) value : null;
    }

    private static Double decimal(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    private static Boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
