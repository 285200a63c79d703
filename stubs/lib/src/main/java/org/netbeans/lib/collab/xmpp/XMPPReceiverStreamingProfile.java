// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.io.OutputStream;

import org.netbeans.lib.collab.ReceiverStreamingProfile;

/**
 * What a receiver learns of an offered file (name, size, description, MIME type), and the stream
 * it sets for the data before accepting.
 */
public class XMPPReceiverStreamingProfile implements ReceiverStreamingProfile {

    private final String _name;
    private final long _size;
    private final String _description;
    private final String _mimeType;
    OutputStream _out;

    XMPPReceiverStreamingProfile(String name, long size, String description, String mimeType) {
        _name = name;
        _size = size;
        _description = description;
        _mimeType = mimeType;
    }

    public String getName() {
        return _name;
    }

    public long getSize() {
        return _size;
    }

    public String getDescription() {
        return _description;
    }

    public String getMimeType() {
        return _mimeType;
    }

    /**
     * Sets where the received data goes; the stream is closed at the end.
     */
    public void setOutputStream(OutputStream out) {
        _out = out;
    }
}
