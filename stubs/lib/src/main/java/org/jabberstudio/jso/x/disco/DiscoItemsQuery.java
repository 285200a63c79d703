// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/**
 * disco#items query.
 */
public interface DiscoItemsQuery extends Extension {
    String getNode();

    StreamElement addItem(JID jid, String node);

    /** Appends an item; null node or name are left out. */
    StreamElement addItem(JID jid, String node, String name);
}
