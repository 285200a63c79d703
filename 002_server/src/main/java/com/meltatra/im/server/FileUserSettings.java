/*
 * Stores each user's settings as files under a "user" folder inside the server's database
 * directory. Users are spread over numbered bucket folders picked from a string hash. The static
 * initializer reads the bucket count, which defaults to 251, and creates the root folder before
 * any lookup. getUserRootDir finds or creates a user's folder. The other methods read and write a
 * properties file, plus one UTF-8 text file per settings namespace. Writes go to a temporary file
 * that is then renamed over the target, so a reader never sees a half-written file.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Properties;

import org.netbeans.lib.collab.util.PlatformUtil;
import org.netbeans.lib.collab.util.StringUtility;

public class FileUserSettings implements UserSettingsStorageProvider {

    static final String USERDIR = "user";
    static final String USERPROP_FILENAME = "user.properties";
    static final String USERACL_FILENAME = "user.acl";
    static final String ROSTER_FILENAME = "roster";
    static final String CONFERENCE_ROSTER_FILENAME = "conf_roster";
    static final String NEWS_ROSTER_FILENAME = "news_roster";
    static final String PRIVACY_FILENAME = "privacy";
    /**
     * Config key for the number of hash buckets; a value that does not parse as an integer falls
     * back to 251.
     */
    static final String HASHSIZE = "iim_server.userdir_hash";

    /**
     * Number of bucket folders, used as the modulus in getUserRootDir; set once by the static
     * initializer.
     */
    private static int hashSize;

    static File rootUserDir = null;

    /**
     * Formats a bucket number as four zero-padded digits; DecimalFormat is not thread-safe, so
     * every use locks on it.
     */
    static DecimalFormat df = new DecimalFormat("0000");

    static {
        // this variable is dimensioned by the number of
        // file system directories created. 
        ServerConfig sc = ServerConfig.getServerConfig();
        String hash = sc.getSetting(HASHSIZE, "251");
        try {
            hashSize = Integer.parseInt(hash);
        } catch (Exception e) {
	    hashSize = 251;
        } 

	rootUserDir = new File(NMS.getDBDir(), USERDIR );
	if (!rootUserDir.isDirectory()) {
	    if (!rootUserDir.mkdirs())
		Log.error("Unable to create User Dir :"+rootUserDir.toString());
	}
    }

    public FileUserSettings() {
    }

    /**
     * Local-domain users are named by their local part and foreign users by their full UID. In
     * both cases the bucket is hashed from the lowercased local part, so a local and a foreign
     * user with the same local part share a bucket but not a folder.
     */
    public static File getUserRootDir(CollaborationPrincipal u, boolean create) {
        String id = StringUtility.getLocalPartFromAddress(u.getUID());

        if (u.getDomainName().equalsIgnoreCase(NMS.getName())) {
            // maintain compatibility with local users - same path as before.
            return getUserRootDir(id.toLowerCase(), id, create);
        }
        else {
            // Foreign users will be hashed in their domain + id string
            return getUserRootDir(id.toLowerCase(), u.getUID(), create);
        }
    }

    public static File getUserRootDir(String id, boolean create) {
        return getUserRootDir(id, id, create);
    }

    private static String encodePath(String s) {
        return s.toLowerCase();
    }

    /**
     * Resolves name inside dir and compares canonical paths, so a name such as "../other.xml" that
     * leaves dir raises IOException. The trailing separator stops a sibling like ".../userX" from
     * passing as a prefix of ".../user".
     */
    private static File settingsFile(File dir, String name) throws IOException {
        File base = (dir != null) ? dir : new File("").getAbsoluteFile();
        File f = new File(dir, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!f.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid settings name: " + name);
        }
        return f;
    }

    /**
     * Example: a hash code of -1000 with 251 buckets gives 1000 % 251 = 247, so the path is
     * root/0247/<lowercased id>. Returns null when the folder is missing after the optional
     * create, or when the path is not a directory.
     */
    public static File getUserRootDir(String hashin, String id, boolean create) {
        int added = hashin.hashCode();
        added = Math.abs(added) % hashSize;
        String subdir;
        synchronized (df) {
            subdir = df.format(added);
        }
        File ret = new File(rootUserDir, subdir);
        // to ensure correct operation on case insensitive platforms...could
        // lead to double nesting of directories.
        ret = new File(ret, encodePath(id));
        if (create && !ret.exists()) {
            ret.mkdirs();
        }
        if (!ret.exists()) {
            return null;
        }
        if (!ret.isDirectory()) {
            return null;
        }
        return ret;
    }

    /**
     * Writes into orig in place and returns it; where a key exists in both, the value from mod
     * wins.
     */
    Properties mergeProperties(Properties orig, Properties mod) {
        // merge Properties mod into orig and return new Properties object
        Enumeration e = mod.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mod.get(key);
            orig.put(key, value);
        }

        return orig;
    }

    /**
     * Returns null when the user folder exists but has no properties file. Returns an empty
     * Properties when the folder cannot be obtained, so the two cases stay apart.
     */
    public Properties getUserProperties(CollaborationPrincipal u)
            throws IOException {
        Properties p = new Properties();

        File dir = getUserRootDir(u, true);
        if (dir != null) {
            File f = new File(dir, USERPROP_FILENAME);

            if (!f.exists()) {
                return null;
            }

            FileInputStream is = new FileInputStream(f);

            p.load(is);
            is.close();
        }
        else {
            if (Log.dbgon()) {
                Log.debug("Failed to open user directory ");
            }
        }

        return p;
    }

    public void saveUserProperties(Properties newProps, CollaborationPrincipal u,
            boolean merge) throws IOException, Exception {

        Properties p = newProps;

        // With no stored file, getUserProperties returns null and newProps is written as it is.
        if (merge) {
            Properties orig = getUserProperties(u);
            if (orig != null) {
    	        p = mergeProperties(orig,newProps);
            }
        }

        File f = new File(getUserRootDir(u, true), USERPROP_FILENAME);
	File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream os = new FileOutputStream(tmpfile);

        // The display name goes in as the header comment of the properties file.
        p.store(os, u.getDisplayName());
        os.close();
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() + " to " + f.getAbsolutePath());
        }
    }

    public String getPrivacy(CollaborationPrincipal user) throws Exception {
	return getPrivateSettings(user,PRIVACY_FILENAME);
    }

    /**
     * No dynamic source is kept here, so this and the other getDynamic methods return null.
     */
    public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception {
	return null;
    }

    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception {
	savePrivateSettings(user,PRIVACY_FILENAME,xml);
    }

    public String getRoster(CollaborationPrincipal user) throws Exception {
	return getPrivateSettings(user,ROSTER_FILENAME);
    }

    public String getDynamicRoster(CollaborationPrincipal user) throws Exception {
	return null;
    }

    public void saveRoster(CollaborationPrincipal user,String roster) throws Exception {
	savePrivateSettings(user,ROSTER_FILENAME,roster);
    }

    public String getNewsRoster(CollaborationPrincipal user) throws Exception {
	return getPrivateSettings(user,NEWS_ROSTER_FILENAME);
    }

    public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception {
	return null;
    }

    public void saveNewsRoster(CollaborationPrincipal user,String roster) throws Exception {
	savePrivateSettings(user,NEWS_ROSTER_FILENAME,roster);
    }

    public boolean hasRoster(CollaborationPrincipal u) throws Exception {
	return hasPrivateSettings(u,ROSTER_FILENAME);
    }

    /**
     * Namespaces get an ".xml" suffix and pass the same path check that reads and saves use.
     */
    public boolean hasPrivateSettings(CollaborationPrincipal user,String namespace) throws Exception {
	File dir = getUserRootDir(user, true);
	if ((dir != null) && dir.exists()) {
	    File f = settingsFile(dir,namespace+".xml");
	    return f.exists();
	}
	return false;
    }

    public String getPrivateSettings(CollaborationPrincipal user,String namespace) throws Exception {
	// Reserved namespace: the user properties are serialized as properties text rather than read
	// from an XML file.
	if ("private_old_user_props".equalsIgnoreCase(namespace)) {
	    Properties p = getUserProperties(user);
	    if (p == null) return null;
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    p.store(os, null);
	    return os.toString();
	}

	File dir = getUserRootDir(user, true);
	if (dir != null) {
	    File f = null;
	    if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
		f = new File(dir,USERACL_FILENAME);
	    } else {
		f = settingsFile(dir,namespace+".xml");
	    }
	    if (!f.exists()) {
		// Fallbacks when the namespace file is absent: "private_storage" reads the conference
		// roster file and "private_sunmsgr" reads the properties file.
		if ("private_storage".equalsIgnoreCase(namespace)) {
		    f = new File(dir,CONFERENCE_ROSTER_FILENAME+".xml");
		    if (!f.exists()) return null;
		} else if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
                    f = new File(dir,USERPROP_FILENAME);
                    if (!f.exists()) return null;
                } else {
		    return null;
		}
	    }

	    InputStreamReader in = null;
	    try {
		// use UTF-8
		in = new InputStreamReader(new FileInputStream(f),"UTF-8");
		// The buffer is sized by the file's byte length, which is enough because UTF-8 never
		// decodes to more chars than bytes.
		char c[] = new char[(int)f.length()];
		int len = in.read(c,0,c.length);
		in.close();
		return new String(c,0,len);
	    } catch (Exception e) {
		if (in != null) in.close();
		Log.printStackTrace(e);
		// Any read failure counts as corruption: the file is deleted and the caller gets null, as
		// if nothing were stored.
		Log.error("Removing corrupted settings file: "+f.getAbsolutePath());
		f.delete();
		return null;
	    }
	} else {
	    if (Log.dbgon()) {
		Log.debug("Failed to open user directory ");
	    }
	}

	return null;
    }

    public String getDynamicPrivateSettings(CollaborationPrincipal user,String namespace) throws Exception {
	return null;
    }

    /**
     * Text is stored as UTF-8 to match getPrivateSettings. A rename failure is raised as an
     * Exception, which leaves the old file in place.
     */
    public void savePrivateSettings(CollaborationPrincipal user,String namespace,String xml) throws Exception {

	File f = settingsFile(getUserRootDir(user, true), namespace+".xml");
	File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream os = new FileOutputStream(tmpfile);

	// use UTF-8
        os.write(xml.getBytes("UTF-8"));
        os.close();
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() + " to " + f.getAbsolutePath());
        }
    }

}
