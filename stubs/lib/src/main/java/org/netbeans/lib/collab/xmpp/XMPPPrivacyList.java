// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.netbeans.lib.collab.PrivacyList;

/**
 * A named jabber:iq:privacy list; its items keep the order they were added in.
 */
public class XMPPPrivacyList implements PrivacyList {

    private final String _name;
    private final List _items = new ArrayList();

    /**
     * @param items the items read from the server (Smack privacy items), or null
     */
    XMPPPrivacyList(String name, List items) {
        _name = name;
        if (items != null) {
            for (Iterator i = items.iterator(); i.hasNext();) {
                _items.add(new XMPPPrivacyItem((org.jivesoftware.smackx.privacy.packet.PrivacyItem) i.next()));
            }
        }
    }

    public String getName() {
        return _name;
    }

    /**
     * @param type what the subject is: "jid", "group" or "subscription"
     * @param access 1 = deny, 2 = allow
     */
    public XMPPPrivacyItem createPrivacyItem(String type, int access) {
        return new XMPPPrivacyItem(type, access);
    }

    public void addPrivacyItem(XMPPPrivacyItem item) {
        _items.add(item);
    }

    /**
     * Returns the XMPPPrivacyItems.
     */
    public Collection getPrivacyItems() {
        return _items;
    }

    List items() {
        List l = new ArrayList();
        for (int i = 0; i < _items.size(); i++) {
            l.add(((XMPPPrivacyItem) _items.get(i)).item(i + 1));
        }
        return l;
    }
}
