/*
 * Keeps yes/no permissions (admin, topic and room add/delete, saving user settings, sending
 * alerts, watch) as line files under the "acls" folder of the server config directory, one file
 * per key. Each line reads "type:value": "u" names a user, "g" names a group and "d" sets the
 * default. check decides one user's access from a file, get parses a file into a
 * BooleanAccessControlList, and set writes a list back through a temporary file and a rename. Each
 * per-permission wrapper calls checkAdmin first. Admins pass every check, and only admins may read
 * or replace a list.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.util.PlatformUtil;
import org.netbeans.lib.collab.util.StringUtility;

public class BooleanAcl {
    
    static final String ADMINNAME         = "sysAdmin";
    static final String TOPICSADDDELNAME  = "sysTopicsAdd";
    static final String ROOMSADDDELNAME   = "sysRoomsAdd";
    static final String SAVEUSERSETTINGSNAME = "sysSaveUserSettings";
    static final String SENDALERTSNAME   = "sysSendAlerts";
    static final String WATCHNAME = "sysWatch";

    static FileUserSettings us = new FileUserSettings();

    static final String USER = "user";
    static final String EXT  = ".acl";
    static final String SUBDIR = "acls";

    /**
     * Maps a key to its file by adding ".acl". For example, ADMINNAME resolves to <config
     * dir>/acls/sysAdmin.acl. The file may or may not exist, and callers handle both cases.
     */
    public static File getFile(String key) {
	String filename = key+EXT;
	File dir = new File(NMS.getConfigDir(), SUBDIR);
	return new File(dir, filename);
    }

    /**
     * A missing file or any read failure yields defaultValue. Otherwise the result is a user or
     * group match OR the file's default. That default starts false, as get reads it, so an
     * existing file with no "d:" line grants access only to those it names.
     */
    private static boolean check(File f, LocalUser u, boolean defaultValue) {
	if (!f.exists()) {
	    if (Log.dbgon()) {
		Log.debug("[BooleanAcl] missing acl file: "+f.getAbsolutePath());
	    }
	    return defaultValue;
	}
	BufferedReader reader = null;
	if (Log.dbgon()) {
	    Log.debug("[BooleanAcl] checking access of "+u.getUID()+" based on "+f.getAbsolutePath());
	}
	// Both flags start false. A user or group match sets userAccess, and a "d:" line sets
	// defaultAccess. The result ORs them.
	boolean userAccess = false;
	boolean defaultAccess = false;
	try {
	    reader = new BufferedReader(new FileReader(f));
	    String line;
	    while ((line = reader.readLine()) != null) {
		line = line.trim();
		if (line.equals("")) {
		    continue;
		}
		// StringTokenizer drops empty tokens, so "u:" or a bare "u" gives one token and is
		// skipped. Only the second token is read, so anything after a further ':' is ignored.
		StringTokenizer st = new StringTokenizer(line, ":");
		if (st.countTokens() < 2) {
		    Log.error("[BooleanAcl] invalid line in acl file: "+f.getAbsolutePath());
		    continue;
		}
		String type = st.nextToken();
		type = type.trim();
		String value = st.nextToken();
		value = value.trim();
		if (type.equals("u")) {
                    // A user entry without a domain is qualified with this server's name, so
                    // "alice" is compared as alice in the local domain.
                    value = StringUtility.appendDomainToAddress(value, NMS.getName());
		    // Once a match is found, later u and g lines no longer change userAccess, though d
		    // lines still update the default.
		    if (!userAccess) {
                        // The resource part of the caller's UID is removed, and the comparison
                        // ignores case.
                        String bareUid = StringUtility.removeResource(u.getUID());
			userAccess = bareUid.equalsIgnoreCase(value);
		    }
		} else if (type.equals("g")) {
                    String group = StringUtility.getLocalPartFromAddress(value);
                    StringUtility.getDomainFromAddress(value, NMS.getName());
                    NMSGroup nmsg = null;
                    try {
                        // A RealmException from the group lookup is ignored, so that entry just
                        // fails to match.
                        nmsg = RealmManager.getGroup(u, group);
                        if (!userAccess) {
                            userAccess = ((nmsg != null) && (nmsg.hasMember(u)));
                        }
                    }
                    catch (RealmException re) {
                    }
		} else if (type.equals("d")) {
		    // Each "d:" line overwrites the last, so the final one wins. Any value other than
		    // "true" (any case) means false.
		    defaultAccess = value.equalsIgnoreCase("true");
		} else {
		    Log.warning("[BooleanAcl] invalid line in acl file: "+f);
		}
	    }
	    return (userAccess || defaultAccess);
	}
	catch (Exception e) {
	    Log.warning("[BooleanAcl] check("+f.toString()+","+u.getUID()+") failed: "+e.toString());
	    Log.printStackTrace(e);
	    return defaultValue;
	} finally {
	    try {
		if (reader != null) {
		    reader.close();
		}
	    } catch (Exception e) { }
	}
    }

    /**
     * Returns null when the file is missing or reading fails, and otherwise returns a list of the
     * resolved principals plus the default. Unlike check, lines with an unknown type are skipped
     * without a warning.
     */
    protected static BooleanAccessControlList get(File f) throws AclException {
	if (!f.exists()) {
	    if (Log.dbgon()) {
		Log.debug("[BooleanAcl] missing acl file: "+f.getAbsolutePath());
	    }
	    return null;
	}
        BufferedReader reader = null;
	try {
	    if (Log.dbgon()) {
		Log.debug("Getting acl file: "+f.getAbsolutePath());
	    }
	    BooleanAccessControlList result = new BooleanAccessControlList();
	    reader = new BufferedReader(new FileReader(f));
	    String line;
	    while ((line = reader.readLine()) != null) {
		line = line.trim();
		if (line.equals("")) {
		    continue;
		}
		StringTokenizer st = new StringTokenizer(line, ":");
		if (st.countTokens() < 2) {
		    Log.error("[BooleanAcl] invalid line in acl file: "+f.getAbsolutePath());
		    continue;
		}
		String type = st.nextToken();
		type = type.trim();
		String value = st.nextToken();
		value = value.trim();
		if (type.equals("u")) {
                    //assume it is local user if no domain is specified
                    value = StringUtility.appendDomainToAddress(value, NMS.getName());
                    String server = StringUtility.getDomainFromAddress(value, NMS.getName());
		    // Local users are resolved through RealmManager. A null result or a lookup failure
		    // drops the entry from the list.
		    if (server.equalsIgnoreCase(NMS.getName())) { 
                        //local user
                        try {
                            LocalUser nmsUser = RealmManager.getUser(value);
                            if (nmsUser != null) {
                                result.add(nmsUser);
                            }
                        }
                        catch (RealmException re) {
                            Log.warning("[BooleanAcl] user not found: "+re);
                        }
                    }
                    else { //cross domain user
                        String[] remoteuids = new String[1];
                        remoteuids[0] = value;
                    }
		}
		else if (type.equals("g")) {
                    String group = StringUtility.getLocalPartFromAddress(value);
                    String server = StringUtility.getDomainFromAddress(group, NMS.getName());
                    NMSGroup nmsg = null;
                    try {
                        nmsg = RealmManager.getGroup(null,group);
                    }
                    catch (RealmException e) {
                        Log.warning("Invalid group "+value+" in acl : "+f.getName());
                    }
		    if (nmsg != null) {
                        result.add(nmsg);
		    }
                    else {
                        result.add(new NMSGroup(group, server, group));
                    }
		}
		else if (type.equals("d")) {
		    // As in check, the last "d:" line sets the default, and anything other than "true"
		    // sets false.
		    result.setDefault( value.equalsIgnoreCase("true") );
		} 
	    }
	    return result;
	} catch (Exception e) {
	    Log.error("[BooleanAcl] get("+f.getAbsolutePath()+") failed : "+e.toString());
	    Log.printStackTrace(e);
	}finally {
	    try {
		if (reader != null) {
		    reader.close();
		}
	    } catch (Exception e) { }
	}
	return null;
    }
    
    /**
     * Writes the list to a temporary file and then renames it over f. A failed rename is only
     * logged, so the caller gets no exception and the old file stays in place.
     */
    protected static void set(File f, BooleanAccessControlList acl) throws IOException {
        PrintWriter writer = null;
        try {
            File tempfile = PlatformUtil.getTempFile(f);
            writer = new PrintWriter(new BufferedWriter(new FileWriter(tempfile)));
            Enumeration entries = acl.entries();
            while (entries.hasMoreElements()) {
		IMPrincipal principal = (IMPrincipal)entries.nextElement();
                String uid;
                // Principals in this server's domain are written by short name and others by full
                // UID. When the file is read back, the short names get the local domain added.
                if (NMS.getName().equalsIgnoreCase(principal.getDomainName())) {
                    //local principal
                    uid = principal.getName();
                }
                else {
                    uid = principal.getUID();
                }
                // Only LocalUser and NMSGroup entries produce lines, as "u:" and "g:"
                // respectively.
                if (principal instanceof LocalUser) {
                    writer.println("u:"+uid);
                }
                else if (principal instanceof NMSGroup) {
                    writer.println("g:"+uid);
                }
            }
	    // The default is always written, so a file saved here has an explicit "d:" line.
	    writer.println("d:"+acl.getDefault());
            // Closing flushes the temp file before the rename. Setting writer to null stops the
            // catch block from closing it again.
            writer.close();
            writer = null;
            if (!PlatformUtil.renameTempFile(tempfile, f)) {
                Log.error("Renaming the file from "+tempfile.getAbsolutePath()+
                          " to "+f.getAbsolutePath()+ " failed");
            }
	} catch (IOException e) {
            Log.error("[BooleanAcl] write error: "+e);
	    // On a write error the writer is closed if still open, and the exception goes back to the
	    // caller.
	    if (writer != null) {
                writer.close();
            }
            throw e;
        }
    }
    
    /**
     * A missing admin file grants admin to nobody. An admin file without a "d:" line grants it
     * only to those it names.
     */
    static boolean checkAdmin(LocalUser u) {
	return check(getFile(ADMINNAME), u, false);
    }
    
    /**
     * Only admins may read the admin list. The result can still be null if the file is missing or
     * unreadable.
     */
    static BooleanAccessControlList getAdmin(LocalUser u) throws AclException {
	if (checkAdmin(u)) { 
	    return get(getFile(ADMINNAME));
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }
    
    /**
     * Replacing the admin list needs admin rights under the current list.
     */
    static void setAdmin(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) { 
	    set(getFile(ADMINNAME),acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }
    
    static boolean checkTopicsAddDel(LocalUser u) {
        if (checkAdmin(u)) {
            return true;
        } else {
            // With no topics file, non-admins are denied.
            return check(getFile(TOPICSADDDELNAME), u, false);
        }
    }
    
    /**
     * Each get and set wrapper below is gated by admin rights, not by the permission it manages.
     */
    static BooleanAccessControlList getTopicsAddDel(LocalUser u) throws AclException {
	if (checkAdmin(u)) { 
	    return get(getFile(TOPICSADDDELNAME));
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }
    
    static void setTopicsAddDel(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) { 
	    set(getFile(TOPICSADDDELNAME), acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }
    
    static boolean checkRoomsAddDel(LocalUser u) {
	if (checkAdmin(u)) {
	    return true;
	} else {
	    // With no rooms file, every user may add or delete rooms.
	    return check(getFile(ROOMSADDDELNAME), u, true);
	}
    }
    
    static BooleanAccessControlList getRoomsAddDel(LocalUser u) throws AclException {
	if (checkAdmin(u)) { 
	    return get(getFile(ROOMSADDDELNAME));
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }

    static void setRoomsAddDel(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) { 
	    set(getFile(ROOMSADDDELNAME), acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }
    
    static boolean checkSaveUserSettings(LocalUser u) {
        if (checkAdmin(u)) {
            return true;
        } else {
            // With no settings file, every user may save settings.
            return check(getFile(SAVEUSERSETTINGSNAME), u, true);
        }
    }
    
    static BooleanAccessControlList getSaveUserSettings(LocalUser u) throws AclException {
        if (checkAdmin(u)) {
            return get(getFile(SAVEUSERSETTINGSNAME));
        } else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }
    
    static void setSaveUserSettings(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) { 
	    set(getFile(SAVEUSERSETTINGSNAME), acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }

    static boolean checkWatch(LocalUser u) {
	if (checkAdmin(u)) {
	    return true;
	} else {
	    // With no watch file, every user has watch access.
	    return check(getFile(WATCHNAME), u, true);
	}
    }
    
    static BooleanAccessControlList getWatch(LocalUser u) throws AclException {
	if (checkAdmin(u)) { 
	    return get(getFile(WATCHNAME));
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }

    static void setWatch(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) { 
	    set(getFile(WATCHNAME), acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }

    static boolean checkSendAlerts(LocalUser u) {
        if (checkAdmin(u)) {
            return true;
        } else {
            // With no alerts file, every user may send alerts.
            return check(getFile(SENDALERTSNAME), u, true);
        }
    }
    
    static BooleanAccessControlList getSendAlerts(LocalUser u) throws AclException {
        if (checkAdmin(u)) {
            return get(getFile(SENDALERTSNAME));
        } else {
	    throw new AclException("[BooleanAcl] access denied");
	}
    }
    
    static void setSendAlerts(BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
	if (checkAdmin(u)) {
	    set(getFile(SENDALERTSNAME), acl);
	} else {
	    throw new AclException("[BooleanAcl] access denied");
	}
	return;
    }
}
