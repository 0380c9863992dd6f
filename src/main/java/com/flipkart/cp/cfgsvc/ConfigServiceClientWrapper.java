package com.flipkart.cp.cfgsvc;

import com.flipkart.kloud.config.ConfigClient;
import com.flipkart.kloud.config.ConfigServiceWriteClient;
import com.flipkart.kloud.config.DynamicBucket;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.util.SimpleHttpClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a read client and a write client for config service buckets; each base bucket is resolved
 * once, at construction, into a list of override buckets ordered from highest to lowest
 * precedence.
 */
public class ConfigServiceClientWrapper {
    private static final String HOST_NAME = "10.47.0.101";
    private static final int PORT = 80;
    private static final int API_VERSION = 1;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final String ENV_FILE_PATH = "/etc/fk-env";
    private static final String SERVICE_FILE_PATH = "/etc/default/fk-service";
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceClientWrapper.class);
    private ConfigClient client;
    private ConfigServiceWriteClient writeClient;
    private List<String> baseBucketNames = new ArrayList<String>();
    private String environment;
    private String service;
    /**
     * Linked so that iteration follows the order of baseBucketNames, which sets precedence between
     * base buckets in the single-key getters.
     */
    private Map<String, List<DynamicBucket>> dynamicBucketMap = new LinkedHashMap<String, List<DynamicBucket>>();

    /**
     * Create a config client with a list of bucket name. The bucket has to be provisioned already on config service
     *
     * @param bucketNames names of the bucket which is to be dynamically loaded
     */
    public ConfigServiceClientWrapper(List<String> bucketNames) {
        this(bucketNames, "", "");
    }

    /**
     * Create a config client with a list of bucket name. The bucket has to be provisioned already on config service
     * Should be used only when changes to the configs are intended
     *
     * @param bucketNames names of the bucket which is to be dynamically loaded
     * @param userName    the user name to access the config service
     * @param password    the password for the respective username
     */
    public ConfigServiceClientWrapper(List<String> bucketNames, String userName, String password) {
        // The cfgsvc.host and cfgsvc.port system properties override the built-in address.
        String host = System.getProperty("cfgsvc.host", HOST_NAME);
        int port = Integer.getInteger("cfgsvc.port", PORT);
        client = new ConfigClient(host, port, API_VERSION, CONNECT_TIMEOUT);
        writeClient = new ConfigServiceWriteClient(new SimpleHttpClient(host, port, userName, password), API_VERSION);
        // Only the first line of each file is used; a missing or empty file yields null and drops
        // that override level.
        environment = getFileContent(ENV_FILE_PATH);
        service = getFileContent(SERVICE_FILE_PATH);
        // A null list leaves the map empty, so every getter returns null or an empty map.
        if (bucketNames != null) {
            baseBucketNames = bucketNames;
            populateDynamicBucketMap();
        }
    }

    /**
     * Get all configurations as a map for a given bucket name
     *
     * @param bucketName
     * @return
     */
    public Map<String, Object> getAll(String bucketName) {
        Map<String, Object> allConfigMap = new HashMap<String, Object>();
        List<DynamicBucket> dynamicBucketList = dynamicBucketMap.get(bucketName);
        if (dynamicBucketList != null) {
            // Walks from lowest to highest precedence so that putAll lets the more specific
            // buckets overwrite keys from the base bucket.
            for (int i = dynamicBucketList.size() - 1; i >= 0; i--) {
                allConfigMap.putAll(dynamicBucketList.get(i).getKeys());
            }
        }
        return allConfigMap;
    }

    /**
     * Get config value for the given key from the given bucket name <br>
     * Most significant value will be chosen upon traversal
     *
     * @param bucketName the bucket name to get config values from
     * @param configKey  the config key we need the value for
     * @return the config value for the given config key, null if key is not present
     */
    public String get(String bucketName, String configKey) {
        String configValue;
        List<DynamicBucket> dynamicBucketList = dynamicBucketMap.get(bucketName);
        if (dynamicBucketList != null) {
            // The list is already ordered host, service, environment, base, so the first non-null
            // value is the most specific one.
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getString(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value of only the first occurence of the given configKey, traversal is from bucket in baseBucketList
     *
     * @param configKey
     * @return
     */
    public String get(String configKey) {
        String configValue;
        // Base buckets are tried in the order they were given; a duplicate name keeps its first
        // position, but its list is rebuilt.
        for (Map.Entry<String, List<DynamicBucket>> entry : dynamicBucketMap.entrySet()) {
            String bucketName = entry.getKey();
            configValue = get(bucketName, configKey);
            if (configValue != null) return configValue;
        }
        return null;
    }

    /**
     * Returns the configuration value for a string key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public String getString(String configKey) {
        String configValue;
        // Tries every base bucket in the given order and, within each, its overrides from host
        // down to base, returning the first non-null value.
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getString(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an array of strings for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public List<String> getStringArray(String configKey) {
        List<String> configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getStringArray(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null integer for the key, using the same precedence as getString, or
     * null if no bucket has it.
     */
    public Integer getInt(String configKey) {
        Integer configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getInt(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an array of integers for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public List<Integer> getIntArray(String configKey) {
        List<Integer> configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getIntArray(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an double for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public Double getDouble(String configKey) {
        Double configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getDouble(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an array of doubles for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public List<Double> getDoubleArray(String configKey) {
        List<Double> configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getDoubleArray(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an boolean for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public Boolean getBoolean(String configKey) {
        Boolean configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getBoolean(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Returns the configuration value for an array of booleans for the given key, traversal is from bucket configured with highest precedence to the bucket configured with least precedence <br>
     * Most significant value will be chosen upon traversal
     *
     * @param configKey
     * @return
     */
    public List<Boolean> getBooleanArray(String configKey) {
        List<Boolean> configValue;
        for (List<DynamicBucket> dynamicBucketList : dynamicBucketMap.values()) {
            for (DynamicBucket dynamicBucket : dynamicBucketList) {
                configValue = dynamicBucket.getBooleanArray(configKey);
                if (configValue != null) return configValue;
            }
        }
        return null;
    }

    /**
     * Should call this method while creating buckets in the config service, even if user has no intent to update, bucket has be created if its not already created<br>
     * This method is idempotent. The exception thrown for a bucket which is already present is ignored
     *
     * @param message
     * @throws ConfigServiceException
     * @throws IOException
     */
    public void createBuckets(String message) throws ConfigServiceException, IOException {
        // Creates only the base buckets, not the host, service or environment overrides.
        for (String bucketName : baseBucketNames) {
            try {
                writeClient.createBucket(bucketName, message);
            } catch (ConfigServiceException e) {
                // An already-existing bucket is recognised only by this exact message, ignoring
                // case; any other error stops the loop and leaves earlier buckets created.
                if (!"Bucket was created before, cannot recreate".equalsIgnoreCase(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /**
     * To update properties for all the buckets for all different levels in the same go. User has to send a map of bucketname and the respective properties map
     *
     * @param bucketPropertiesMap
     * @param message
     * @throws ConfigServiceException
     * @throws IOException
     */
    public void updateProperties(Map<String, Map<String, Object>> bucketPropertiesMap, String message) throws ConfigServiceException, IOException {
        // Buckets are updated one at a time, so a failure leaves the earlier ones updated and the
        // later ones unchanged.
        for (Map.Entry<String, Map<String, Object>> entry : bucketPropertiesMap.entrySet()) {
            String bucketName = entry.getKey();
            Map<String, Object> propertiesMap = entry.getValue();
            // The current version is fetched just before each update and passed with the new keys.
            writeClient.updateKeys(bucketName, propertiesMap, getVersion(bucketName), message);
        }
    }

    /**
     * Clean up the config client to close resources. This is mandatory after usage
     */
    public void shutdown() {
        client.shutdown();
    }

    private int getVersion(String bucketName) throws IOException, ConfigServiceException {
        return writeClient.getBucket(bucketName).getMetadata().getVersion();
    }

    public List<String> getBaseBucketNames() {
        return baseBucketNames;
    }

    /**
     * Reads and returns the first line of the file, null if it is missing or empty
     *
     * @param filePath
     * @return
     */
    private String getFileContent(String filePath)  {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filePath));
            String fileContent = br.readLine();
            // An empty first line is treated the same as a missing file.
            if (fileContent == null || fileContent.equals("")) return null;
            return fileContent;
        } catch (IOException e) {
            LOGGER.error("Exception while reading file {} {}", filePath, e.toString());
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The argument is the environment bucket name when one exists, so the service name is appended
     * after it: for example, nps with prod and api gives nps_prod_api.
     */
    private String getSvcBucketName(String mostSignificantBucketName){
        if(service == null) return null;
        return mostSignificantBucketName + "_" + service;
    }

    /**
     * Appends the first line of the environment file: for example, nps becomes nps_prod.
     */
    private String getEnvBucketName(String mostSignificantBucketName) {
        if(environment == null) return null;
        return mostSignificantBucketName + "_" + environment;
    }

    /**
     * Always built from the base name, not from the environment or service name: for example, nps
     * becomes nps_myhost.
     */
    private String getHostBucketName(String bucketName) {
        String hostName = getHostName();
        if(hostName == null) return null;
        return bucketName + "_" + hostName;
    }

    /**
     * Returns null if the local host name cannot be resolved, which drops the host override.
     */
    private String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The bucket list is fixed here; buckets that are created later are not picked up until a new
     * wrapper is built.
     */
    private void populateDynamicBucketMap() {
        for (String bucketName : baseBucketNames) {
            // Null or empty base names get no map entry.
            if (bucketName == null || bucketName.isEmpty()) continue;
            List<String> overridingBucketNames = new ArrayList<String>();
            // Each name is inserted at the front, so the last one added has the highest
            // precedence. For example, the result is [nps_myhost, nps_prod_api, nps_prod, nps].
            overridingBucketNames.add(0, bucketName);
            String envBucketName = getEnvBucketName(overridingBucketNames.get(0));
            if (envBucketName != null) {
                overridingBucketNames.add(0, envBucketName);
            }
            String svcBucketName = getSvcBucketName(overridingBucketNames.get(0));
            if (svcBucketName != null) {
                overridingBucketNames.add(0, svcBucketName);
            }
            String hostBucketName = getHostBucketName(bucketName);
            if (hostBucketName != null) {
                overridingBucketNames.add(0,hostBucketName);
            }
            List<DynamicBucket> dynamicBucketList = new ArrayList<DynamicBucket>();
            for (String overridingBucketName : overridingBucketNames) {
                if (overridingBucketName == null || overridingBucketName.isEmpty()) continue;
                try {
                    dynamicBucketList.add(client.getDynamicBucket(overridingBucketName));
                    LOGGER.info("Added dynamic bucket {}", overridingBucketName);
                } catch (NotFoundException e) {
                    LOGGER.info("Dynamic bucket {} not found", overridingBucketName);
                } catch (IOException | ConfigServiceException e) {
                    LOGGER.error("Exception fetching dynamic bucket {}", overridingBucketName);
                }
            }
            // An entry is stored even when the list is empty, so the base name is still listed in
            // the map.
            dynamicBucketMap.put(bucketName, dynamicBucketList);
        }
    }
}
