/*
 * Reads a user's roster, privacy lists, news roster and private-settings XML from the storage
 * provider and combines each stored (static) copy with its dynamic counterpart into one stream
 * element. Each get method fetches both XML strings, parses them, and hands the pair to a matching
 * getMerged method. A caught parse failure leaves that side null, and the merge then returns
 * whichever side exists. Merges modify the element they return in place rather than building a new
 * one, and save methods pass the client's XML straight to the provider without touching the
 * dynamic copy.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;

public class UserSettings {

    /**
     * Looked up once, when the class is first initialized, and shared by every static method here;
     * both stored and dynamic data come from it.
     */
    static UserSettingsStorageProvider s =
        RealmManager.getUserSettingsStorageProvider();


    protected Properties getUserProperties(CollaborationPrincipal u)
        throws Exception {
        return null;
    }

    protected void saveUserProperties(
        Properties p,
        CollaborationPrincipal u,
        boolean merge)
        throws Exception {
    }

    /**
     * Returns null when no stored roster exists, even if a dynamic one does, because the null
     * check on the static string comes first. Parse failures on either side are swallowed, so a
     * broken dynamic roster just yields the static one.
     */
    public static StreamElement getRoster(
        CollaborationPrincipal u,
        StreamEndPoint session)
        throws Exception {
        String xml = s.getRoster(u);
        String dxml = s.getDynamicRoster(u);

        if (xml == null) {
            return null;
        }
        StreamElement r = null;
        StreamElement dr = null;

        try {
            if (dxml == null)
                dr = null;
            else
                dr = RosterHandler.buildRosterQuery(dxml, session);
        } catch (Exception e) {
            dr = null;
        }
        try {
            r = RosterHandler.buildRosterQuery(xml, session);
        } catch (Exception e) {
            r = null;
        }
        return getMergedRoster(r, dr);
    }

    public static void saveRoster(CollaborationPrincipal u, String roster)
        throws Exception {

        s.saveRoster(u, roster);
    }

    /**
     * Picks a merge strategy by namespace, compared case-insensitively: private_storage
     * deduplicates conferences by jid, while private_sunmsgr and every other namespace append all
     * dynamic children.
     */
    public static StreamElement getPrivateSettings(
        CollaborationPrincipal u,
        StreamEndPoint session,
        String namespace)
        throws Exception {

        String xml = s.getPrivateSettings(u, namespace);
        String dxml = s.getDynamicPrivateSettings(u, namespace);

        if (xml == null) {
            return null;
        }
        StreamElement p = null;
        StreamElement dp = null;

        try {
            if (dxml == null)
                dp = null;
            else
                dp = StreamEndPoint.importElement(dxml);
        } catch (Exception e) {
            dp = null;
        }
        // Not wrapped in a try, so malformed stored XML throws out of this method instead of
        // falling back to the dynamic copy.
        p = StreamEndPoint.importElement(xml);
        if ("private_sunmsgr".equalsIgnoreCase(namespace))
            return getMergedSunmsgr(p, dp);
        if ("private_storage".equalsIgnoreCase(namespace))
            return getMergedStorage(p, dp);
        return getMergedPrivateSettings(p, dp);
    }

    public static void savePrivateSettings(
        CollaborationPrincipal u,
        String p,
        String namespace)
        throws Exception {
        s.savePrivateSettings(u, namespace, p);
    }

    /**
     * Same shape as getRoster but for privacy lists: a null stored string returns null, and a
     * parse failure on either side just drops that side.
     */
    public static StreamElement getPrivacy(
        CollaborationPrincipal u,
        StreamEndPoint session)
        throws Exception {
        String xml = s.getPrivacy(u);
        String dxml = s.getDynamicPrivacy(u);
        if (xml == null) {
            return null;
        }
        StreamElement p = null;
        StreamElement dp = null;
        try {
            if (dxml == null)
                dp = null;
            else
                dp = PrivacyHandler.buildQuery(dxml, session);
        } catch (Exception e) {
            dp = null;
        }
        try {
            p = PrivacyHandler.buildQuery(xml, session);
        } catch (Exception e) {
            p = null;
        }
        return getMergedPrivacy(p, dp);
    }

    public static void savePrivacy(CollaborationPrincipal u, String p)
        throws Exception {

        s.savePrivacy(u, p);
    }

    /**
     * Unlike the other getters there is no early return for a null stored string; both strings go
     * to buildRosterQuery as they are, and any exception it throws leaves that side null. If both
     * sides end up null, the merge returns null.
     */
    public static StreamElement getNewsRoster(
        CollaborationPrincipal u,
        StreamEndPoint session)
        throws Exception {
        String xml = s.getNewsRoster(u);
        String dxml = s.getDynamicNewsRoster(u);
        StreamElement n = null;
        StreamElement dn = null;
        try {
            dn = RosterHandler.buildRosterQuery(dxml, session);
        } catch (Exception e) {
            dn = null;
        }
        try {
            n = RosterHandler.buildRosterQuery(xml, session);
        } catch (Exception e) {
            n = null;
        }
        return getMergedNewsRoster(n, dn, u);
    }

    public static void saveNewsRoster(CollaborationPrincipal u, String p)
        throws Exception {

        s.saveNewsRoster(u, p);
    }

    /**
     * Here the dynamic query is the base that is returned: static lists are copied in only when no
     * dynamic list has the same name, and the static active and default settings fill in only
     * where the dynamic query has none. For example, static lists a and b with active a, merged
     * into dynamic list b with no active, give lists b and a with a active.
     */
    static StreamElement getMergedPrivacy(StreamElement val, StreamElement dval)
        throws Exception {

        if (Log.dbgon())
            Log.debug("getMergedPrivacy " + val + " / " + dval);

        if (dval == null)
            return val;
        if (val == null)
            return dval;

        try {
            PrivacyQuery pq = (PrivacyQuery) val;
            PrivacyQuery dpq = (PrivacyQuery) dval;

            for (Iterator i = pq.listPrivacyLists().iterator();
                i.hasNext();
                ) {
                PrivacyList plist = (PrivacyList) i.next();
                String name = plist.getName();
                PrivacyList pl = dpq.getPrivacyList(name);
                if (pl == null)
                    dpq.add(plist);
            }
            if (!dpq.hasActive() && pq.hasActive())
                dpq.setActive(pq.getActive());
            if (!dpq.hasDefault() && pq.hasDefault())
                dpq.setDefault(pq.getDefault());

            return dpq;
        } catch (Exception ex) {
            // Falls back to the static query; by then dval may already have gained some static
            // lists.
            return val;
        }
    }

    /**
     * Combines two subscription states for one contact: BOTH on either side wins, NONE defers to
     * the other side, equal values stay, and two different remaining states become BOTH. For
     * example TO with FROM gives BOTH, and NONE with TO gives TO.
     */
    static RosterItem.SubscriptionType mergedSubscription(
        RosterItem.SubscriptionType stype1,
        RosterItem.SubscriptionType stype2)
        throws Exception {
        if (Log.dbgon()) {
            Log.debug(
                "[LDAPUserSettings] mergedSubscription: "
                    + stype1
                    + " / "
                    + stype2);
        }

        if (stype1.equals(RosterItem.BOTH)) {
            return stype1;
        }
        if (stype2.equals(RosterItem.BOTH)) {
            return stype2;
        }
        if (stype1.equals(RosterItem.NONE)) {
            return stype2;
        }
        if (stype2.equals(RosterItem.NONE)) {
            return stype1;
        }
        if (stype1.equals(stype2)) {
            return stype1;
        }

        return RosterItem.BOTH;
    }

    /**
     * The static roster is the base: each dynamic item either merges into the static item with the
     * same JID, gaining the dynamic groups and a combined subscription, or is added whole when its
     * JID is new. Static items without a dynamic match are left as they are.
     */
    static StreamElement getMergedRoster(StreamElement val, StreamElement dval)
        throws Exception {

        if (Log.dbgon()) {
            Log.debug("getMergedRoster " + val + " / " + dval);
        }

        if (dval == null) {
            return val;
        }

        if (val == null) {
            return dval;
        }

        RosterQuery rq;
        RosterQuery drq;

        try {
            rq = (RosterQuery) val;
            drq = (RosterQuery) dval;
            for (Iterator i = drq.listElements().iterator(); i.hasNext();) {
                // For every dynamic roster item
                RosterItem ditem = (RosterItem) i.next();
                // Look for a corresponding roster item
                JID jid = ditem.getJID();
                RosterItem item = rq.getItem(jid);
                if (item != null) {
                    // If it is there, merge the groups and subscriptions
                    // together.
                    for (Iterator j = ditem.listGroups().iterator();
                        j.hasNext();
                        ) {
                        item.addGroup((String) j.next());
                    }
                    item.setSubscription(
                        mergedSubscription(
                            item.getSubscription(),
                            ditem.getSubscription()));
                } else {
                    // If it is not there, just add the whole dynamic item into
                    // the static roster.
                    rq.add(ditem);
                }
            }
            return rq;
        } catch (Exception ex) {
            // rq is the same object as val, so after a failure midway the returned static roster
            // may already hold items and groups merged before the exception.
            return val;
        }
    }

    /**
     * Matches news entities by their node attribute: every static entity stays, and each dynamic
     * entity whose node is not already present is appended under the static affiliations element
     * with its jid attribute set to the user's JID. If the user is not an IMPrincipal, the cast
     * throws before the first such append and the static roster is returned.
     */
    static StreamElement getMergedNewsRoster(
        StreamElement val,
        StreamElement dval,
        CollaborationPrincipal user)
        throws Exception {

        if (Log.dbgon()) {
            Log.debug("getMergedNewsRoster: " + val + " / " + dval);
        }

        if (dval == null) {
            return val;
        }

        if (val == null) {
            return dval;
        }

        try {
            StreamElement se;
            StreamElement dse;

            se = val;
            dse = dval;

            StreamElement entities = se.getFirstElement("affiliations");
            StreamElement dentities = dse.getFirstElement("affiliations");

            // Collect the node names of the static news roster
            Set names = new HashSet();
            for (Iterator i = entities.listElements("entity").iterator();
                i.hasNext();
                ) {
                StreamElement newsRosterElem = (StreamElement) i.next();
                String nodeName = newsRosterElem.getAttributeValue("node");
                names.add(nodeName);
            }

            // add dynamic news roster element that is not defined in
            // the static roster
            for (Iterator i = dentities.listElements("entity").iterator();
                i.hasNext();
                ) {
                StreamElement newsRosterElem = (StreamElement) i.next();
                String name = newsRosterElem.getAttributeValue("node");
                if (names.contains(name) == false) {
                    // if it is not there in static roster, just add it
                    newsRosterElem.setAttributeValue(
                        "jid",
                        ((IMPrincipal) user).getJID().toString());
                    entities.add(newsRosterElem);
                }
            }
            return se;
        } catch (Exception ex) {
            return val;
        }
    }

    /**
     * Matches bookmarks by the jid attribute of each conference child: dynamic conferences whose
     * jid already appears statically are skipped, the rest are appended. For example static {a, b}
     * and dynamic {b, c} give {a, b, c}, keeping the static b.
     */
    static StreamElement getMergedStorage(StreamElement val, StreamElement dval)
        throws Exception {

        if (Log.dbgon()) {
            Log.debug("getMergedStorage " + val + " / " + dval);
        }

        if (dval == null) {
            return val;
        }

        if (val == null) {
            return dval;
        }

        try {
            StreamElement se;
            StreamElement dse;

            se = val;
            dse = dval;

            // Collect the conference jids of the static storage
            Set names = new HashSet();
            for (Iterator i = se.listElements("conference").iterator();
                i.hasNext();
                ) {
                StreamElement e = (StreamElement) i.next();
                String jid = e.getAttributeValue("jid");
                names.add(jid);
            }

            // add dynamic element that is not defined in static storage
            for (Iterator i = dse.listElements("conference").iterator();
                i.hasNext();
                ) {
                StreamElement e = (StreamElement) i.next();
                String jid = e.getAttributeValue("jid");
                if (names.contains(jid) == false) {
                    // if it is not there in static storage, just add it
                    se.add(e);
                }
            }
            return se;
        } catch (Exception ex) {
            return val;
        }
    }

    /**
     * Appends every dynamic child to the static element with no matching, so an entry present on
     * both sides appears twice.
     */
    static StreamElement getMergedSunmsgr(StreamElement val, StreamElement dval)
        throws Exception {
        if (Log.dbgon()) {
            Log.debug("getMergedSunmsgr " + val + " / " + dval);
        }

        if (dval == null) {
            return val;
        }

        if (val == null) {
            return dval;
        }

        try {
            StreamElement se;
            StreamElement dse;

            se = val;
            dse = dval;

            // Append all dynamic elements to the static ones
            for (Iterator i = dse.listElements().iterator();
                i.hasNext();
                ) {
                se.add((StreamElement) i.next());
            }

            return se;
        } catch (Exception ex) {
            return val;
        }
    }

    /**
     * Used for every namespace other than private_sunmsgr and private_storage; it behaves the same
     * as getMergedSunmsgr, appending all dynamic children.
     */
    static StreamElement getMergedPrivateSettings(
        StreamElement val,
        StreamElement dval)
        throws Exception {
        if (Log.dbgon()) {
            Log.debug("getMergedPrivateSettings " + val + " / " + dval);
        }

        if (dval == null) {
            return val;
        }

        if (val == null) {
            return dval;
        }

        try {
            StreamElement se;
            StreamElement dse;

            se = val;
            dse = dval;

            for (Iterator i = dse.listElements().iterator();
                i.hasNext();
                ) {
                StreamElement e = (StreamElement) i.next();
                se.add(e);
            }

            return se;
        } catch (Exception ex) {
            return val;
        }
    }

}
