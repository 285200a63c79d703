package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The hosts of each redirect partition, read from the file named by
 * iim_server.redirect.db.partitions (default: redirect.partitions in the database directory).
 * Each line maps a partition number to its hosts, e.g. <code>2=im2.example.com:5222,im3.example.com</code>.
 */
class RedirectHostPartitionMapper {
    private static final String DEF_DB_PARTITIONS = "redirect.partitions";

    private Map _hosts = new HashMap();

    RedirectHostPartitionMapper() throws IOException {
        String file = ServerConfig.getServerConfig().getSetting(DatabaseRedirector.DB_PARTITIONS_FILE,
                NMS.getDBDir() + File.separator + DEF_DB_PARTITIONS);
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys must be numbers: a non-numeric key throws NumberFormatException and fails
            // construction. A missing file fails with an IOException.
            _hosts.put(Integer.valueOf(((String) e.getKey()).trim()),
                       Arrays.asList(((String) e.getValue()).trim().split("[, \t]+")));
        }
    }

    /**
     * @return the host[:port] strings of the partition, or null when it is unknown
     */
    List getHost(Integer partition) {
        return (List) _hosts.get(partition);
    }
}
