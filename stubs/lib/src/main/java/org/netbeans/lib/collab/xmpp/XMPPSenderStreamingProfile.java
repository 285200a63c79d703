// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.io.InputStream;

import org.netbeans.lib.collab.SenderStreamingProfile;

/**
 * What a sender offers: the file's name, size and description, and the stream it is read from.
 */
public class XMPPSenderStreamingProfile implements SenderStreamingProfile {

    final String _name;
    final long _size;
    final String _description;
    final InputStream _in;

    public XMPPSenderStreamingProfile(String name, long size, String description, InputStream in) {
        _name = name;
        _size = size;
        _description = description;
        _in = in;
    }
}
