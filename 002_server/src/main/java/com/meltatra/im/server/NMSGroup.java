package com.meltatra.im.server;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.xmpp.JIDUtil;

/**
 * A group of the directory. A static group lists its members; a dynamic one has them by an
 * LDAP filter under a search base (its scope). RealmManager resolves the members and hands
 * them over with update.
 */
public class NMSGroup extends IMPrincipal implements CollaborationGroup {

    /**
     * Null for a static group; isDynamic() depends on that.
     */
    private String _filter;
    private String _scope;
    private IMPrincipal[] _members = new IMPrincipal[0];

    /**
     * A uid holding '=' is the group's DN and becomes its distinguished name.
     */
    public NMSGroup(String uid, String domain, String displayName) {
        super(uid, domain, displayName);
        // Only a uid holding '=' is taken as a DN. A plain uid leaves the distinguished name
        // unset, so getJID() falls back to the principal's own JID.
        if (uid != null && uid.indexOf('=') >= 0) {
            setDistinguishedName(uid);
        }
    }

    public NMSGroup(String uid, String domain, String displayName, String filter, String scope) {
        this(uid, domain, displayName);
        _filter = filter;
        _scope = scope;
    }

    /**
     * For a group with a DN, the domain with the DN as resource: the form group JIDs have in
     * rosters, privacy lists and affiliations.
     */
    public JID getJID() {
        String dn = getDistinguishedName();
        return (dn != null) ? JIDUtil.encodedJID(null, getDomainName(), dn) : super.getJID();
    }

    public boolean isDynamic() {
        return _filter != null;
    }

    public String getFilter() {
        return _filter;
    }

    public String getScope() {
        return _scope;
    }

    /**
     * Replaces the members; null means none.
     */
    public synchronized void update(IMPrincipal[] members) {
        // The array is replaced as a whole, never changed in place, so a caller of getMembers()
        // keeps a consistent snapshot even while update runs.
        _members = (members != null) ? members : new IMPrincipal[0];
    }

    public synchronized IMPrincipal[] getMembers() {
        return _members;
    }

    /**
     * True when p equals one of the members (same name, domain ignoring case).
     */
    public synchronized boolean hasMember(CollaborationPrincipal p) {
        for (int i = 0; i < _members.length; i++) {
            // Null slots are skipped, so a members array with holes does not throw.
            if (_members[i] != null && _members[i].equals(p)) {
                return true;
            }
        }
        return false;
    }
}
