/*
 * Handles jabber:iq:version queries. A request addressed to the server itself gets a reply built
 * here from fixed name and version strings and an OS description, while one addressed to a user is
 * forwarded to that user or answered with item-not-found when no such user exists.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.info.VersionQuery;

public class VersionHandler extends AbstractHandler {
    
    public static final String NAMESPACE = "jabber:iq:version";
    /**
     * Computed once at class load from JVM system properties: OS name, version and architecture,
     * then JVM name and runtime version, joined by spaces and a " --- " separator.
     */
    public static final String _os = System.getProperty("os.name")
        + " " 
        + System.getProperty("os.version")
        + " "
        + System.getProperty("os.arch")
        + " --- "
        + System.getProperty("java.vm.name")
        + " "
        + System.getProperty("java.runtime.version");
    public static String _serverName = "Java(TM) System Instant Messaging";
    public static String _serverVersion = "7.2";

    public void process(StreamEndPoint session, Packet packet) {
        if (session.validate(packet))  {
            
            JID to = packet.getTo();
            // No address, or one with no node part, addresses the server itself, so the server answers
            // directly.
            if (to == null || to.getNode() == null || to.getNode().length() == 0) {
                StreamDataFactory sdf = session.getDataFactory();
                VersionQuery responseQuery = 
                    (VersionQuery)sdf.createElementNode(new NSI("query", NAMESPACE),null);
                responseQuery.setName(_serverName);
                responseQuery.setVersion(_serverVersion);
                responseQuery.setOS(_os);
                session.sendResult(packet,responseQuery
                        , session.getHostedDomain(),session.getJID());
            }
            else {
                try {
                    // The lookup uses the bare JID, so the resource is ignored when finding the
                    // account, while the packet handed to deliver is unchanged.
                    BaseUser u  = getUser(packet.getTo().toBareJID());
                    if (u != null)
                        super.deliver(session, packet, u);
                    else {
                        session.sendError(
                            packet,
                            PacketError.CANCEL,
                            "item-not-found",
                            to.toString() + " not found");
                    }
                }
                catch (RealmException re) {
                    // A realm failure during lookup is logged and returned to the sender as
                    // internal-server-error carrying the exception message.
                    Log.printStackTrace(re);
                    session.sendError(
                        packet,
                        PacketError.CANCEL,
                        "internal-server-error",
                        re.getMessage());;
                }
                
            }
        }
    }
}
