/*
 * Handles stream-initiation IQs. process ignores invalid packets and recipients without a node.
 * With content filters on, it sets up an XMPPByteStream carrying the file name and SI session ID
 * before passing the packet through; otherwise it delivers straight to the local user or replies
 * with an error. processIQReply works only when filters are on. It removes the byte stream stored
 * under the reply's ID on the recipient's session, re-adds it under its SI session ID when the
 * result picks in-band bytestreams, and then forwards the reply.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.si.SIProfile;
import org.jabberstudio.jso.x.si.SIQuery;
import org.jabberstudio.jso.x.sift.FileTransferProfile;

public class SIHandler extends PassThruHandler {

    @Override
    public void process(StreamEndPoint session, Packet packet) {
        if (! session.validate(packet))
            return;

        JID to = packet.getTo();
        // Replies to a server or domain address are dropped silently, with no error sent.
        if (to == null || to.getNode() == null ||
                to.getNode().length() == 0)
            return;
        else if (ContentFilters.enabled()) {
            // The byte stream is keyed by the request's packet ID, which the matching reply
            // carries.
            XMPPByteStream bs = new XMPPByteStream(session, packet.getID());
            // Assumes the packet holds at least one SI element; get(0) throws otherwise.
            SIQuery si = (SIQuery) packet.listElements(SIQuery.NAME).get(0);
            SIProfile profile = si.getProfile();
            // Only file-transfer profiles supply a name; other profiles leave the stream unnamed.
            if (profile instanceof FileTransferProfile) {
                FileTransferProfile ftProfile = (FileTransferProfile) profile;
                bs.setName(ftProfile.getName());
            }
            bs.setSID(si.getID());
            super.process(session, packet);
        } else {
            // deliver to the recipient
            try {
                BaseUser u = getUser(to.toBareJID());
                if (u != null) {
                    deliver(session, packet, u);
                } else {
                    // An unknown recipient gets a cancel error, item-not-found, with text such as
                    // "<jid> not found".
                    session.sendError(packet, org.jabberstudio.jso.PacketError.CANCEL,
                            "item-not-found", new StringBuffer().append(to.toString()).append(
                            " not found").toString());
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                // A realm lookup failure is logged and reported to the sender as
                // internal-server-error, carrying the exception message.
                session.sendError(packet, org.jabberstudio.jso.PacketError.CANCEL,
                        "internal-server-error", re.getMessage());
                return;
            }
        }
    }

    @Override
    public boolean processIQReply(StreamEndPoint session, Packet packet) {
        // Returning false whenever filters are off, or a lookup finds nothing, leaves the reply to
        // be handled elsewhere.
        if (! ContentFilters.enabled())
            return false;

        String id = packet.getID();
        JID to = packet.getTo();

        if (id == null || to == null) {
            return false;
        } else
            try {
                BaseUser u = getUser(to.toBareJID());
                if (u == null)
                    return false;
                StreamEndPoint rcptSession = u.getSession(to.getResource());
                if (rcptSession == null)
                    return false;
                // The stream is removed under the reply ID whether or not the reply is a result.
                XMPPByteStream bs = rcptSession.getByteStream(id);
                if (bs == null)
                    return false;
                else if (rcptSession.removeByteStream(id) != null &&
                    Log.dbgon())
                    Log.debug(new StringBuffer().append("[SIHandler] Removed byte stream from ").append(to.toString()).toString());
                // Only a result is re-keyed. For example, for reply ID "abc" selecting ibb, the
                // stream removed under "abc" is added back under bs.getSID().
                if (packet.getType() == InfoQuery.RESULT) {
                    List elements = packet.listElements(SIQuery.NAME);
                    if (elements.size() > 0) {
                        SIQuery si = (SIQuery) elements.get(0);
                        if ("http://jabber.org/protocol/ibb".equals(si.getPreferredStreamMethod())) {
                            if (Log.dbgon())
                                Log.debug(new StringBuffer().append("[SIHandler] Preferred ").append("method is ibb. Adding byte stream for ").append(to.toString()).toString());
                            rcptSession.addByteStream(bs.getSID(), bs);
                        }
                    }
                }
                super.process(session, packet);
                // True means this handler has already forwarded the reply.
                return true;
            } catch (RealmException re) {
                Log.printStackTrace(re);
                return false;
            }
    }

}
