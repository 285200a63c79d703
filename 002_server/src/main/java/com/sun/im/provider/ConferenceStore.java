package com.sun.im.provider;

/**
 * Conference store that also keeps the message history of each room.
 */
public interface ConferenceStore extends ConferenceStorageProvider {

    /**
     * messageID is the key that deleteMessage later uses to remove this message.
     */
    public void addMessage(String destination, String messageID, String xml) throws Exception;

    public void deleteMessage(String destination, String messageID) throws Exception;

    /**
     * @return the stored messages of a room, as XML
     */
    public String[] getMessages(String destination) throws Exception;
}
