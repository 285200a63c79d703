// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;

/**
 * Resource binding.
 */
public interface BindQuery extends Extension {
    NSI NAME = new NSI("bind", "urn:ietf:params:xml:ns:xmpp-bind");

    String getResource();

    JID getJID();

    void setJID(JID j);
}
