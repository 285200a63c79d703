/*
 * Keeps the users of the file in a map sorted by lower-cased uid, each value a three-element array
 * {uid, password, display name}. The constructor fills the map once, and when registration is
 * enabled, save rewrites the whole file after each create, remove or password change. Lookups take
 * only the local part of the uid and ignore case, so "Alice@host" and "alice" find the same entry.
 * Every method that reads or changes the map after construction holds the realm's lock. The array
 * that entry returns is the stored one, so changeUserPassword edits it in place before saving.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.sasl.PlainSASLProvider;
import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * The realm of iim.policy.modules=iim_text: the users of the text file passwords.txt in the
 * configuration directory, one a line as uid:password:display name ('#' starts a comment).
 * The file is read at start; with iim.register.enable=true, registration, removal and password
 * changes write it back. Users belong to the server's domain; there are no groups. User
 * settings, rooms and news channels are kept in files.
 */
public class PasswordFileRealm implements SASLRealm {

    public static final String FILE = "passwords.txt";

    /**
     * The file the constructor reads and save overwrites.
     */
    private File _file;
    /**
     * lower-cased uid -> {uid, password, display name}
     */
    private Map _users = new TreeMap();
    /**
     * Read once at construction; when false, createUser returns null, removeUser does nothing and
     * changeUserPassword returns false.
     */
    private boolean _regisEnabled;
    private UserSettingsStorageProvider _userStore = new FileUserSettings();
    private ConferenceStore _conferenceStore = new FileGroupChatStorage();
    private NewsStorageProvider _newsStore = new FileNewsStorage();
    private PolicyProvider _policyProvider;

