/*
 * Accepts TCP connections on one normal endpoint and turns each into a session registered with a
 * select worker. The constructor picks the "s2s-in" pools when the endpoint allows servers, binds
 * the channel and builds the acceptor thread. start runs that thread, which loops on an accept
 * selector until close sets stop and wakes it. Each accepted channel is made non-blocking, wrapped
 * in a TLS or buffered channel, sized by the access point, wrapped in a ServerSession or
 * ClientSession and registered for reads. addNewPeer queues a task on the same select worker to
 * push local state to a new peer.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.netbeans.lib.collab.util.BufferedByteChannel;
import org.netbeans.lib.collab.util.SelectWorker;
import org.netbeans.lib.collab.util.Worker;

public class NioSelectAcceptor extends ServerSocketListener {
    /**
     * Owns read registration for every accepted channel and also serves closeChannel,
     * registerForRead and peer update tasks.
     */
    SelectWorker nioChannelReader;
    ServerSocketChannel ssChannel;
    /**
     * Opened by the AcceptorThread constructor, so it exists once this class's constructor
     * returns. close relies on it to wake the accept loop.
     */
    Selector acceptSelector;

    String logPrefix;

    AcceptorThread acceptor;

    Worker _worker;

    public NioSelectAcceptor(NetworkAccessPoint nap) throws Exception {
        _nap = nap;

        // An endpoint that allows servers uses the "s2s-in" pools and creates ServerSession
        // objects, even if it also allows clients.
        if (nap.allowServers()) {
            nioChannelReader = ThreadPoolManager.getSelectWorker( "s2s-in" );
            _worker = ThreadPoolManager.getWorker("s2s-in");
        } else {
            nioChannelReader = ThreadPoolManager.getSelectWorker();
            _worker = ThreadPoolManager.getWorker();
        }

        if (Log.dbgon()) {
            Log.debug("ServerSocketChannel on: " + nap.getHost() + " Port: " + nap.getPort());
        }

        SocketAddress sa = new InetSocketAddress(nap.getHost(), nap.getPort());
        ssChannel = ServerSocketChannel.open();
        // Binds with a backlog of 20 pending connections.
        ssChannel.socket().bind(sa, 20);

        logPrefix = "[NioSelectAcceptor]"+"["+ssChannel.socket().getInetAddress().getHostAddress()+":"+ssChannel.socket().getLocalPort()+"] ";
        acceptor = new AcceptorThread(ssChannel, this);
    }

    public void start() {
        acceptor.start();
        // Each normal acceptor that starts also calls S2SSession.startAll.
        S2SSession.startAll();
    }

    /**
     * Setting stop alone would not end a blocked select, so the wakeup makes select return, the
     * loop sees stop, and run then closes the selector and the channel.
     */
    public void close() {
        nioChannelReader.close();
        stop = true;
        try {
            acceptSelector.wakeup();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public void closeChannel(Object o) {
        nioChannelReader.cancel( o );
    }

    ServerSocketChannel GetServerSocketChannel() { return ssChannel; }

    public Object registerForRead( SocketChannel channel, Runnable runnable )throws IOException {
        return nioChannelReader.register( channel , runnable );
    }

    class AcceptorThread extends Thread {
        ServerSocketChannel ssc;
        NioSelectAcceptor nioSel;

        public AcceptorThread(ServerSocketChannel theSSC, NioSelectAcceptor nsw)
            throws Exception {
            nioSel = nsw;
            acceptSelector = Selector.open();
            ssc = theSSC;
            // The channel must be non-blocking before it can be registered with a selector.
            ssc.configureBlocking(false);
            ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
        }

        public void run() {
            Log.info( logPrefix + "Acceptor starting");

            try {

                while (!stop) {
                    // Blocks until a connection is pending or wakeup is called. After a wakeup n
                    // can be 0, and no keys are processed.
                    int n = acceptSelector.select();
                    if (Log.dbgon()) {
                        Log.debug(logPrefix + "accept selector returned: " + n);
                    }

                    acceptPendingConnections();
                }

                // Reached only when the loop ends through stop, because an exception jumps past
                // these closes.
                acceptSelector.close();
                ssc.close();

            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.error(logPrefix + "accept error : " + e.toString());
            }
        }

        void acceptPendingConnections() {
            synchronized( this ) {

                MonitorAccessPoint accessPoint = _nap.getMonitorAccessPoint();

                Iterator iter = acceptSelector.selectedKeys().iterator();
                while (iter.hasNext()) {

                    SelectionKey key = (SelectionKey)iter.next();
                    // The selector never clears its selected-key set, so without this removal a
                    // handled key would be seen again on the next pass.
                    iter.remove();

                    if (key.isValid() && key.isAcceptable() ) {
                        ServerSocketChannel readyChannel = (ServerSocketChannel) key.channel();
                        SocketChannel incomingChannel = null;
                        ClientSession session = null;
                        MonitorConnection connection = null;

                        try {
                            incomingChannel = readyChannel.accept();

                            if(accessPoint != null) {
                                connection = accessPoint.getConnection();
                            }

                            InetAddress a = incomingChannel.socket().getInetAddress();
                            Log.info( logPrefix + "accepted " + a);

                            // Direct connection. configure the channel ready for read/write;
                            incomingChannel.configureBlocking(false);

                            ByteChannel chan = incomingChannel;
                            // With StartTLS enabled, the channel comes from SSLContextManager
                            // using the worker pool. Otherwise reads are buffered through the
                            // select worker.
                            if ( SSLContextManager.useStartTLS() )
                                chan = SSLContextManager.getChannel( incomingChannel, _worker );
                            else
                                chan = new BufferedByteChannel(incomingChannel, nioChannelReader);

                            _nap.initSocket(incomingChannel);

                            if ( _nap.allowServers() ) {
                                session = new ServerSession(nioSel, chan, connection);
                            } else {
                                session = new ClientSession(nioSel, chan, connection);
                            }


                            Object sel = null;

                            // A buffered channel is passed along at registration so the worker
                            // reads through it.
                            if ( chan instanceof BufferedByteChannel )
                                sel = nioChannelReader.register( incomingChannel, session, (BufferedByteChannel)chan );
                            else
                                sel = nioChannelReader.register( incomingChannel, session );

                            session.setSelectionKey( sel );
                            // the "old SSL" ports speak TLS from the first byte
                            if ( _nap.useOldSSL() ) session.startTLS( null );

                            if (Log.dbgon()) {
                                Log.debug(logPrefix + "STAT:numSessions = " +nioChannelReader.keys().size());
                            }

                        } catch (Exception e) {
                            Log.printStackTrace(e);
                            Log.error(logPrefix + "accept error: " + e.toString());

                            // Clean-up depends on how far setup got: a created session is
                            // disconnected, otherwise only the raw channel's registration is
                            // cancelled.
                            if (session != null) {
                                session.disconnected();
                            } else if (incomingChannel != null) {
                                nioChannelReader.cancel(incomingChannel);
                            }
                        }
                    }
                }
            }
        }
    }
    void wakeupActivityMonitor() {}

    /**
     * The update runs as a task on the select worker's thread rather than on the caller's thread.
     */
    void addNewPeer( PeerServer ps ) { nioChannelReader.addTask( new PeerUpdater( ps ) ); }
    class PeerUpdater implements SelectWorker.Task {
        PeerServer _peer;
        PeerUpdater( PeerServer ps ) { _peer = ps; }
        public void starting() { Log.info(logPrefix + "updating new peer: "+_peer.getPeerID()); }
        public void completed() { Log.info(logPrefix + "new peer updated: "+_peer.getPeerID()); }

        /**
         * Acts only on ClientSession objects with a known presence that is not unavailable. The
         * presence is copied and its recipient cleared before sending, so the session's stored
         * packet is left unchanged. Always returns true, even after an exception is logged.
         */
        public boolean process( Object o ) {
            try {
                if ( o instanceof ClientSession ) {
                    ClientSession s = (ClientSession) o;
                    Packet p = s.getPresence();
                    if ( (p != null) && !Presence.UNAVAILABLE.equals(p.getType()) ) {
                        p = (Packet)p.copy();
                        p.setTo( null );

                        _peer.send( p );

                        // The list name is null when the session has no active privacy list, and a
                        // packet is sent only if one is created.
                        String listName = (null != s.getActivePrivacyList()) ? s.getActivePrivacyList().getName() : null;

                        Packet privacyPacket = AbstractHandler.createActivePrivacyListPacket( s.getJID(), listName );

                        if( null != privacyPacket ) {
                            _peer.send( privacyPacket );
                        }


                        if (Log.dbgon()) {
                            Log.debug(logPrefix + " updating peer "+_peer.getPeerID()+" local="+s.getJID() );
                        }
                        s.mirrorDistributedMemberships( _peer );
                    } else {
                        if (Log.dbgon()) {
                            Log.debug(logPrefix + " not updating peer "+_peer.getPeerID()+" local="+s.getJID()+" unavailable");
                        }
                    }
                }
            } catch (Exception e ) { Log.printStackTrace(e); }

            return true;
        }
    }
}
