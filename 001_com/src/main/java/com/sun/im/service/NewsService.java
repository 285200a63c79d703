package com.sun.im.service;

import java.util.Collection;

/**
 * Creates, finds and lists news channels.
 */
public interface NewsService {

    /**
     * Creates a channel; getNewsChannel finds an existing one and returns null when there is none.
     */
    NewsChannel newNewsChannel(String destination, NewsChannelListener listener, int defaultAccess)
            throws CollaborationException;

    /**
     * Returns the channel, or null when there is none.
     */
    NewsChannel getNewsChannel(String destination, NewsChannelListener listener) throws CollaborationException;

    Collection listNewsChannels(String domain) throws CollaborationException;

    Collection listNewsChannels(String domain, int access) throws CollaborationException;

    /**
     * Lists only the channels the user subscribes to in that domain.
     */
    Collection getSubscribedNewsChannels(String domain) throws CollaborationException;
}
