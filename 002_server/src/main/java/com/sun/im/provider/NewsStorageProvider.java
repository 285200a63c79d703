package com.sun.im.provider;

/**
 * Store of news channels: their configuration, affiliations, metadata and published items.
 */
public interface NewsStorageProvider extends ConferenceStore {

    /**
     * Items are kept per channel id under msgId, and getMessage and getMessageIds read them back.
     */
    public void saveMessage(String id, String msgId, String xml) throws Exception;

    public void deleteMessages(String id) throws Exception;

    public String getMessage(String id, String msgId) throws Exception;

    public String[] getMessageIds(String id) throws Exception;

    public String loadMetaData(String id) throws Exception;

    public void saveMetaData(String id, String xml) throws Exception;
}
