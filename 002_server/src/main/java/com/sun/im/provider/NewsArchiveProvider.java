package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

/**
 * An archive provider that also archives news channels.
 */
public interface NewsArchiveProvider {

    /**
     * Stands apart from ArchiveProvider; a provider that archives news implements both types.
     */
    public void onNewsMessage(String channelAddress, ReadOnlyMessage message);

    public void onSubscribe(String channelAddress, String uid);

    public void onUnsubscribe(String channelAddress, String uid);
}
