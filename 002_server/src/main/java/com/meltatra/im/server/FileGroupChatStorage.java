/*
 * Stores group chat rooms on disk, with one directory per room under a root directory inside the
 * server's database directory, named by the room's normalized JID. Configuration and affiliation
 * XML go in fixed files in that directory, and message history goes in a history subdirectory with
 * one file per message id. Writes go to a temporary file that is then renamed onto the target, and
 * reads decode UTF-8 and delete any file that fails to read. The constructor sets the root,
 * sub-domain and domain, then runs one-time migrations, each guarded by a marker file in the root
 * whose name starts with a dot, which the migration and search listings skip. Room ids without a
 * domain are completed with the service domain before any lookup.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.MultiDomainConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.util.PlatformUtil;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.JIDUtil;

public class FileGroupChatStorage implements ConferenceStore, MultiDomainConferenceStorageProvider {
    final String AFFILIATIONS_FILENAME = "affiliations.xml";
    final String CONFIGURATION_FILENAME = "configuration.xml";
    final String HISTORY_DIR = "history";
    /**
     * Path of a legacy flat file in the database directory that has the storage's own name; load
     * checks for it and deletes it.
     */
    File _f;

    File _rootDir;
    /**
     * Service domain, the storage name plus the server name (for example "muc.host"), used as the
     * default domain when normalizing ids.
     */
    String _domain;
    /**
     * Prefix such as "muc." that is put before a user's domain in multi-domain searches and
     * filtering.
     */
    String _subDomain;
    /**
     * Storage name: selects which 6->7 migration runs and becomes the suffix of both marker file
     * names.
     */
    String _migrateName;

    public FileGroupChatStorage() {
        this("muc");
    }
    
    public FileGroupChatStorage(String name) {
        _migrateName = name;
        _rootDir = new File(NMS.getDBDir(), name);
        // A failure to create the root is only logged, and construction goes on.
        if (!_rootDir.isDirectory()) {
            if (!_rootDir.mkdirs()) {
               Log.error("Unable to create root dir:"+_rootDir.toString());
            }
        }
        if (Log.dbgon()) {
            Log.debug("[FileGroupChatStorage] root dir = "+_rootDir.toString());
        }
        // Assigned before the migration in load, which normalizes names with _domain.
        _subDomain = name+".";
        _domain = name+"."+NMS.getName();

        // The one-argument load is the migration step, not a room read.
        load(name);
    }

    //-------------------------------------------------
    // The ConferenceStore operations
    //-------------------------------------------------

    public String loadAffiliations(String id) throws Exception {
        return load(id, AFFILIATIONS_FILENAME);
    }

    public void saveAffiliations(String id, String xml) throws Exception {
        save(id, xml, AFFILIATIONS_FILENAME);
    }

    public String loadConfiguration(String id) throws Exception {
        return load(id, CONFIGURATION_FILENAME);
    }

    public void saveConfiguration(String id, String xml) throws Exception {
        save(id, xml, CONFIGURATION_FILENAME);
    }

    /**
     * Returns null when either the room directory or the file is missing; with create false,
     * getDirectory builds no directory but still throws if the path is a plain file.
     */
    protected String load(String id, String filename) throws Exception {
        File dir = getDirectory(id, false);
        if (!dir.exists()) {
            return null;
        }
        File f = new File(dir, filename);
        return readFile(f);
    }
    
    String readFile(File f) throws Exception {
        if (!f.exists()) {
            return null;
        }
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(f), "UTF-8");
            // The file's byte length bounds the char count, because UTF-8 never decodes to more
            // chars than it has bytes.
            char[] chars = new char[(int)f.length()];
            int len = in.read(chars, 0, chars.length);
            in.close();
            return new String(chars, 0, len);
        } catch (Exception e) {
            // Any read or decode failure closes the stream, logs the error, deletes the file and
            // returns null, so callers see the same result as for a missing file.
            if (in != null) in.close();
            Log.printStackTrace(e);
            Log.error("Removing corrupted file: "+f.getAbsolutePath());
            f.delete();
            return null;
        }
    }

    /**
     * Passing create true makes the room directory on demand, so saving data for an unknown id
     * also makes that room persistent.
     */
    protected void save(String id, String xml, String filename) throws Exception {
        File dir = getDirectory(id, true);
        File f = new File(dir, filename);
        if (Log.dbgon()) {
            Log.debug("[FileGroupChatStorage] saving "+f);
        }
        writeFile(f, xml);
    }
    
    void writeFile(File f, String s) throws Exception {
        // The whole content is written to a temporary file first and only then renamed to the
        // target name; a failed rename becomes an exception for the caller.
        File tmpfile = PlatformUtil.getTempFile(f);
        FileOutputStream out = new FileOutputStream(tmpfile);
        out.write(s.getBytes("UTF-8"));
        out.close();
        if (!PlatformUtil.renameTempFile(tmpfile, f)) {
            throw new Exception("Failed to rename "+tmpfile.getAbsolutePath()+" to "+f.getAbsolutePath());
        }
    }

    /**
     * Removes the whole room tree, history included; a room that does not exist is a no-op.
     */
    public void destroy(String id) throws Exception {
        File dir = getDirectory(id, false);
        if (dir.exists()) {
            removeDirectory(dir);
        }
    }

    File getDirectory(String id, boolean create) throws Exception {
        String name = normalize(id);
        File dir = new File(_rootDir, name);
        if (!dir.exists()) {
            if (create && !dir.mkdirs()) {
                throw new Exception("Failed to create directory: "+dir);
            }
        } else if (!dir.isDirectory()) {
            throw new Exception("Not a directory: "+dir.toString());
        }
        return dir;
    }
    
    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     */
    void removeDirectory(File dir) {
        File file[] = dir.listFiles();
        for (int i = 0; i < file.length; i ++) {
            if (file[i].isDirectory()) {
                removeDirectory(file[i]);
            } else {
                file[i].delete();
            }
        }
        dir.delete();
    }

    /**
     * Runs once per construction. If the legacy flat file exists, it writes the 6->7 marker and
     * deletes the file; otherwise it tries the properties migration. Either way the id migration
     * follows, and any exception is only logged.
     */
    void load(String filename) {
        try {    
            _f = new File(NMS.getDBDir(), filename);
            if (Log.dbgon()) {
                Log.debug("[FileGroupChatStorage] loaded "+_f.toString());
            }
            if (!_f.isFile()) {
                migrate_6_7();
            } else {
                // an old file with this name exists: mark the 6->7
                // migration as done and remove the file
                File marker = new File(_rootDir, ".6_7_migrated_"+_migrateName);
                marker.createNewFile();
                _f.delete();
            }
            migrateIDs();

        } catch (Exception e) {
            Log.warning("Could not load room list: "+e.toString());
        }
    }

    /**
     * Renames stored conference directories to their normalized names,
     * once per storage (guarded by a marker file).
     */
    private void migrateIDs() throws Exception {
        // Once this marker exists, the rename pass is never run again for this storage.
        File marker = new File(_rootDir, ".ids_migrated_"+_migrateName);
        if (marker.exists()) {
            return;
        }
        
        String list[] = _rootDir.list();                
        
        // traverse
        for (int i = 0; i < list.length; i++) {
           String name = list[i];
           // skip marker files
           if (name.startsWith(".")) {
               continue;
           }
           try {
               // normalize can throw for a name that cannot form a JID even after encoding; the
               // catch below then removes that directory.
               String node = normalize(name);
               if (!node.equals(name)) {
                   File dir = new File(_rootDir, node);
                   File oldDir = new File(_rootDir, name);
                   // Renames only when the normalized name is still free, so an existing
                   // normalized directory is never overwritten.
                   if (!dir.exists() && oldDir.exists()) {
                       Log.warning("[FileGroupChatStorage] migrating conference name: "+name+" to "+node);                   
                       oldDir.renameTo(dir);
                   }
                   // The display name is the local part of the decoded old name, which is stored
                   // in the normalized room's data by migrateName; subclasses override
                   // migrateName.
                   String displayName = StringUtility.getLocalPartFromAddress(JIDUtil.decodedJID(name));
                   migrateName(node, displayName);
               }
           } catch (Exception e) {
               // illegal name, remove it
               Log.warning("[FileGroupChatStorage] conference name cannot be normalized: "+name+" destroying");
               File dir = new File(_rootDir, name);
               if (dir.exists()) {
                   removeDirectory(dir);
               }
           }
        }
        // The marker is written only after the whole pass, since failures for single entries are
        // caught inside the loop.
        marker.createNewFile();
    }
    
    /**
     * Reads the configuration, inserts the display name, and saves it back; a failure is logged so
     * the migration can go on with the next room.
     */
    protected void migrateName(String node, String displayName) {
        try {
            String newConfig = GroupChatHandler.insertDisplayName(new JID(node), loadConfiguration(node), displayName);
            saveConfiguration(node, newConfig);
        } catch (Exception e) {
            Log.warning("[FileGroupChatStorage] failed to migrate conference name: "+displayName+" id="+node);
            Log.printStackTrace(e);
        }
    }    
    
    /**
     * Reads storage.properties from the database directory and hands it to the migration that
     * matches the storage name. If the file is missing it returns without a marker, so the check
     * repeats on every construction; for a name other than muc or pubsub the file is read, nothing
     * is migrated, and the marker is still written.
     */
    private void migrate_6_7() throws Exception {
        File marker = new File(_rootDir, ".6_7_migrated_"+_migrateName);
        if (marker.exists()) {
            return;
        }
        
        File f = null;
        try {
            f = new File(NMS.getDBDir(), "storage.properties");
            if (!f.exists()) {
                return;
            }
            FileInputStream input = new FileInputStream(f);
            Properties props = new Properties();
            props.load(input);
            input.close();
            
            if (Log.dbgon()) {
                Log.debug("[FileGroupChatStorage] loaded "+f.toString());
            }
            
            if ("muc".equals(_migrateName)) {
                MigrateRoster.migrateMuc(this, props);
            } else if ("pubsub".equals(_migrateName)) {
                MigrateRoster.migratePubsub(this, props);
            }
            
            // Reached only when loading and migration both succeed; an exception skips the marker
            // so the migration is tried again next time.
            marker.createNewFile();
        } catch (Exception e) {
            Log.info("[FileGroupChatStorage] Failed to migrate: "+e.toString());
        }
    }

    /**
     * True only when the normalized path exists and is a directory.
     */
    public boolean exists(String id) {
        return new File(_rootDir, normalize(id)).isDirectory();
    }

    /**
     * Pass false when the id is already normalized, as both search methods do after normalizing
     * the pattern themselves.
     */
    public boolean exists(String id, boolean normalize) { 
        if (normalize) {
            return new File(_rootDir, normalize(id)).isDirectory();
        } else {
            return new File(_rootDir, id).isDirectory();
        }
    }
    
    /**
     * An existing room is only logged at debug level, with no error raised, and the result of
     * mkdirs is not checked.
     */
    public synchronized void create(String id) throws Exception {
        File dir = new File(_rootDir, normalize(id));
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            if (Log.dbgon()) {
                Log.debug("[FileGroupChatStorage] adding "+id+" twice");
            }
        }
    }
    
    public String[] search(String pattern) {
        // A pattern whose filter type is EQUALS is treated as one room id: it is normalized with
        // the service domain and checked with a single directory lookup instead of a scan. A
        // missing room yields null, not an empty array.
        WildCardPattern wcp = new WildCardPattern(pattern);
        // an EQUALS pattern: look up the single matching node
        if (wcp.getFilterType() == WildCardPattern.EQUALS) {
            String node = normalize(pattern);
            if (exists(node, false)) {
                String[] nodes = new String[1];
                nodes[0] = node;
                return nodes;
            } else {
                return null;
            }
        } else {
            // Otherwise every root entry is passed through the filter, which matches on the node
            // part.
            return _rootDir.list(new SearchFilenameFilter(wcp));
        }
    }
    
    /**
     * Without a principal, the server's own name serves as the user domain; the call then goes to
     * the multi-domain search.
     */
    public String[] search(CollaborationPrincipal principal, String pattern, boolean useDefaultDomain) {
        if (Log.dbgon()) {
            Log.debug("[FileGroupChatStorage] searching items matching "+pattern);
        }
        // the principal's domain, or the server's when there is no principal
        String userDomain = null;        
        if(null == principal){
            userDomain = NMS.getName();
        } else {
            userDomain = principal.getDomainName();
        }
        
        
        return search(userDomain, pattern);
        
    }
    
    
    
    /**
     * Filters root entries for listing. It rebuilds a JID from each directory name, rejects marker
     * files, optionally keeps only one user domain, and matches the wildcard against the node part
     * alone.
     */
    class SearchFilenameFilter implements FilenameFilter {
        String domain = null;        
        WildCardPattern wcp;
        
        // for multi-domain
        SearchFilenameFilter(String domain, WildCardPattern wcp) {
            this.domain = domain;
            this.wcp = wcp;
        }
        
        SearchFilenameFilter(WildCardPattern wcp) {
            this.wcp = wcp;
        }
        
        public boolean accept(File dir, String name) {
            JID jid = getJID(name, _domain);
            if (name.startsWith(".")) {
                return false;
            }
            
            // if a domain is set, only return the items of that domain
            if (domain != null) {
                // With domain "a.org", only rooms whose JID domain is "muc.a.org" pass.
                if(!jid.getDomain().equals(_subDomain+domain)){
                        
                    return false;
                }
            }
            
            return wcp.match(jid.getNode());
        }
    }
    
    /**
     * Adds the default domain when the name has none. If the JID constructor rejects the result,
     * the local part is encoded and the build is tried again; a second failure goes to the caller.
     */
    JID getJID(String name, String defaultDomain) {
        String sJID = name;
        if (!StringUtility.hasDomain(name)) {
            sJID = StringUtility.appendDomainToAddress(name, defaultDomain);
        }
        JID jid;
        try {
            jid = new JID(sJID);
        } catch (Exception e) {
            // fixup
            // assume the node is not valid so encode it
            sJID = JIDUtil.encodedString(StringUtility.getLocalPartFromAddress(name));
            sJID = StringUtility.appendDomainToAddress(sJID, defaultDomain);
            jid = new JID(sJID);
        }
        return jid;
    }
    
    /**
     * Normalize the name
     * @param name the name to be checked has domain or not and normalized with it's node and resource part
     * @param defaultDomain the default domain which is used if there is not domain set in the name
     */ 
    String normalize(String name, String defaultDomain) {
        // The result is the string form of the JID built by getJID, with the default domain added
        // when the name had none.
        JID jid = getJID(name, defaultDomain);
        if (jid.getDomain().equals(_domain)) {
            return jid.toString();
        } else {
            return jid.toString();                    
        }
    }
    
    /**
     * Normalize the name with the aggregator domain.
     * @param name the id of the group chat room. If it is not fully qualified JID, use
     * aggregator domain to create the JID.
     */
    String normalize(String name) {
        return normalize(name, _domain);
    }
    
    /**
     * The room directory must already exist, since it is not created here; only the history
     * subdirectory is made on demand.
     */
    File getHistoryDir(String destination) throws Exception {
        File dir = getDirectory(destination, false);
        if (!dir.exists()) {
            throw new Exception("Will not save a message for a non-persistent conference");
        }
        File hist = new File(dir, HISTORY_DIR);
        if (!hist.exists()) {
            hist.mkdirs();
            if (!hist.exists()) {
                throw new Exception("Failed to create directory: "+dir);
            }            
        }
        return hist;
    }
    
    
