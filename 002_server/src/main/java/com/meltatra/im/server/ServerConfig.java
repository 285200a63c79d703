package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * The server configuration: the settings of the flat key=value file iim.conf. Lines that are
 * empty or start with '#' or '!' are skipped; key and value are split at the first '=' and
 * trimmed. The running server shares one instance, the PropertiesReader singleton.
 */
public class ServerConfig {

    private Properties _settings = new Properties();
    private String _file;

    protected ServerConfig() {
    }

    /**
     * The shared configuration, loaded on the first call from the file given to init.
     */
    public static ServerConfig getServerConfig() {
        return PropertiesReader.getInstance();
    }

    /**
     * A new instance read again from the file of the shared one, so edits made since show.
     */
    public static ServerConfig getFreshServerConfig() {
        ServerConfig sc = new PropertiesReader();
        sc.load(getServerConfig()._file);
        return sc;
    }

    /**
     * Sets the configuration file; must come before the first getServerConfig.
     */
    public static void init(String configFile) {
        PropertiesReader.init(configFile);
    }

    /**
     * Reads the settings of a file. A file that cannot be read leaves the settings empty, so
     * every caller gets its default.
     */
    protected void load(String file) {
        _file = file;
        Properties p = new Properties();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '!' || eq <= 0) {
                    continue;
                }
                p.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Exception e) {
            Log.error("[ServerConfig] cannot read configuration file " + file + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        }
        _settings = p;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getSetting(String key) {
        return _settings.getProperty(key);
    }

    public String getSetting(String key, String def) {
        return _settings.getProperty(key, def);
    }

    public String getConfigValue(String key) {
        return getSetting(key);
    }

    public String getConfigValue(String key, String def) {
        return getSetting(key, def);
    }

    /**
     * An absent or unreadable value gives def.
     */
    public boolean getBooleanValue(String key, boolean def) {
        String v = getSetting(key);
        return (v == null) ? def : StringUtility.getBoolean(v, def);
    }

    /**
     * An absent value gives def; one that is not a number gives def with a warning.
     */
    public int getIntegerValue(String key, int def) {
        String v = getSetting(key);
        if (v == null || v.length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            Log.warning("[ServerConfig] " + key + " is not a number: " + v);
            return def;
        }
    }

    public int getIntegerConfigValue(String key, int def) {
        return getIntegerValue(key, def);
    }

    /**
     * The entries of a list separated by commas or white space, null when the key is absent.
     */
    public String[] getValues(String key) {
        String v = getSetting(key);
        if (v == null) {
            return null;
        }
        List l = new ArrayList();
        StringTokenizer st = new StringTokenizer(v, ", \t");
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        return (String[]) l.toArray(new String[l.size()]);
    }
}
