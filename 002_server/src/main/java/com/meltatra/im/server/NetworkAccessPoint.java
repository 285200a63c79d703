/*
 * Builds the server's listening endpoints from configuration and starts one listener per endpoint.
 * init reads up to three port settings (plain, old-SSL and multiplexed), and load turns each port
 * in a list into an instance with optional per-port interface, protocol bits, socket buffer sizes
 * and SSL flag, adding it to the shared static list. startAll then gives each entry a
 * NioSelectAcceptor or MultiplexSocketListener, dropping entries whose start fails. addNewPeer and
 * stopAll forward to each entry's listener, so they rely on startAll having set _listener first.
 * getFirstAccessPoint lets callers pick an endpoint by protocol bit.
 */
package com.meltatra.im.server;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.netbeans.lib.collab.util.HostPort;
import org.netbeans.lib.collab.util.StringUtility;

class NetworkAccessPoint extends HostPort {

    /**
     * Values of _type: start creates a NioSelectAcceptor for NAP_NORMAL, or binds a channel itself
     * and creates a MultiplexSocketListener for NAP_MULTIPLEXED.
     */
    static final int NAP_NORMAL = 1;
    static final int NAP_MULTIPLEXED = 2;

    private MonitorAccessPoint accessPoint = null;

    /**
     * When true, the acceptor calls startTLS on each new session straight after registering it, so
     * the port speaks TLS from the first byte.
     */
    private boolean _useOldSSL = false;
    public boolean useOldSSL() { return _useOldSSL; }
    private void useOldSSL(boolean value) { _useOldSSL = value; }

    /**
     * Bit flags OR-ed into _protocols, so a port open to clients and servers holds C2S|S2S = 3.
     */
    static final int C2S = 1;
    static final int S2S = 2;
    static final int JCA = 4;

    private int _protocols = 0;
    public boolean allowClients() { return ((_protocols & C2S) != 0); }
    public boolean allowServers() { return ((_protocols & S2S) != 0); }
    public boolean allowComponents() { return ((_protocols & JCA) != 0); }
    /**
     * Each setter only ORs its bit in and never reads its argument, so bits are set but never
     * cleared here.
     */
    private void allowClients(boolean allow) { _protocols |= C2S; }
    private void allowServers(boolean allow) { _protocols |= S2S; }
    private void allowComponents(boolean allow) { _protocols |= JCA; }

    private int _type = NAP_NORMAL; //normal, multiplexed
    /**
     * The port string goes to HostPort together with the default port, and getHost and getPort are
     * later read from it. useOldSSL is only the starting value, because load may still switch it
     * on per port.
     */
    private NetworkAccessPoint( String sport, int defaultPort, boolean multiplexed, boolean useOldSSL ) {
        super(sport,defaultPort);

        if (multiplexed)
            _type = NAP_MULTIPLEXED;
        _useOldSSL = useOldSSL;

    }

    private void setSendBufferSize(int value)
    {
        _sndbuf = value;
    }

    private void setRecvBufferSize(int value)
    {
        _rcvbuf = value;
    }

    public MonitorAccessPoint getMonitorAccessPoint() {
        return accessPoint;
    }

    public int getSendBufferSize() {
        return _sndbuf;
    }
    public int getRecvBufferSize() {
        return _rcvbuf;
    }

    /**
     * Zero means "keep the operating system default", because initSocket only applies values
     * greater than zero.
     */
    private int _sndbuf = 0;
    private int _rcvbuf = 0;

    /**
     * Set by start and dereferenced by addPeer and close without a check.
     */
    ServerSocketListener _listener;
    public void initSocket(SocketChannel sockCh)
        throws Exception {
        initSocket(sockCh.socket());
    }

