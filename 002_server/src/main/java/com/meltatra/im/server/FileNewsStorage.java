/*
 * Extends the group chat storage for news channels under the "pubsub" root, using the same
 * directory for each node. Each message is stored beside the configuration as a file named after
 * its id plus the ".msg" suffix, and a metadata.xml holds the channel metadata. Ids become file
 * names through messageFileName, which rejects any id that contains a path, and message listing
 * turns the file names back into ids by removing the suffix. Its override of migrateName makes the
 * inherited id migration also update the configuration and put the display name into the metadata.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
* A simple file based implementation of NewsStorageProvider.
*
*/
public class FileNewsStorage extends FileGroupChatStorage implements NewsStorageProvider
{

    public static final String MSG_SUFFIX = ".msg";
    private Map _newsChannels = new HashMap();

    final String METADATA_FILENAME = "metadata.xml";
    
    public FileNewsStorage() {
        super("pubsub");
    }   
    
    public void saveMessage(String id, String msgId, String xml) throws Exception
    {
        // save creates the node directory when it is missing.
        save(id, xml, messageFileName(msgId));
    }

    private String messageFileName(String msgId) throws Exception
    {
        String name = msgId + MSG_SUFFIX;
        // The parent is non-null whenever the name has a separator, so "x/y" gives "x/y.msg" with
        // parent "x" and is rejected.
        if (new File(name).getParent() != null) {
            throw new Exception("Invalid message id: " + msgId);
        }
        return name;
    }
 

    public void deleteMessage(String id, String msgId) throws Exception
    {
        File f = getDirectory(id, false);
        f = new File(f, messageFileName(msgId));
        // A missing file also makes delete return false, so deleting an unknown id is logged and
        // thrown as a failure.
        if (!f.delete()) { 
            Log.error("[FileNewsStorage#deleteMessage:" + id + "] failed to delete message id=" + msgId);
            throw new Exception("[FileNewsStorage#deleteMessage:" + id + "] failed to delete message id=" + msgId);
        }
    }

    public void deleteMessages(String id) throws Exception
    {
        if (Log.dbgon()) {
            Log.debug("[FileNewsStorage#deleteMessages: " + id + "]");
        }
        String[] fileNames = getMessageFileNames(id);
        boolean errorDelete = false;
        
        // File.list returns null when the node directory does not exist, so deleting messages of
        // an unknown node does nothing.
        if (fileNames == null) {
            return;
        }
        File f = getDirectory(id, false);
        File msgFile = null;
        // Tries every file and records any failure, then throws a single exception after the loop.
        for (int i = 0; i < fileNames.length; i++) {
            msgFile = new File(f, fileNames[i]);
            if (Log.dbgon()) {
                Log.debug("Deleting the message file : " + fileNames[i]);
            }
            if (!msgFile.delete())
            {
                Log.error("delete failed" + id + " " + fileNames[i]);
                errorDelete = true;
            }
        }
        if (errorDelete) {
            throw new Exception("[FileNewsStorage#deleteMessages:" + id + "] failed to delete message(s)");
        }
    }

    public String getMessage(String id, String msgId) throws SAXException, Exception
    {
        // Returns null when the node or the message file is missing.
        return load(id, messageFileName(msgId));
    }

    
    public String [] getMessageIds(String id) throws Exception
    {
        // Throws when the node path exists as a plain file.
        getDirectory(id, false);                
        String[] filenames = getMessageFileNames(id);
        String [] messageIds = new String [filenames.length];
        for (int i = 0; i < filenames.length; i++) {
           // Removes the suffix, so "42.msg" gives "42".
           messageIds[i] = filenames[i].substring(0, filenames[i].length() - MSG_SUFFIX.length());
        }               
        return messageIds;
    } 
    
    /**
     * Get the message file names for a given node
     * @param id the id of the node
     */ 
    private String[] getMessageFileNames(String id) throws Exception
    {
        File f =  getDirectory(id, false);        
        return f.list(new FilenameFilter() { 
            public boolean accept(File dir, String name) { 
                return name.endsWith(MSG_SUFFIX); 
            } 
        });
    }

    /** used to migrate configs */
    protected void migrateName(String node, String displayName) {
       // Runs during the inherited id migration: the configuration is migrated and saved first,
       // then the display name is put into the metadata; any failure is logged and the migration
       // goes on.
       try {
           String newConfig = NewsHandler.migrateConfigName(
               loadConfiguration(node));
           saveConfiguration(node, newConfig);
           String newMetaData = NewsHandler.insertDisplayName(
                   loadMetaData(node), displayName);
           saveMetaData(node, newMetaData);
       } catch (Exception e) {
           Log.warning("[FileNewsStorage] failed to migrate news channel name: "+displayName+" id="+node);
           Log.printStackTrace(e);
       }
       
    }

    public String loadMetaData(String id) throws Exception {
        return load(id, METADATA_FILENAME);
    }


    public void saveMetaData(String id, String xml) throws Exception {
        save(id, xml, METADATA_FILENAME);
    }


}
