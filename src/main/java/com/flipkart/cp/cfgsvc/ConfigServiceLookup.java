/*
 * Command-line lookup that builds a read-only wrapper over one base bucket and prints the first
 * value found for the key among that bucket's override layers, reporting a missing key on standard
 * error.
 */
package com.flipkart.cp.cfgsvc;

import com.flipkart.kloud.config.error.ConfigServiceException;

import java.util.Arrays;

/**
 * Lookup tool to fetch configuration from the config service
 *
 */
public class ConfigServiceLookup {
    /**
     * Program args bucketName and configKey
     */
    public static void main(String[] args) {
        if(args.length != 2) {
            System.err.println("Provide bucketName and configKey. Ex: nps ps_config.npsAffinity");
            return;
        }
        String bucketName = args[0];
        String configKey = args[1];
        ConfigServiceClientWrapper configServiceClientWrapper = new ConfigServiceClientWrapper(Arrays.asList(bucketName));
        try {
            // With a single base bucket this equals get(bucketName, configKey), checking host,
            // service, environment, then base layers.
            String configValue = configServiceClientWrapper.get(configKey);
            // A missing key becomes a NOT_FOUND exception so the catch below reports it.
            if(configValue == null) throw new ConfigServiceException("Config key " + configKey + " not found" ,ConfigServiceException.TYPE.NOT_FOUND);
            System.out.println(configValue);
        } catch(ConfigServiceException e) {
            System.err.println("Exception while reading config " + e.toString());
            return;
        } finally {
            // Runs on success, missing key and early return alike.
            configServiceClientWrapper.shutdown();
        }
    }
}
