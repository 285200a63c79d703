package com.sun.im.service;

import java.util.Date;

/**
 * Read view of a message, as the archive providers get it.
 */
public interface ReadOnlyMessage {

    String getMessageId();

    /**
     * Returns the sender's uid.
     */
    String getOriginator();

    /**
     * The recipients' addresses.
     */
    String[] getRecipients() throws CollaborationException;

    /**
     * Returns a header, e.g. "subject", or null.
     */
    String getHeader(String name);

    /**
     * When the message expires.
     */
    Date getExpirationDate();

    /**
     * Returns the parts; the first holds the body.
     */
    ReadOnlyMessagePart[] getReadOnlyParts() throws CollaborationException;
}