    /**
     * A missing or unreadable file ends construction with the IOException of the open, so the
     * realm cannot exist without its file.
     */
    public PasswordFileRealm() throws IOException {
        _file = new File(NMS.getConfigDir(), FILE);
        _regisEnabled = StringUtility.getBoolean(
            ServerConfig.getServerConfig().getSetting("iim.register.enable", "false"), false);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(_file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The limit of 3 keeps further colons in the display name: "bob:pw:Bob: admin"
                // gives {"bob", "pw", "Bob: admin"}, so only the password cannot hold a colon.
                String[] f = line.split(":", 3);
                // A line with no colon gives one field; it is logged and skipped.
                if (f.length < 2) {
                    Log.warning("[PasswordFileRealm] line without password in " + _file + ": " + f[0]);
                    continue;
                }
                // A later line whose uid differs only in case replaces the earlier one, since the
                // key is lower-cased.
                put(f[0], f[1], (f.length > 2) ? f[2] : null);
            }
        } finally {
            in.close();
        }
        Log.info("[PasswordFileRealm] " + _users.size() + " users in " + _file);
    }

    private void put(String uid, String password, String displayName) {
        // Only the key is lower-cased; the entry keeps the uid as written, which user and save
        // use.
        _users.put(uid.toLowerCase(), new String[] { uid, password, displayName });
    }

    /**
     * The entry of a uid with or without domain, null when unknown.
     */
    private synchronized String[] entry(String uid) {
        if (uid == null) {
            return null;
        }
        // "Alice@host" is looked up as "alice".
        return (String[]) _users.get(StringUtility.getLocalPartFromAddress(uid).toLowerCase());
    }

    private static LocalUser user(String[] e) {
        // The user always gets the server's name as domain, whatever domain the looked-up uid
        // carried.
        return (e == null) ? null : new LocalUser(e[0], NMS.getName(), e[2]);
    }

    /**
     * Writes all users back to the file.
     */
    private synchronized void save() throws RealmException {
        try {
            // The file is truncated and written in map order, sorted by lower-cased uid; the
            // comments and blank lines skipped at start are not written back.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_file), "UTF-8"));
            for (Iterator i = _users.values().iterator(); i.hasNext();) {
                String[] e = (String[]) i.next();
                // A null display name leaves out the third field, so the line reads
                // "uid:password".
                out.println(e[0] + ":" + e[1] + ((e[2] != null) ? ":" + e[2] : ""));
            }
            out.close();
            // PrintWriter does not throw on write errors, so checkError is the only sign that the
            // write failed; it becomes a RealmException.
            if (out.checkError()) {
                throw new IOException("write failed: " + _file);
            }
        } catch (IOException e) {
            throw new RealmException(e);
        }
    }

    public CollaborationPrincipal authenticate(String uid, String password) {
        String[] e = entry(uid);
        // An unknown uid and a wrong password both give null; the password comparison is exact and
        // case-sensitive.
        if (e == null || !e[1].equals(password)) {
            if (Log.dbgon()) {
                Log.debug("[PasswordFileRealm] authentication failed for " + uid);
            }
            return null;
        }
        return user(e);
    }

    public String getUserPassword(CollaborationPrincipal p) {
        String[] e = entry(p.getUID());
        return (e == null) ? null : e[1];
    }

    public CollaborationPrincipal getPrincipal(CollaborationPrincipal requester, String uid) {
        return user(entry(uid));
    }

    public CollaborationPrincipal getPrincipal(String searchBase, String uid) {
        return user(entry(uid));
    }

    /**
     * Group lookups always answer null or false, because the file has no groups.
     */
    public CollaborationGroup getGroup(CollaborationPrincipal requester, String uid) {
        return null;
    }

    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal requester, CollaborationGroup g) {
        return null;
    }

    public boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup g) {
        return false;
    }

    public RealmSearchResults search(CollaborationPrincipal requester, String pattern, int attrType, String filter) {
        // The requester is ignored; the search runs under the server's name as its base.
        return search(NMS.getName(), pattern, attrType, filter);
    }

    /**
     * Matches the pattern ('*' is a wildcard, case ignored) against the uid when attrType is
     * SearchHandler.BY_UID, otherwise against the display name.
     */
    public synchronized RealmSearchResults search(String base, String pattern, int attrType, String filter) {
        WildCardPattern wp = new WildCardPattern(pattern);
        List found = new ArrayList();
        for (Iterator i = _users.values().iterator(); i.hasNext();) {
            String[] e = (String[]) i.next();
            // A user without a display name is matched by uid even in a display-name search.
            String value = (attrType == SearchHandler.BY_UID || e[2] == null) ? e[0] : e[2];
            if (wp.matchIgnoreCase(value)) {
                found.add(user(e));
            }
        }
        // Base and filter are not used, and the status is OK even when nothing matched.
        return new SearchReply(SearchReply.OK, (IMPrincipal[]) found.toArray(new IMPrincipal[found.size()]));
    }

    /**
     * A text file has no LDAP filters to search by.
     */
    public RealmSearchResults search(String filter, String base) {
        return new SearchReply(SearchReply.SEARCH_DISABLED, null);
    }

    /**
     * The server's domain is the only one; other domains have no search base.
     */
    public String getSearchBase(String domain) {
        return NMS.getName().equalsIgnoreCase(domain) ? NMS.getName() : null;
    }

    public String getDomainName(String searchBase) {
        return NMS.getName();
    }

    /**
     * The attributes are ignored, and the new user's display name is the uid itself.
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException {
        if (!_regisEnabled) {
            return null;
        }
        uid = StringUtility.getLocalPartFromAddress(uid);
        // Holding the lock across check, insert and save means two registrations of the same uid
        // cannot both pass the check.
        synchronized (this) {
            if (entry(uid) != null) {
                throw new RealmException("user exists: " + uid);
            }
            // Registering "carol" with password "pw" writes the line "carol:pw:carol".
            put(uid, password, uid);
            save();
        }
        return user(entry(uid));
    }

    public void removeUser(String uid) throws RealmException {
        if (_regisEnabled) {
            synchronized (this) {
                // An unknown uid is removed silently, and the file is still rewritten.
                _users.remove(StringUtility.getLocalPartFromAddress(uid).toLowerCase());
                save();
            }
        }
    }

    public synchronized boolean changeUserPassword(String uid, String password) throws RealmException {
        String[] e = entry(uid);
        if (!_regisEnabled || e == null) {
            return false;
        }
        // The entry is the array held in the map, so this change updates the map before save
        // writes it.
        e[1] = password;
        save();
        return true;
    }

    public UserSettingsStorageProvider getUserSettingsStorageProvider() {
        return _userStore;
    }

    public ConferenceStore getConferenceStore() {
        return _conferenceStore;
    }

    public NewsStorageProvider getNewsStorageProvider() {
        return _newsStore;
    }

    /**
     * Made on first use: IMPolicy reads the realm's storage when it loads, so this realm must
     * already be registered.
     */
    public synchronized PolicyProvider getPolicyProvider() {
        if (_policyProvider == null) {
            _policyProvider = new IMPolicy(false);
        }
        return _policyProvider;
    }

    public boolean ignoreDomains() {
        return false;
    }

    public void stop() {
    }

    public String[] getSupportedMechanisms(boolean secureStream) {
        // PLAIN is the only mechanism, whether or not the stream is secure.
        return new String[] { LDAPRealm.PLAIN_SASL_MECHANISM };
    }

    /**
     * PLAIN, checked against the file through RealmManager.
     */
    public SASLServerProvider getSASLProvider(String mechanism) {
        // Any other mechanism throws rather than returning null.
        if (!LDAPRealm.PLAIN_SASL_MECHANISM.equals(mechanism)) {
            throw new IllegalArgumentException("mechanism not supported : " + mechanism);
        }
        return new PlainSASLProvider();
    }
}
