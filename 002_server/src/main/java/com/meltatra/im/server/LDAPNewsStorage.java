package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.io.File;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.JIDUtil;

/**
 * Store the persistent news on LDAP
 */
public class LDAPNewsStorage extends LDAPGroupChatStorage implements NewsStorageProvider {
    private static final String NEWS_OBJECTCLASS =
        "sunIMNews";
    private static final String NEWS_AFFILIATIONS_ATTR =
        "sunIMNewsAffiliations";
    private static final String NEWS_CONFIGURATION_ATTR =
        "sunIMNewsConfiguration";
    private static final String NEWS_METADATA_ATTR =
        "sunIMNewsMetaData";

    private static final String newsFilterConfigName = 
        "iim_ldap.newsfilterattr";
    private static final String newsContainerConfigName = 
        "iim_ldap.newscontainer";
    private static final String newsContainerDef = "ou=sunNews";
    private static final String newsSearchFilterDef =
        "(&(objectclass=" + NEWS_OBJECTCLASS + 
        ")(uid={0}))";

    FileNewsStorage _fns = new FileNewsStorage();

    String _metaDataAttr;
 
    public LDAPNewsStorage() throws Exception {
        // "pubsub" gives the "pubsub." domain prefix and picks the pubsub branch of the
        // storage.properties migration.
        super("pubsub");    
    }

    /**
     * Runs from the superclass constructor through init(), before this class's field initializers,
     * so it may only set fields that have no initializer (such as _metaDataAttr); an initialized
     * field would be overwritten afterwards.
     */
    void initAttributeNames() {
        _affiliationsAttr = sc.getSetting("iim_ldap.schema.attr.pubsub.affiliations", NEWS_AFFILIATIONS_ATTR);
        _configurationAttr = sc.getSetting("iim_ldap.schema.attr.pubsub.configuration", NEWS_CONFIGURATION_ATTR);
        _metaDataAttr = sc.getSetting("iim_ldap.schema.attr.pubsub.metadata", NEWS_METADATA_ATTR);
        _objectClass = sc.getSetting("iim_ldap.schema.class.pubsub", NEWS_OBJECTCLASS);
        _container = sc.getSetting(newsContainerConfigName, newsContainerDef);
        _searchFilter = sc.getSetting(newsFilterConfigName, newsSearchFilterDef);
    }

    /**
     * Implementation of the method in com.sun.im.provider.NewsStorageProvider
     *
     * @param id channel name
     * @param msgId the news (PubSub) message id
     * @param xml XML message
     */
    public void saveMessage(String id, String msgId, String xml) throws Exception {
        _fns.saveMessage(id, msgId, xml);
    }

    /**
     * Implementation of the method in com.sun.im.provider.NewsStorageProvider
     *
     * @param id channel name
     * @param msgId the news (PubSub) message id
     */
    public void deleteMessage(String id, String msgId) throws Exception {
        _fns.deleteMessage(id, msgId);
    }

    /**
     * Stores the message in the file based news storage.
     *
     * @param content XML message
     */
    public void addMessage(String destination, String messageID, String content) throws Exception {
        _fns.saveMessage(destination, messageID, content);
    }

    /**
     * Deletes all messages from the news channel.
     *
     * @param id channel name
     */
    public void deleteMessages(String id) throws Exception {
        _fns.deleteMessages(id);
    }
    /**
     * Implementation of the method in com.sun.im.provider.NewsStorageProvider
     *
     * Gets a message from the news.
     *
     * @param id channel name
     * @param msgId the news (PubSub) message id
     * @return XML message
     */
    public String getMessage(String id, String msgId) throws Exception {
        return _fns.getMessage(id, msgId);
    }

    /**
     * Get all message IDs for the news
     * @param id channel
     * @return IDs, null if failed
     */
    public String[] getMessageIds(String id) throws Exception {
        _fns.getDirectory(id, true);
        return _fns.getMessageIds(id);
    }

    /**
     * Destroy (remove) a news, including its stored messages.
     * @param id
     */
    public void destroy(String id) throws Exception {
        // super.destroy() calls deleteMessages(id), which this class overrides, so the file-based
        // messages are removed before the LDAP entry is unbound; the channel directory is removed
        // last.
        super.destroy(id);
        File dir = _fns.getDirectory(id, true);
        _fns.removeDirectory(dir);
     }

    protected String migrateName(String node, String displayName, String configAttr) {
        try {
            // Rewrites the configuration and stores new metadata that carries the display name.
            // Returns null on any failure, which loadMetaData passes on to its caller.
            String newConfig = NewsHandler.migrateConfigName(configAttr);
            saveConfiguration(node, newConfig);
            String newMetaData = NewsHandler.insertDisplayName(null, displayName);
            saveMetaData(node, newMetaData);
            return newMetaData;
        } catch (Exception e) {
            Log.warning("[LDAPNewsStorage] failed to migrate news channel name: " + displayName + " id=" + node);
            Log.printStackTrace(e);
            return null;
        }
    }

    /**
     * Load the meta data of a news
     * @param id the news ID
     * @return the meta data
     */
    public String loadMetaData(String id) throws Exception {
        Attribute attr = null;
        Attributes attrs = load(id);
        if (null != attrs) {
            attr = attrs.get(_metaDataAttr);
        }
        if (null != attr) {
            return attr.get().toString();
        } 
        // Entries without metadata but with a configuration get their metadata built from the
        // channel id. Later loads then find the metadata attribute directly. Returns null when
        // neither attribute exists.
        Attribute configAttr = null;
        if (null != attrs) {
            configAttr = attrs.get(_configurationAttr);
        }
        if (null != configAttr) {
            try {
                // migrate the channel name to metaData
                String displayName = StringUtility.getLocalPartFromAddress(JIDUtil.decodedJID(id));
                return migrateName(id, displayName, configAttr.get().toString());
            } catch (Exception e) {
                Log.warning("[LDAPNewsStorage] news channel name cannot be migrated: " + id);
                return null;
            }
        }
        return null;
    }

    /**
     * Save the metadata of a channel
     * @param id the channel ID
     * @param xml metadata in xml
     */
    public void saveMetaData(String id, String xml) throws Exception {
        // Creates the entry first if it is missing; its cn then defaults to the normalized id.
        save(id, null, _metaDataAttr, xml);
    }
}
