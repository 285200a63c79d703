package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Asks the server's monitoring for its state: the JMX connector address and the element name
 * are read from the port file the server's monitor writes (lines "CONTEXT_KEY:" and
 * "JMX_CONNECTOR_URL:"), and the operational status of the server's application-system element
 * is read through that connector.
 */
public class WatchdogComponentMFWK extends WatchdogComponent {

    private String _jmxPortFile;

    WatchdogComponentMFWK(String configFile, String pidFileName, String module, String jmxPortFile) {
        super(configFile, pidFileName, module);
        _jmxPortFile = jmxPortFile;
    }

    /**
     * 0 when the server reports OK, 100 when it reports another status, -1 when it cannot be
     * asked (no port file, no connector, no element), so the caller falls back to another probe.
     */
    protected int checkOpStatus() {
        // Stays -1 until a status is read, so any exception below returns -1.
        _opStatus = -1;
        try {
            String key = null;
            String url = null;
            BufferedReader reader = new BufferedReader(new FileReader(_jmxPortFile));
            // The last line with a given prefix wins. When the JMX_CONNECTOR_URL line is missing,
            // url stays null, the JMXServiceURL constructor throws and the result is -1.
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("CONTEXT_KEY:")) {
                    key = line.substring("CONTEXT_KEY:".length());
                } else if (line.startsWith("JMX_CONNECTOR_URL:")) {
                    url = line.substring("JMX_CONNECTOR_URL:".length());
                }
            }
            reader.close();
            JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
            try {
                String[] status = (String[]) connector.getMBeanServerConnection().getAttribute(
                        new ObjectName(key + ":type=CMM_APPLICATION_SYSTEM,name=" + ObjectName.quote(key)),
                        "OperationalStatus");
                // OK anywhere in the status array counts as healthy.
                _opStatus = Arrays.asList(status).contains("OK") ? 0 : 100;
            } finally {
                // Closed whether or not reading the attribute succeeded.
                connector.close();
            }
        } catch (Exception e) {
            Log.warning("[Watchdog] " + getModule() + " monitoring probe failed: " + e);
        }
        return _opStatus;
    }
}
