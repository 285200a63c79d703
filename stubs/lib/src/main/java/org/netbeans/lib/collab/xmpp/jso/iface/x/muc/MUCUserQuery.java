// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.muc;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * The muc#user extension.
 */
public interface MUCUserQuery extends Extension {
    NSI NAME = new NSI("x", "http://jabber.org/protocol/muc#user");
}
