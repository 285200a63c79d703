package com.sun.im.service.xmpp;

import com.sun.im.service.SenderStreamingProfile;

import java.io.InputStream;

/**
 * What a sender offers with StreamingService.open: the file's name, size and description, and the
 * stream its data is read from.
 */
public class XMPPSenderStreamingProfile implements SenderStreamingProfile {

    private org.netbeans.lib.collab.xmpp.XMPPSenderStreamingProfile _profile;

    public XMPPSenderStreamingProfile(String name, long size, String description, InputStream in) {
        // Arguments pass unchanged into a library profile that this adapter creates and holds
        // alone.
        _profile = new org.netbeans.lib.collab.xmpp.XMPPSenderStreamingProfile(name, size, description, in);
    }

    /**
     * Returns the library profile built in the constructor.
     */
    public Object getDelegatedObject() {
        return _profile;
    }
}
