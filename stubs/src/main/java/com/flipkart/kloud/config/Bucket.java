package com.flipkart.kloud.config;

/**
 * Stand-in for Flipkart's config client: a bucket as the write client reads it.
 */
public class Bucket {
    private final Metadata metadata;

    Bucket(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * A bucket's metadata: its current version
     */
    public static class Metadata {
        private final int version;

        Metadata(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }
}