    /**
     * Applied to each accepted socket by the acceptor before its session is created.
     */
    public void initSocket(Socket socket)
        throws Exception {
        if (_sndbuf > 0) {
            if (Log.dbgon()) {
                Log.debug("[NetworkAccessPoint] changing send buffer size from " +
                          socket.getSendBufferSize() + " to " + _sndbuf);
            }
            socket.setSendBufferSize( _sndbuf);
        }
        if (_rcvbuf > 0) {
            if (Log.dbgon()) {
                Log.debug("[NetworkAccessPoint] changing receive buffer size from " +
                          socket.getReceiveBufferSize() + " to " + _rcvbuf);
            }
            socket.setReceiveBufferSize( _rcvbuf );
        }
    }

    private void start()
        throws Exception {
        // With no monitor, accessPoint stays null and accepted connections get no
        // MonitorConnection.
        MonitorInterface monitor = NMS.getMonitorInterface();

        switch( _type ) {
            case NAP_NORMAL: {
                if (monitor != null) {
                    accessPoint = monitor.getAccessPoint(MonitorElementName.NORMAL_XMPP_SAP);
                }

                _listener  = new NioSelectAcceptor(this);
                _listener.start();
                break;
            }

            case NAP_MULTIPLEXED: {
                // The multiplexed listener is bound here with a backlog of 10, while the normal
                // case binds inside the NioSelectAcceptor constructor.
                ServerSocketChannel serverChannel = ServerSocketChannel.open();
                ServerSocket socket = serverChannel.socket();
                socket.bind( new InetSocketAddress( getHost(), getPort() ), 10 );
                if (monitor != null) {
                    accessPoint = monitor.getAccessPoint(MonitorElementName.MULTIPLEXED_XMPP_SAP);
                }
                _listener = new MultiplexSocketListener( serverChannel, this );
                _listener.start();
            }break;
            default: break;
        }
    }

    private void addPeer( PeerServer peer ) {
        _listener.addNewPeer(peer);
    }

    private void close() {
        _listener.close();
    }

    /**
     * Raw list of NetworkAccessPoint instances, filled by load in configuration order and pruned
     * by startAll.
     */
    static List _accessPoints = new LinkedList();
    public static final int DEFAULT_NORMAL_PORT = 5222;
    public static final int DEFAULT_SSL_PORT = 5223;
    private static final int DEFAULT_MULTIPLEX_PORT = 45222;

    static ServerConfig sc = ServerConfig.getServerConfig();


    /**
     * The plain and multiplexed ports are on unless disabled, and the SSL port is off unless
     * enabled. For example, with nothing configured, the plain port uses "5222" and the
     * multiplexed port uses "45222", giving two entries.
     */
    static void init( ) {
        if ( sc.getBooleanValue( "iim_server.useport", true ) )
            load( sc.getSetting( "iim_server.port", Integer.toString(DEFAULT_NORMAL_PORT)), DEFAULT_NORMAL_PORT, false, false );
        if ( sc.getBooleanValue( "iim_server.usesslport", false ) )
            load( sc.getSetting( "iim_server.sslport", Integer.toString(DEFAULT_SSL_PORT)), DEFAULT_SSL_PORT, false, true );
        if ( sc.getBooleanValue( "iim_server.usemuxport", true ) )
            load( sc.getSetting( "iim_mux.serverport", Integer.toString(DEFAULT_MULTIPLEX_PORT)), DEFAULT_MULTIPLEX_PORT, true, false );

        SSLContextManager.getInstance(); // Force to init SSL at first
    }

