// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationPrincipal;

/**
 * A contact (a roster item): its id is the contact's address, also its "im" address; other
 * addresses are kept by type on the client. Subscription statuses: 0 none, 1 asked, 2 granted.
 */
public class XMPPPersonalContact extends XMPPPersonalStoreEntry {

    public static final int SUBSCRIPTION_NONE = 0;
    public static final int SUBSCRIPTION_PENDING = 1;
    public static final int SUBSCRIPTION_GRANTED = 2;

    private final Map _addresses = new HashMap();
    int _inbound;
    int _outbound;

    XMPPPersonalContact(XMPPPersonalStoreService service, String jid, String displayName) {
        super(service, "contact", jid, displayName);
    }

    /**
     * Adds an address of a type; an "im" address becomes the contact's id.
     */
    public void addAddress(String type, String address, int priority) {
        if ("im".equals(type)) {
            _id = address;
            return;
        }
        List l = (List) _addresses.get(type);
        if (l == null) {
            _addresses.put(type, l = new ArrayList());
        }
        l.add(Math.max(0, Math.min(priority, l.size())), address);
    }

    /**
     * Returns the first address of the type.
     */
    public String getAddress(String type) {
        List l = getAddresses(type);
        return l.isEmpty() ? null : (String) l.get(0);
    }

    public List getAddresses(String type) {
        if ("im".equals(type)) {
            List l = new ArrayList();
            l.add(_id);
            return l;
        }
        List l = (List) _addresses.get(type);
        return l == null ? new ArrayList() : l;
    }

    public void removeAddress(String type, String address) throws CollaborationException {
        if ("im".equals(type)) {
            throw new CollaborationException("The im address is the contact's id");
        }
        getAddresses(type).remove(address);
    }

    /**
     * Returns whether the contact sees this user's presence.
     */
    public int getInboundSubscriptionStatus() {
        return _inbound;
    }

    /**
     * Returns whether this user sees the contact's presence.
     */
    public int getOutboundSubscriptionStatus() {
        return _outbound;
    }

    public CollaborationPrincipal getPrincipal() {
        return new XMPPPrincipal(_id, _displayName);
    }
}
