package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.ReceiverStreamingProfile;

import java.io.OutputStream;

/**
 * Adapter over what a receiver learns of an offered file; setOutputStream says where the data
 * goes once the offer is accepted.
 */
public class XMPPReceiverStreamingProfile implements ReceiverStreamingProfile, Delegation {

    /**
     * The library profile the receiver was offered. The getters below only read it.
     */
    private org.netbeans.lib.collab.xmpp.XMPPReceiverStreamingProfile _profile;

    public XMPPReceiverStreamingProfile(org.netbeans.lib.collab.xmpp.XMPPReceiverStreamingProfile profile) {
        _profile = profile;
    }

    public Object getDelegatedObject() {
        return _profile;
    }

    public String getName() {
        return _profile.getName();
    }

    public long getSize() {
        return _profile.getSize();
    }

    public String getDescription() {
        return _profile.getDescription();
    }

    public String getMimeType() {
        return _profile.getMimeType();
    }

    /**
     * Passed straight to the library profile, which writes the accepted data to out. This adapter
     * neither closes nor wraps the stream.
     */
    public void setOutputStream(OutputStream out) {
        _profile.setOutputStream(out);
    }
}
