/*
 * Base class for packet handlers. Subclasses implement process and share the static helpers here:
 * parsing XML into DOM elements, resolving a JID to a user, and delivering a packet. The delivery
 * overloads fall through to two workers. One lets a BaseUser send the packet itself. The other
 * sends to the single session matching the packet's resource. On any path that does not pass a
 * MonitorTransaction on, that monitor is stopped here with a numeric status.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.netbeans.lib.collab.util.Worker;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPExtension;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPRule;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractHandler {

    public abstract void process(StreamEndPoint s, Packet p);

    static NSI IQ_NAME = new NSI("iq",null);
    static NSI MESSAGE_NAME = new NSI("message",null);

    /**
     * Configured once at class load: DOM output without validation or namespaces, with comments
     * and ignorable whitespace dropped and CDATA merged into the surrounding text.
     */
    private static DocumentBuilderFactory _domFactory;
    static {
        _domFactory =
            DocumentBuilderFactory.newInstance();
        _domFactory.setValidating(false);
        _domFactory.setNamespaceAware(false);
        _domFactory.setIgnoringElementContentWhitespace(true);
        _domFactory.setIgnoringComments(true);
        _domFactory.setCoalescing(true);
        // do not resolve external entities or DTDs
        try {
            _domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            Log.error("[AbstractHandler] " + pce.toString());
        }
    }
    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();

    /**
     * Returns the root element of a complete XML string. A new DocumentBuilder comes from the
     * shared factory on each call. Malformed input surfaces as SAXException.
     */
    static Element parseXML(String xml) throws SAXException,
        IOException, ParserConfigurationException {
        // this call is not thread safe
        DocumentBuilder domBuilder =
            _domFactory.newDocumentBuilder();
        StringReader strReader = new StringReader(xml);
        strReader.ready();
        InputSource inputSrc = new InputSource(strReader);
        Document doc = domBuilder.parse(inputSrc);
        return doc.getDocumentElement();
    }

    static Element parseXML(InputStream in)
        throws SAXException, IOException,
        ParserConfigurationException {

        // this call is not thread safe
        DocumentBuilder domBuilder =
            _domFactory.newDocumentBuilder();

        InputSource inputSrc = new InputSource(in);
        Document doc = domBuilder.parse(inputSrc);
        return doc.getDocumentElement();
    }

    public int deliver(StreamEndPoint session,
            Packet packet) {
        return deliver(session, packet, (MonitorTransaction) null);
    }

    public int deliver(StreamEndPoint session, Packet packet, MonitorTransaction monitor) {
        return deliver(session, packet, monitor, null);
    }

    /**
     * Looks the recipient up as a LocalUser by the packet's to address and returns the user-level
     * overload's result. With no local user the monitor is stopped with 2; if the lookup throws,
     * it is logged and the monitor is stopped with 1. Both of those cases return 0.
     */
    public int deliver(StreamEndPoint session, Packet packet, MonitorTransaction monitor, Worker worker) {
        int retval = 1;

        try {
            LocalUser u = RealmManager.getUser(packet.getTo());
            if (u != null) {
                return deliver(session, packet, monitor, worker, u);
            }
            retval = 2;
        }  catch (Exception ex) {
            Log.printStackTrace("[deliver] to="+packet.getTo(), ex);
            Log.error("[deliver] "+ ex.toString());
        }

        if(monitor != null) {
            monitor.stop(retval);
        }
        return 0;
    }

    /* deliver packet to a user */

    public int deliver(StreamEndPoint session, Packet packet, MonitorTransaction monitor,Worker worker, BaseUser u) {

        // status is the monitor code for paths that never reach send: 1 when u is null or send
        // throws, 2 when the sender is refused. retval stays 0 unless send returns.
        int retval = 0;
        int status = 1;

        if (u != null) {
            if (u.checkSender(session.getUser())){
                // here we pass the sender identity
                try {
                    retval = u.send(packet, session.getUser(), monitor,worker);
                    // Once send returns, the monitor belongs to it, and clearing it keeps the
                    // block below from stopping it a second time. If send throws, this line is
                    // skipped and the monitor is stopped with 1.
                    monitor = null;
                } catch (Exception ex) {
                    Log.printStackTrace("[deliver] to="+packet.getTo(), ex);
                    Log.error("[deliver] "+ ex.toString());
                }
                if (Log.dbgon()) {
                    Log.debug("[Message] sent to " + u.getUID() + " from " + session.getJID() + " status=" + retval);
                }
            } else {
                Log.info("[Message] Not allowed to send to another domain");
                status = 2;
            }
        }

        if(monitor != null) {
            monitor.stop(status);
        }

        return retval;
    }


    /* deliver packet to a user */
    public int deliver(StreamEndPoint session, Packet packet, BaseUser u, MonitorTransaction monitor) {
        return deliver(session, packet, u, monitor,(Worker)null);
    }

    /**
     * Sends to the one session of u whose resource matches the packet's to address. The packet is
     * readdressed in place, from the sender's session JID to the target session's JID, then
     * duplicated for the target and sent with the monitor, returning 1. With no matching session
     * the monitor is stopped with 1, with a refused sender with 2, and 0 is returned.
     */
    public int deliver(StreamEndPoint session, Packet packet, BaseUser u, MonitorTransaction monitor,Worker worker) {
        String errorText = null;
        PacketError.Type errorType = null;
        int retval = 0;
        int status = 1;

        StreamEndPoint ep = u.getSession(packet.getTo().getResource());
        if (ep != null) {
 	    if (ep.getUser().checkSender(session.getUser())) {
                packet.setFrom(session.getJID());
                packet.setTo(ep.getJID());
                Packet clone = ep.duplicate(packet,session);
                ep.send(clone, monitor,worker);
                return 1;
            } else {
               	Log.info("[Message] Not allowed to deliver to another domain");
                status = 2;
            }
        }
        if(monitor != null) {
            monitor.stop(status);
        }
        return retval;
    }

    public int deliver(StreamEndPoint session, Packet packet, BaseUser u) {
        return deliver(session, packet, u, null, null);
    }

    public int deliver(StreamEndPoint session, Packet packet, BaseUser u, Worker   worker) {
        return deliver(session, packet, u, null, worker);
    }

    static  JID bareJID(JID jid) {
        if (null == jid) {
    		return null;
        }
        return jid.hasResource() ? jid.toBareJID() : jid;
    }

    /**
     * Tries three sources and stops at the first hit: realm users by the full JID, then a
     * server-to-server session's principal for the bare JID, then a component end point for the
     * bare JID. Returns null if none matches.
     */
    static BaseUser getUser(JID jid)
    			throws RealmException {
    	BaseUser u = RealmManager.getUser(jid);
    	JID bareJID = null;
    	if (u == null) {
        	bareJID = bareJID(jid);
    		RemoteSession rs = NMS.getRemoteSession(bareJID);
            if (rs instanceof S2SSession) {
                u = ((S2SSession)rs).getPrincipal(bareJID);
            }
    	}
    	if (u == null) {
    		if (bareJID == null) {
            	bareJID = bareJID(jid);
    		}
			XMPPComponentSession cs = XMPPComponent.get(bareJID);
			if (cs != null) {
    			u = cs.getEndPoint(bareJID,true).getUser();
			}
    	}

        return u;
    }
    /**
     * Stops the monitor with 1, then evaluates the packet's AMP extension against AMPRule.NONE for
     * the sender's resource. If a rule results, the packet becomes an AMP response carrying the
     * exception message and is handled by the rule's action. The cast requires a Message whenever
     * AMP is present.
     */
    void abortDelivery(StreamEndPoint session, Packet packet,Exception e, MonitorTransaction monitor) {

        if (Log.dbgon()) {
            Log.debug("[Message] delivery aborted ");
        }

        if (monitor != null) {
            monitor.stop(1);
        }

        /* Find out what route, if any, to take with the message. */
        AMPRule rule = null;
        AMPExtension ampe =
                (AMPExtension) packet.getExtension("http://jabber.org/protocol/amp");
        if (ampe != null) {
            rule = ampe.evaluate(
                    (Message)packet,AMPRule.NONE,
                    session.getJID().getResource(),
                    null);
        }

        if (rule != null) {
            AMPUtilities.initResponse(session.getDataFactory(),packet, rule,e.getMessage());
            sendAMPResponse(rule.getAction().getCode(),packet, session);
        }

    }

    /**
     * Sends nothing unless the AMP extension has a status set and the action is error, notify,
     * defer or alert. The caller's packet object itself is readdressed, to the session's JID from
     * its hosted domain, and returned on that session.
     */
    void sendAMPResponse(int action,
            Packet packet,StreamEndPoint session) {

        AMPExtension ampe = (AMPExtension) packet.getExtension("http://jabber.org/protocol/amp");
        if (ampe == null || ampe.getStatus() == null) {
            return;
        }

        if (action == AMPRule.ERROR.getCode() ||
            action == AMPRule.NOTIFY.getCode() ||
            action == AMPRule.DEFER.getCode() ||
            action == AMPRule.ALERT.getCode()) {

            packet.setTo(session.getJID());
            packet.setFrom(session.getHostedDomain());
            session.send(packet);
        }
    }


    /**
     * Subclasses that handle broadcasts override this; this version always throws.
     */
    protected void processBroadcast(LocalUser sender,Packet packet) {
        throw new UnsupportedOperationException("Not relevent");
    }
    static private Class infoQueryClass = null;
    static private Class privacyQueryClass = null;

	/**
	 * Builds an IQ set carrying a privacy query, from clientJID with a fixed ID and no to address.
	 * The two classes are loaded on first use and then reused. A null name adds an empty active
	 * element, which in the XMPP privacy protocol declines any active list; otherwise the named
	 * list is made active.
	 */
	public static Packet  createActivePrivacyListPacket(JID clientJID,String name) {
        InfoQuery iq = (InfoQuery) NMS.getDataFactory().createPacketNode(IQ_NAME,
                infoQueryClass == null ? (infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery")) : infoQueryClass
        );
        PrivacyQuery pq = (PrivacyQuery)NMS.getDataFactory().createExtensionNode(PrivacyQuery.NAME,
                    privacyQueryClass == null ? (privacyQueryClass = loadClass("org.jabberstudio.jso.x.core.PrivacyQuery")) : privacyQueryClass
        );
        if (null == name) {
        	pq.addElement("active");
        } else {
        	pq.setActive(name);
        }
        iq.addExtension(pq);
        iq.setType(InfoQuery.SET);
        iq.setFrom(clientJID);
        iq.setID("privacy-dummy-id");
        return iq;
	}

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the original as
     * cause, so the ternaries above need no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
