// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Socket;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smack.xml.SmackXmlParser;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * An external component's connection (jabber:component:accept): the stream is opened to the
 * component's address, the login is the handshake (hex SHA-1 of the stream id and the secret),
 * and stanzas without sender go out from the component's address.
 */
final class ComponentConnection extends AbstractXMPPConnection {

    private static final XmlEnvironment STANZAS = XmlEnvironment.builder().withNamespace("jabber:client").build();

    private final String _host;
    private final int _port;
    private final String _component;
    private Socket _socket;
    volatile boolean _handshaked;
    private volatile boolean _ended;

    ComponentConnection(XMPPTCPConnectionConfiguration config, String host, int port, String component) {
        super(config);
        _host = host;
        _port = port;
        _component = component;
        Roster.getInstanceFor(this).setRosterLoadedAtLogin(false);
    }

    public boolean isSecureConnection() {
        return false;
    }

    public boolean isUsingCompression() {
        return false;
    }

    protected void connectInternal() throws SmackException, IOException, XMPPException, InterruptedException {
        _socket = new Socket(_host, _port);
        reader = new InputStreamReader(_socket.getInputStream(), "UTF-8");
        writer = new OutputStreamWriter(_socket.getOutputStream(), "UTF-8");
        write("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
                + " xmlns:stream='http://etherx.jabber.org/streams' to='" + Stanzas.escape(_component) + "'>");
        Thread t = new Thread(this::read, "component " + _component);
        t.setDaemon(true);
        t.start();
        waitForConditionOrThrowConnectionException(() -> streamId != null || _ended, "stream header");
        if (streamId == null) {
            throw new IOException("The server closed the stream");
        }
        connected = true;
    }

    protected void loginInternal(String username, String password, Resourcepart resource)
            throws XMPPException, SmackException, IOException, InterruptedException {
        write("<handshake>" + SHA1.hex(streamId + password) + "</handshake>");
        waitForConditionOrThrowConnectionException(() -> _handshaked || _ended, "handshake");
        if (!_handshaked) {
            throw new IOException("Handshake refused");
        }
        afterSuccessfulLogin(false);
    }

    private synchronized void write(String s) throws IOException {
        writer.write(s);
        writer.flush();
    }

    protected void sendStanzaInternal(Stanza stanza) throws SmackException.NotConnectedException {
        if (stanza.getFrom() == null) {
            stanza.setFrom(JidCreate.fromOrThrowUnchecked(_component));
        }
        try {
            write(stanza.toXML(STANZAS).toString());
        } catch (IOException e) {
            throw new SmackException.NotConnectedException(e.getMessage());
        }
        firePacketSendingListeners(stanza);
    }

    public void sendNonza(Nonza nonza) throws SmackException.NotConnectedException {
        try {
            write(nonza.toXML(STANZAS).toString());
        } catch (IOException e) {
            throw new SmackException.NotConnectedException(e.getMessage());
        }
    }

    /**
     * Reads the stream: its header, the handshake answer, stanzas; anything else is skipped.
     */
    private void read() {
        try {
            XmlPullParser p = SmackXmlParser.newXmlParser(reader);
            for (XmlPullParser.Event e = p.next(); e != XmlPullParser.Event.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.Event.START_ELEMENT && p.getDepth() == 1) {
                    streamId = p.getAttributeValue("", "id");
                    notifyWaitingThreads();
                } else if (e == XmlPullParser.Event.START_ELEMENT) {
                    String name = p.getName();
                    if (name.equals("message") || name.equals("presence") || name.equals("iq")) {
                        // Smack reads stanzas of the client namespace only: one of the component
                        // namespace is read again as a client stanza
                        String xml = PacketParserUtils.parseElement(p, true).toString()
                                .replace("'jabber:component:accept'", "'jabber:client'");
                        XmlPullParser q = SmackXmlParser.newXmlParser(new StringReader(xml));
                        q.next();
                        processStanza(PacketParserUtils.parseStanza(q, XmlEnvironment.EMPTY));
                    } else if (name.equals("error")) {
                        throw new XMPPException.StreamErrorException(PacketParserUtils.parseStreamError(p));
                    } else {
                        PacketParserUtils.parseElement(p);
                        if (name.equals("handshake")) {
                            _handshaked = true;
                            notifyWaitingThreads();
                        }
                    }
                } else if (e == XmlPullParser.Event.END_ELEMENT && p.getDepth() == 1) {
                    break;
                }
            }
            _ended = true;
            notifyWaitingThreads();
            if (isAuthenticated()) {
                notifyConnectionError(new IOException("The server closed the stream"));
            }
        } catch (Exception e) {
            _ended = true;
            if (!isAuthenticated()) {
                setCurrentConnectionExceptionAndNotify(e);
            } else if (connected) {
                notifyConnectionError(e);
            }
        }
    }

    protected void shutdown() {
        try {
            write("</stream:stream>");
        } catch (IOException e) {
            // the stream is gone already
        }
        instantShutdown();
    }

    public void instantShutdown() {
        connected = false;
        authenticated = false;
        try {
            _socket.close();
        } catch (Exception e) {
            // closed already
        }
    }
}