//------------------------------------------------------
//  HistoryStorage implementation
//------------------------------------------------------    
    public void addMessage(String destination, String messageID, String content) throws Exception {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not save a message for a non-persistent conference");
        }
        // An existing message id is refused, so a stored history entry is never overwritten.
        File f = messageFile(dir, messageID);
        if (f.exists()) {
            throw new Exception("Duplicate message id :"+messageID);
        }
        writeFile(f, content);
    }
    
    public void deleteMessage(String destination, String messageID) throws Exception {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not save a message for a non-persistent conference");
        }
        File f = messageFile(dir, messageID);
        f.delete();
    }

    /**
     * Rejects any id whose canonical parent is not the history directory, such as
     * "../configuration.xml" or "a/b".
     */
    private File messageFile(File dir, String messageID) throws Exception {
        File f = new File(dir, messageID);
        if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
            throw new Exception("Invalid message id: "+messageID);
        }
        return f;
    }
    
    public void deleteMessages(String destination) throws Exception {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not save a message for a non-persistent conference");
        }
        String [] filenames = dir.list();
        for (int i = 0; i < filenames.length; i++) {
           File f = new File(dir, filenames[i]);
           f.delete();
        }
    }  
    
    public String getMessage(String destination, String messageID) throws Exception
    {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not get a message for a non-persistent conference");
        }
        
        File f = messageFile(dir, messageID);
        return readFile(f);
    }    

    public String [] getMessageIds(String destination) throws Exception
    {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not get a message for a non-persistent conference");
        }
        return dir.list();
    } 
    
    /**
     * Files that fail to read are deleted by readFile and left out of the result; when the
     * directory has no entries the method returns null rather than an empty array.
     */
    public String [] getMessages(String destination) throws Exception {
        File dir = getHistoryDir(destination);
        if (!dir.exists()) {
            throw new Exception("Will not get a message for a non-persistent conference");
        }
        String [] filenames = dir.list();
        if ((filenames != null) && (filenames.length > 0)) {
            ArrayList messages = new ArrayList(filenames.length);
            for (int i = 0; i < filenames.length; i++) {
               File f = new File(dir, filenames[i]);
               String msg = readFile(f);
               if (msg != null) {
                   messages.add(msg);
               }
            }
            String[] content = new String[messages.size()];
            return (String[])messages.toArray(content);
        } else {
            return null;
        }
        
    }
    
  /**
   * Always returns a new empty map.
   */
  public Map getFilterEvaluators() throws Exception {
        return new HashMap();
  }
  
  
    // supports multi-domain
    public String[] search(String userDomain, String pattern) {
        if (Log.dbgon()) {
            Log.debug("[FileGroupChatStorage] searching items matching "+pattern);
        }
        WildCardPattern wcp = new WildCardPattern(pattern);
        // an EQUALS pattern: look up the single matching node
        if (wcp.getFilterType() == WildCardPattern.EQUALS) {
            String node = normalize(pattern, _subDomain+userDomain);
            if (exists(node, false)) {
                String[] nodes = new String[1];
                nodes[0] = node;
                return nodes;
            } else {
                return null;
            }
        } else {
            return _rootDir.list(new SearchFilenameFilter(userDomain, wcp));
        }

    }
    
    /**
     * The principal is ignored; only the given user domain is used.
     */
    public String[] search(CollaborationPrincipal principal, String userDomain, String pattern){
        
        
        return search(userDomain, pattern);
    }

}
