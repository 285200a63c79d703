// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;

/**
 * jabber:iq:roster query; its item children are RosterItems.
 */
public interface RosterQuery extends Extension {
    NSI NAME = new NSI("query", "jabber:iq:roster");

    /** A new item for jid, appended to this query. */
    RosterItem createItem(JID jid);

    RosterItem getItem(JID jid);
}