    private static void load( String sports, int defaultPort, boolean multiplexed, boolean useOldSSL ) {
        // Ports may be separated by commas, spaces or tabs: "5222, 5269" gives ["5222","5269"],
        // and each one becomes its own endpoint.
        String[] ports = sports.split("[, \t]+");

        for ( int i=0; i < ports.length; i++ ) {
            try {
                NetworkAccessPoint nap = null;

                // A per-port interface turns "5222" into "host:5222", so that port binds to one
                // address only.
                String iface = sc.getSetting("iim_server.port."+ports[i]+".interface", null);

                if (iface != null) {
                    nap = new NetworkAccessPoint( iface+":"+ports[i], defaultPort, multiplexed, useOldSSL );
                } else {
                    nap = new NetworkAccessPoint( ports[i], defaultPort, multiplexed, useOldSSL );
                }


                //determine protocol
                String protocol = sc.getSetting("iim_server.port."+ports[i]+".protocol", null);

                // With no protocol setting, the port accepts clients, servers and components.
                if (protocol == null) { //all allowed.
                    nap.allowServers(true);
                    nap.allowClients(true);
                    nap.allowComponents(true);
                } else {

                    // Matching is by substring, so "c2s s2s" sets two bits, and both the short
                    // names and the jabber namespace names are accepted.
                    if (protocol.indexOf("s2s") >= 0)
                        nap.allowServers(true);
                    if (protocol.indexOf("c2s") >= 0)
                        nap.allowClients(true);
                    if (protocol.indexOf("component") >= 0)
                        nap.allowComponents(true);

                    if (protocol.indexOf("jabber:component:accept") >= 0)
                        nap.allowComponents(true);
                    if (protocol.indexOf("jabber:client") >= 0)
                        nap.allowClients(true);
                    if (protocol.indexOf("jabber:server") >= 0)
                        nap.allowServers(true);
                }

                // A non-numeric value makes parseInt throw, and the catch below then skips the
                // whole port because it is not yet in the list.
                nap.setSendBufferSize (
                    Integer.parseInt (
                        sc.getSetting("iim_server.port."+ports[i]+".sndbuf", "0")
                    )
                );

                nap.setRecvBufferSize (
                    Integer.parseInt (
                        sc.getSetting("iim_server.port."+ports[i]+".rcvbuf", "0")
                    )
                );

                // Ports loaded as old-SSL stay so, and other ports can opt in with their own
                // usessl setting.
                if ( !useOldSSL ) {
                    nap.useOldSSL( StringUtility.getBoolean (
                        sc.getSetting(  "iim_server.port."+ports[i]+".usessl", "false" ), false
                    ));
                }

                // Added only after every per-port setting has parsed.
                _accessPoints.add( nap );
            } catch ( Exception e ) {
                // A failure affects just this port, and the loop goes on with the rest.
                Log.printStackTrace(e);
            }
        }
    }

    static List list() {
        return _accessPoints;
    }

    static void startAll() {
        Iterator i = _accessPoints.iterator();
        while( i.hasNext() ) {
            NetworkAccessPoint nap = (NetworkAccessPoint) i.next();
            try {
                nap.start();
            } catch( Exception e) {
                Log.error( e.getMessage() );
                Log.printStackTrace( e );
                // Removing through the iterator drops the failed endpoint, so list, addNewPeer,
                // stopAll and getFirstAccessPoint no longer see it.
                i.remove();
            }
        }

    }

    static void addNewPeer( PeerServer peer ) {
        Iterator i = _accessPoints.iterator();
        while( i.hasNext() ) {
            ((NetworkAccessPoint) i.next()).addPeer(peer);
        }
    }


    static void stopAll() {
        Iterator i = _accessPoints.iterator();
        while( i.hasNext() ) {
            ((NetworkAccessPoint) i.next()).close();
        }
    }

    /**
     * Returns the first entry in list order whose bits meet the requested ones, or null. A
     * multiplexed entry is only returned if the request includes C2S. For example, asking for S2S
     * with list [multiplexed(all), normal(all)] skips the first and returns the normal one.
     */
    static NetworkAccessPoint getFirstAccessPoint(int protocol) {
        Iterator i = _accessPoints.iterator();
        while( i.hasNext() ) {
            NetworkAccessPoint nap = (NetworkAccessPoint) i.next();
            if ((nap._protocols & protocol) != 0) {
                if ( ((C2S & protocol) == 0) &&
                     (nap._type == NAP_MULTIPLEXED)) {
                    continue; //multiplex is only used for c2s
                }
                return nap;
            }
        }
        return null;
    }
}
