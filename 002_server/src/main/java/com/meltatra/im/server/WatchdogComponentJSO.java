package com.meltatra.im.server;

import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;

import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.netbeans.lib.collab.util.HostPort;
import org.netbeans.lib.collab.util.Worker;

/**
 * Probes a component the way a client would log in: opens a client stream to the component's
 * port (over TLS when asked), to the server's domain, asks for the login fields (a jabber:iq:auth
 * get) and waits for the answer.
 */
public class WatchdogComponentJSO extends WatchdogComponent {

    // how long the answer is waited for, in ms
    private static final long TIMEOUT = 30000;

    private boolean _ssl;
    private HostPort _hostPort;

    WatchdogComponentJSO(String configFile, String pidFileName, String module, HostPort hp) {
        this(false, configFile, pidFileName, module, hp);
    }

    WatchdogComponentJSO(boolean ssl, String configFile, String pidFileName, String module, HostPort hp) {
        super(configFile, pidFileName, module);
        _ssl = ssl;
        _hostPort = hp;
    }

    /**
     * 0 when the answer came, 100 when it did not come in time or the stream ended, -1 when the
     * probe could not be made (no connection).
     */
    protected int checkOpStatus() {
        SocketChannel sc = null;
        Worker worker = null;
        // The timestamp makes the id differ from one probe to the next, so only the answer to this
        // probe's request sets answered.
        final String id = "wd" + System.currentTimeMillis();
        // A one-element array, so that the anonymous listener can set a flag that the loop below
        // reads.
        final boolean[] answered = new boolean[1];
        try {
            // no host is the wildcard address, which connects to this host
            sc = SocketChannel.open(new InetSocketAddress(_hostPort.getHost(), _hostPort.getPort()));
            // Non-blocking, so reads in the polling loop return at once when nothing has arrived.
            sc.configureBlocking(false);
            ByteChannel channel = sc;
            if (_ssl) {
                // what is written before the handshake ends is held back by the channel
                worker = new Worker(1);
                SecureByteChannel sbc = SSLContextManager.getChannel(sc, worker);
                // The listener does nothing. The probe does not wait for the handshake, because
                // what it writes meanwhile is sent once the handshake ends.
                sbc.startClient(new SecureByteChannelListener() {
                    public void securityHandshakeComplete() { }
                    public void securityHandshakeFailed() { }
                    public void process() { }
                });
                channel = sbc;
            }
            Stream stream = JSOImplementation.getInstance().createStream("jabber:client");
            stream.addPacketListener(new PacketListener() {
                public void packetTransferred(PacketEvent evt) {
                    if (evt.getType() == PacketEvent.RECEIVED && id.equals(evt.getData().getID())) {
                        answered[0] = true;
                    }
                }
            });
            stream.connect(new ChannelStreamSource(channel));
            // The stream is addressed to the configured domain, or to localhost when none is set.
            stream.getOutboundContext().setTo(new JID(ServerConfig.getServerConfig().getSetting(
                    NMS.DOMAIN_NAME, "localhost")));
            stream.open();
            InfoQuery iq = (InfoQuery) stream.getDataFactory().createPacketNode(new NSI("iq", null), InfoQuery.class);
            iq.setType(InfoQuery.GET);
            iq.setID(id);
            iq.add(stream.getDataFactory().createExtensionNode(new NSI("query", "jabber:iq:auth")));
            stream.send(iq);
            long end = System.currentTimeMillis() + TIMEOUT;
            // Polls every 100 ms until the answer comes, the stream ends or 30 s pass, which is at
            // most about 300 rounds.
            while (!answered[0] && stream.getInboundStatus().isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                stream.process();
            }
            // A stream that ended without the answer counts as 100, the same as a timeout.
            _opStatus = answered[0] ? 0 : 100;
            if (stream.getInboundStatus().isConnected()) {
                stream.close();
            }
        } catch (Exception e) {
            Log.warning("[Watchdog] " + getModule() + " probe of " + _hostPort + " failed: " + e);
            _opStatus = -1;
        } finally {
            try {
                // The socket is closed on every path, including after an exception.
                if (sc != null) sc.close();
            } catch (Exception e) { }
            // Stopped on every path, so a probe over TLS leaves no worker thread running.
            if (worker != null) worker.stop();
        }
        return _opStatus;
    }
}
