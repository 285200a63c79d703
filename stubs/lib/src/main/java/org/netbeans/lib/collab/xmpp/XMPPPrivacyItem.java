// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * One rule of a privacy list: a subject (of type "jid", "group" or "subscription"; none for the
 * fall-through rule), an access (1 = deny, 2 = allow) and the stanza kinds it covers as a bit mask
 * (MESSAGE, PRESENCE_OUT, PRESENCE_IN, IQ; 0 = all).
 */
public class XMPPPrivacyItem {

    public static final int MESSAGE = 1;
    public static final int PRESENCE_OUT = 2;
    public static final int PRESENCE_IN = 4;
    public static final int IQ = 8;

    private final String _type;
    private final int _access;
    private String _subject;
    private int _resource;

    XMPPPrivacyItem(String type, int access) {
        _type = type;
        _access = access;
    }

    XMPPPrivacyItem(PrivacyItem item) {
        this(item.getType() == null ? null : item.getType().toString(), item.isAllow() ? 2 : 1);
        _subject = item.getValue();
        _resource = (item.isFilterMessage() ? MESSAGE : 0) | (item.isFilterPresenceOut() ? PRESENCE_OUT : 0)
                | (item.isFilterPresenceIn() ? PRESENCE_IN : 0) | (item.isFilterIQ() ? IQ : 0);
    }

    public String getType() {
        return _type;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public int getResource() {
        return _resource;
    }

    public void setResource(int resource) {
        _resource = resource;
    }

    public int getAccess() {
        return _access;
    }

    PrivacyItem item(int order) {
        boolean allow = _access != 1;
        PrivacyItem i = (_type == null) ? new PrivacyItem(allow, order)
                : new PrivacyItem(PrivacyItem.Type.valueOf(_type), _subject, allow, order);
        i.setFilterMessage((_resource & MESSAGE) != 0);
        i.setFilterPresenceOut((_resource & PRESENCE_OUT) != 0);
        i.setFilterPresenceIn((_resource & PRESENCE_IN) != 0);
        i.setFilterIQ((_resource & IQ) != 0);
        return i;
    }
}
