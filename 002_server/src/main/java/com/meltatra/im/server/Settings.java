package com.meltatra.im.server;

/**
 * The process-wide settings. The first call loads the server configuration, so a tool that
 * calls it at its start reports an unreadable configuration file right away.
 */
public class Settings {

    private static Settings _settings;

    private Settings() {
    }

    /**
     * Synchronized so that first calls made at the same time create only one instance.
     */
    public static synchronized Settings getSettings() {
        if (_settings == null) {
            // Called only for its side effect: the configuration is loaded now, so a failure to
            // read it surfaces on this first call.
            ServerConfig.getServerConfig();
            _settings = new Settings();
        }
        return _settings;
    }
}
