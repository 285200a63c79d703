/*
 * Answers jabber:iq:search requests through the realm and presents the same service to discovery
 * as a user directory. A get returns the empty form with instructions. A set picks one search
 * field, runs RealmManager.search with the matching attribute type and lists each principal found
 * as an item. Every outcome is sent either as a result or as an error, addressed back from the
 * request's to to its from, and carries the monitor transaction when a search service exists.
 * Whether discovery shows the directory is left to AccessControlHelper.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.netbeans.lib.collab.xmpp.JIDUtil;

/**
 * User search (jabber:iq:search) through the realm, with the search fields nick (user id),
 * email and first/last (name). Discoverable as the user directory ("jud").
 */
public class SearchHandler extends AbstractHandler implements Discoverable {

    public static final String NAMESPACE = "jabber:iq:search";
    static final NSI QUERY_NSI = new NSI("query", NAMESPACE);

    // attribute types of Realm.search
    static final int BY_NAME = 1;
    /**
     * Each search passes exactly one of these values: a nick beats an email, and an email beats
     * the name fields.
     */
    static final int BY_UID = 2;
    static final int BY_MAIL = 4;

    /**
     * Set once at class load; it stays null when there is no monitor interface, and then every
     * request runs with a null transaction.
     */
    static MonitorService searchService = null;
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) {
            searchService = monitor.getService(MonitorElementName.SEARCH_SERVICE);
        }
    }

    public void process(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;

        // The transaction starts only after validate accepts the packet, so rejected packets are
        // not timed; it is handed on to sendError or sendResult.
        MonitorTransaction transaction = null;
        if (searchService != null) {
            transaction = searchService.createTransaction();
            transaction.start();
        }

        StreamElement reply = session.getDataFactory().createElementNode(QUERY_NSI);
        // CANCEL is the default, kept for not-allowed and internal-server-error; every bad-request
        // case switches it to MODIFY.
        PacketError.Type errorType = PacketError.CANCEL;
        // A null condition means success: any branch that sets it turns the whole answer into an
        // error, and the reply element is dropped.
        String condition = null;
        String text = null;

        if (InfoQuery.GET.equals(packet.getType())) {
            reply.addElement("instructions").addText("Fill in a field to search for users ('*' matches any text in first and last;"
                    + " an LDAP directory drops it from nick and email unless iim_ldap.allowwildcardinuid=true).");
            reply.addElement("first");
            reply.addElement("last");
            reply.addElement("nick");
            reply.addElement("email");
        } else if (!InfoQuery.SET.equals(packet.getType())) {
            errorType = PacketError.MODIFY;
            condition = "bad-request";
            text = "IQ request types are set or get";
        } else {
            // The query may be absent; field then returns null for every name, so the request ends
            // as "No search field given".
            StreamElement query = packet.getFirstElement(QUERY_NSI);
            int attr = BY_UID;
            String pattern = field(query, "nick");
            if (pattern == null) {
                attr = BY_MAIL;
                pattern = field(query, "email");
            }
            if (pattern == null) {
                attr = BY_NAME;
                String first = field(query, "first");
                String last = field(query, "last");
                if (first != null || last != null)
                    pattern = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            }
            if (pattern == null) {
                errorType = PacketError.MODIFY;
                condition = "bad-request";
                text = "No search field given";
            } else {
                try {
                    SearchReply res = RealmManager.search(session.getUser(), pattern, attr, null);
                    int status = res.getSearchStatus();
                    // A result that exceeded the limit is still sent as a plain result with the
                    // principals returned; the client is not told it was cut short.
                    if (status == SearchReply.OK || status == SearchReply.LIMIT_EXCEEDED) {
                        IMPrincipal[] p = res.getPrincipals();
                        for (int i = 0; p != null && i < p.length; i++) {
                            addItem(reply, p[i]);
                        }
                    } else if (status == SearchReply.BAD_SEARCHARGUMENT) {
                        errorType = PacketError.MODIFY;
                        condition = "bad-request";
                        text = "Bad search argument";
                    } else if (status == SearchReply.SEARCH_DISABLED) {
                        condition = "not-allowed";
                        text = "Search is disabled";
                    } else {
                        condition = "internal-server-error";
                        text = "Search failed";
                    }
                } catch (RealmException re) {
                    Log.printStackTrace(re);
                    condition = "internal-server-error";
                    // The text sent with the error is the exception message, which may be null.
                    text = re.getMessage();
                }
            }
        }

        if (condition != null) {
            session.sendError(packet, errorType, condition, text, packet.getTo(), packet.getFrom(), null, transaction);
        } else {
            session.sendResult(packet, reply, packet.getTo(), packet.getFrom(), transaction, null);
        }
    }

    private static void addItem(StreamElement reply, IMPrincipal p) {
        StreamElement item = reply.addElement("item");
        item.setAttributeValue("jid", p.getJID().toString());
        // The nick is the decoded node of the principal's JID, and first carries the whole display
        // name. Email is added only when one is known.
        item.addElement("nick").addText(JIDUtil.decodedNode(p.getJID()));
        item.addElement("first").addText(p.getDisplayName());
        if (p.getEmailAddress() != null)
            item.addElement("email").addText(p.getEmailAddress());
    }

    /**
     * The trimmed text of a child of the query, or null when it is missing or empty.
     */
    private static String field(StreamElement query, String name) {
        StreamElement e = (query == null) ? null : query.getFirstElement(name);
        String s = (e == null) ? null : e.normalizeTrimText();
        return (s == null || s.length() == 0) ? null : s;
    }

    /* Discoverable */

    public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        // A null return means the request succeeded.
        query.addIdentity(getCategory(), getType(), getName());
        query.addFeature(NAMESPACE);
        return null;
    }

    public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        return null;
    }

    public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        // The directory's items cannot be changed, so this always returns feature-not-implemented.
        return session.getDataFactory().createPacketError(PacketError.MODIFY, "feature-not-implemented");
    }

    public String getName() {
        return "User Directory";
    }

    public String getCategory() {
        return "directory";
    }

    public String getType() {
        return "user";
    }

    public String[] getNamespaces() {
        return new String[] { NAMESPACE };
    }

    /**
     * An agent entry of the directory says it can be searched.
     */
    public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        agentElement.addElement("search");
        return null;
    }

    public PacketError fillBrowseInfo(JID jid, StreamElement queryElement, StreamEndPoint session) {
        return null;
    }

    public boolean discoverableBy(StreamEndPoint session, JID from, String domain) {
        // A null sender passes a null requesting domain to the access check.
        return AccessControlHelper.isSearchAllowed(session, AccessControlHelper.JUD, domain,
                                                   (null == from) ? null : from.getDomain());
    }
}
