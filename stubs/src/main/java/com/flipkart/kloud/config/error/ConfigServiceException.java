package com.flipkart.kloud.config.error;

/**
 * Stand-in for Flipkart's config client: an error answered by the config service.
 */
public class ConfigServiceException extends Exception {
    /**
     * What went wrong, from the service's answer
     */
    public enum TYPE { NOT_FOUND, CONFLICT, BAD_REQUEST }

    /**
     * @param message the service's message
     * @param type    what went wrong
     */
    public ConfigServiceException(String message, TYPE type) {
        super(message);
    }
}
