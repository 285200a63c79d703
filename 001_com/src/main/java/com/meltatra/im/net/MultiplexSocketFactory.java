/*
 * Keeps the list of live MultiplexSockets and opens channels on them. createChannel takes the
 * server from the "net.nms" property, defaulting to localhost with 9999 given to HostPort.
 * findSocket reuses the first socket to that host and port that is not more than half full;
 * otherwise it opens a new one, within the maxconns limit. Sockets drop themselves through remove
 * when their server ends the connection.
 */
package com.meltatra.im.net;

import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * MultiplexSocketFactory manages MultiplexSockets, and creates
 * MultiplexConnectionFactorys
 */

public class MultiplexSocketFactory
{
    private ArrayList _sockets = new ArrayList ();

    // maximum number of multiplexed connections for a single socket
    public static final String CAPACITY_PROP_NAME =
        "com.meltatra.im.mux.capacity";

    // maximum number of TCP connections (sockets)
    // (-1 means no limit)
    public static final String MAXCONNS_PROP_NAME =
        "com.meltatra.im.mux.maxconns";
    
    /**
     * The property value is doubled, e.g. 100 gives 200 slots; since isPrettyFull trips past half,
     * the property is the channel count that fills one socket.
     */
    private static int _capacity = 256;
    /**
     * Any value below 1, including this -1, means no limit.
     */
    private static int _maxconns = -1;


    static {
        // A malformed number jumps to the catch and keeps defaults; a bad capacity also skips
        // reading maxconns.
        try {
            String str = System.getProperty (CAPACITY_PROP_NAME);

            if (str != null) {
                _capacity = Integer.parseInt (str) * 2;
            }

            str = System.getProperty (MAXCONNS_PROP_NAME);

            if (str != null) {
                _maxconns = Integer.parseInt (str);
            }
        }
        catch (Exception e) {}
    }

    private synchronized MultiplexSocket findSocket (InetAddress host, int port)
    throws IOException
    {
        MultiplexSocket mux = null;

        for (Iterator e = _sockets.iterator (); e.hasNext ();) {
            MultiplexSocket s = (MultiplexSocket) e.next ();

            if (s.matches (host, port) && !s.isPrettyFull ()) {
                return (s);
            }
        }

        // With maxconns 2 and two sockets open, a third request throws instead.
        if (_maxconns < 1 || _sockets.size () < _maxconns) {
            mux = new MultiplexSocket (this, host, port, _capacity);
            // Added at the front so it is found first on later lookups.
            _sockets.add (0, mux);
        }
        else {
            throw new IOException ("TCP connection limit exceeded");
        }

        return (mux);
    }

    public MultiplexConnectionFactory createChannel (
        InetAddress addr, int port, Properties props)
    throws IOException, UnknownHostException
    {
        String server = props.getProperty ("net.nms", "localhost");
        HostPort host_port = new HostPort (server, 9999);
        MultiplexSocket mux = findSocket (host_port.getHost (),
            host_port.getPort ());

        return (mux.createChannel (addr, port, props));
    }

    public void close ()
    {
        // A failing close is printed and the loop goes on with the next socket.
        while (_sockets.size () > 0) {
            try {
                MultiplexSocket s = (MultiplexSocket) _sockets.remove (0);

                s.close ();
            }
            catch (Exception e) {
                e.printStackTrace ();
            }
        }

        _sockets.clear ();
    }

    public synchronized void remove(MultiplexSocket socket)
    {

	_sockets.remove (socket);
    }
}
