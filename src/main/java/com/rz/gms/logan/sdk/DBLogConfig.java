/*
 * The Builder fills a config for the statistics log; any field without a Builder setter keeps its
 * default.
 */
package com.rz.gms.logan.sdk;

/**
 * Where the statistics log lives and where and how often it is uploaded.
 */
public class DBLogConfig {
    public String filePath;
    public String fileName;
    /**
     * 16 * 1024 = 16384 bytes; no setter changes it.
     */
    public int bufferSize = 16 * 1024;
    /**
     * 1000 * 60 = 60000 ms, one minute.
     */
    public int uploadInterval = 1000 * 60;
    public String logServerUrl;
    public boolean shouldUpload;

    public static class Builder {
        private final DBLogConfig config = new DBLogConfig();

        public Builder setFilePath(String filePath) {
            config.filePath = filePath;
            return this;
        }

        public Builder setUploadInterval(int uploadInterval) {
            config.uploadInterval = uploadInterval;
            return this;
        }

        public Builder setLogServerUrl(String logServerUrl) {
            config.logServerUrl = logServerUrl;
            return this;
        }

        public Builder setShouldUpload(boolean shouldUpload) {
            config.shouldUpload = shouldUpload;
            return this;
        }

        /**
         * Returns the Builder's own instance, so setters called after build still change it.
         */
        public DBLogConfig build() {
            return config;
        }
    }
}
