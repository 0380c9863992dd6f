package com.flipkart.kloud.config.error;

/**
 * Stand-in for Flipkart's config client: the service holds no such bucket.
 */
public class NotFoundException extends ConfigServiceException {
    public NotFoundException(String message) {
        super(message, TYPE.NOT_FOUND);
    }
}
