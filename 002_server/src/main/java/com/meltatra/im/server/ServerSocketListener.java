package com.meltatra.im.server;

/**
 * A listener on one configured port: it accepts connections, owns the registration of each
 * session's channel and mirrors local sessions to a new cluster peer.
 */
public abstract class ServerSocketListener {
    /** Seconds after which an idle session gets a whitespace keep-alive; 0 = never. */
    static final String INACTIVITY_TIMEOUT = "iim_server.inactivity.timeout";
    /** Seconds a client has to log in before its connection is closed; 0 = no limit. */
    static final String SETUP_TIMEOUT = "iim_server.setup.timeout";

    protected NetworkAccessPoint _nap;
    /**
     * volatile so that a stop set by one thread is seen by any other thread that reads it.
     */
    protected volatile boolean stop = false;
    /** In milliseconds, 0 = off; loaded by initialize(). */
    protected long _inactivityTimeout = 0;
    protected long _setupTimeout = 0;

    protected void initialize() {
        // Both values are read only here, so a change to the configuration takes effect only when
        // initialize runs again.
        _inactivityTimeout = inactivityTimeout();
        _setupTimeout = setupTimeout();
    }

    static long inactivityTimeout() {
        // The setting is in seconds. 1000L makes the product a long, so a large value does not
        // overflow int: 3000000 s gives 3000000000 ms.
        return 1000L * ServerConfig.getServerConfig().getIntegerConfigValue(INACTIVITY_TIMEOUT, 0);
    }

    static long setupTimeout() {
        return 1000L * ServerConfig.getServerConfig().getIntegerConfigValue(SETUP_TIMEOUT, 0);
    }

    public abstract void start();

    public abstract void close();

    /**
     * Ends the registration a session was given (a selection key, or a MultiplexChannel) and
     * closes its connection.
     */
    public abstract void closeChannel(Object key);

    /**
     * Sends the state of the local sessions of this listener to a new cluster peer.
     */
    abstract void addNewPeer(PeerServer ps);
}
