package com.meltatra.im.client.api;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceAccessRule;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Who may see the user's presence, as a rule over the user's access list: grant is the list's
 * default, and the listed principals are the exceptions to it.
 */
public class iIMPresenceAccessRule extends iIMAccessRule implements PresenceAccessRule {

    BooleanAccessControlList _bacl;

    public iIMPresenceAccessRule(iIMSession session, BooleanAccessControlList bacl) throws CollaborationException {
        // grant starts as the list's default, and the exceptions are filled in below from the
        // list's entries.
        super(session, bacl.getDefault(), null, new ArrayList(), new ArrayList());
        _bacl = bacl;
        for (Enumeration e = bacl.entries(); e.hasMoreElements();) {
            _exceptPrincipals.add(new iIMCollaborationPrincipal((iIMPrincipal) e.nextElement()));
        }
    }

    public int getOperation() {
        return 1;
    }

    /** Writes the rule back as the user's access list. */
    void save() throws CollaborationException {
        _bacl.setDefault(_grant);
        // Entries are cleared and rewritten, so principals dropped from _exceptPrincipals leave
        // the stored list too.
        _bacl.removeAll();
        for (Iterator i = _exceptPrincipals.iterator(); i.hasNext();) {
            _bacl.add(((iIMCollaborationPrincipal) i.next()).getiIMPrincipal());
        }
        // Stores the list for the current user on the session's server.
        _session.connectionFactory.setUserACL(_session.connectionFactory.getServerName(),
            _session.connectionFactory.getCurrentUser(), _bacl);
    }
}
