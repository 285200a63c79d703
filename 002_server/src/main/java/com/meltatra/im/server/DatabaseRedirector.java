/*
 * Maps a user to redirect hosts: a persistent hash table keyed by "uid@domain" gives a partition
 * number, and RedirectHostPartitionMapper turns that number into a host list. The table is opened
 * once in the constructor. If loading fails, the error is only logged and every later lookup
 * returns null.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.htree.HTree;
import jdbm.recman.Provider;

class DatabaseRedirector implements Redirector {

    private static final String  DB_USERS_FILE     = "iim_server.redirect.db.users";
    static final String  DB_PARTITIONS_FILE = "iim_server.redirect.db.partitions";
    private static final String  DEF_DB_USERS      = "redirect";

    private static final String NAME_LOOKUP_TABLE  = "redirect_table";

    private static ServerConfig _config                = ServerConfig.getServerConfig();

    //Redirect or zone info
    private HTree                 _userLookup;

    private RedirectHostPartitionMapper _mapper;

    DatabaseRedirector() throws Exception {
        loadUserLookupTable();
        _mapper = new RedirectHostPartitionMapper();
    }

    private void loadUserLookupTable() {
        // Uses the configured file name, falling back to "redirect" in the server database
        // directory.
        String dbFileName = _config.getSetting(DB_USERS_FILE, NMS.getDBDir()+ File.separator + DEF_DB_USERS);

        try {
            Properties props = new Properties();
            // Transactions and auto-commit are off and access is marked thread-safe; the table is
            // only read here, through a 100-entry cache.
            props.setProperty("jdbm.disableTransactions", "true");
            props.setProperty("jdbm.autoCommit", "false");
            props.setProperty("jdbm.threadSafe", "true");
            props.setProperty("jdbm.cache.type", "normal");
            props.setProperty("jdbm.cache.size", "100");

            Provider provider = new Provider();
            RecordManager  recman = provider.createRecordManager(dbFileName, props);
            _userLookup = HTree.load(recman, recman.getNamedObject(NAME_LOOKUP_TABLE));
        } catch (IOException e) {
            Log.printStackTrace(e);
            Log.error("[DatabaseRedirector] Failed to load redirect table from  " + dbFileName);
        }
    }


    public List getOtherHost(InetAddress client, String uid, String domain) {
        Log.debug("[DatabaseRedirector] Redirect request : client addr " + client + " uid " + uid +" domain " + domain);

        List redirectHosts = null;

        // A null uid or domain, or a table that never loaded, skips the lookup and returns null.
        if (_userLookup != null && uid != null && domain != null) {

            Integer partitionID = null;

            try {
                // The key joins uid and domain with "@"; an I/O error is logged and treated as no
                // entry.
                partitionID = (Integer) _userLookup.get(uid + "@" + domain);
            } catch (IOException e) {
                Log.error("[DatabaseRedirector] " + e + " occured on trying to lookup " + uid + "@" + domain);
            }

            // Users without a partition get null rather than an empty list.
            if (partitionID != null) {
                redirectHosts = _mapper.getHost(partitionID);
            }
        }

        Log.debug("[DatabaseRedirector] Redirecting " + uid + "@" + domain +
                   " to " + redirectHosts);

        return redirectHosts;
    }

}
