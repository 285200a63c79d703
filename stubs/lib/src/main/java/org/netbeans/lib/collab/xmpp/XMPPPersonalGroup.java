// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.packet.IQ;
import org.w3c.dom.Element;

/**
 * A directory group on the user's list, kept in private storage as
 * &lt;sunldapgrp xmlns="sun:xmpp:ldapgroups"&gt;&lt;ldapgroup name="..." jid="..."&gt;&lt;group&gt;folder&lt;/group&gt;...
 * Its id is the group's address, its distinguished name the directory entry it stands for.
 */
public class XMPPPersonalGroup extends XMPPPersonalStoreEntry {

    String _dn;

    XMPPPersonalGroup(XMPPPersonalStoreService service, String jid, String displayName) {
        super(service, "group", jid, displayName);
    }

    /**
     * Returns the members (XMPPPrincipal) the server lists for the group (disco#items), none when
     * it lists none.
     */
    public Collection expand() {
        Collection l = new ArrayList();
        try {
            Element q = Stanzas.query(_service._session._conn, IQ.Type.get, _id, "query",
                    "http://jabber.org/protocol/disco#items", null);
            for (Iterator i = Stanzas.children(q, "item").iterator(); i.hasNext();) {
                Element item = (Element) i.next();
                l.add(new XMPPPrincipal(item.getAttribute("jid"), Stanzas.attr(item, "name")));
            }
        } catch (Exception e) {
            // a group the server does not expand has no members to show
        }
        return l;
    }

    public String getDistinguishedName() {
        return _dn;
    }

    public void setDistinguishedName(String dn) {
        _dn = dn;
    }

    public XMPPGroup getGroup() {
        return new XMPPGroup(_id, _displayName);
    }
}
