package com.sun.im.provider;

/**
 * Read access to the server's configuration.
 */
public interface ConfigReader {

    /**
     * @return the configured value, or def when the key is not set
     */
    public String getConfigValue(String key, String def);
}
