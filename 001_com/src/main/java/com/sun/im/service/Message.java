/*
 * Declares a sendable message: its id, originator, recipients, headers, expiry date, extra parts,
 * replies and status, and an ordered list of processing rules.
 */
package com.sun.im.service;

import java.util.Date;

/**
 * A message that can be sent; it is also its own first part.
 */
public interface Message extends MessagePart {

    String getMessageId();

    String getOriginator();

    void setOriginator(String originator) throws CollaborationException;

    String[] getRecipients() throws CollaborationException;

    void addRecipient(String recipient) throws CollaborationException;

    void removeRecipient(String recipient) throws CollaborationException;

    String getHeader(String name);

    void setHeader(String name, String value) throws CollaborationException;

    Date getExpirationDate();

    void setExpirationDate(Date date) throws CollaborationException;

    MessagePart[] getParts();

    /**
     * The message is itself a MessagePart, and these methods manage the further parts beside that
     * content.
     */
    MessagePart newPart() throws CollaborationException;

    void addPart(MessagePart part) throws CollaborationException;

    void removePart(MessagePart part) throws CollaborationException;

    /**
     * sendReply and sendStatus answer a message that was received, rather than sending a new one.
     */
    void sendReply(Message reply) throws CollaborationException;

    void sendStatus(int status) throws CollaborationException;

    /**
     * Rules can be appended or inserted at an index; they are removed by object, which returns a
     * boolean, or by index, which returns a rule.
     */
    MessageProcessingRule addProcessingRule(MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException;

    MessageProcessingRule addProcessingRule(int index, MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException;

    boolean removeProcessingRule(MessageProcessingRule rule);

    MessageProcessingRule removeProcessingRule(int index);
}
