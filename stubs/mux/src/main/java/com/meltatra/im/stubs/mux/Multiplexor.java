/*
 * Stand-in for the multiplexor: the separate process, not part of this project, that holds the
 * connections of many XMPP clients and carries them to the IM server over one link to its
 * multiplexor port (iim_mux.serverport), where MultiplexSocketManager reads them. It speaks that
 * link's framing, version 3.0, and nothing more: no TLS of its own (the server offers clients
 * through it no STARTTLS), no reconnection (it stops when the link ends).
 */
package com.meltatra.im.stubs.mux;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Frames (big-endian): HELLO major minor; NEW id(4) client-IPv4(4); DATA id(4) length(4) bytes;
 * CLOSE id(4); BYE. The server answers HELLO with its own and sends DATA, CLOSE and BYE back.
 * Usage: {@code Multiplexor [-c iim.conf]}; it accepts clients on iim_mux.listenport (default
 * 5222) and connects to iim_mux.serverport (default 45222), each {@code [host:]port}, host
 * defaulting to 127.0.0.1.
 */
public class Multiplexor {
    static final byte NEW = 1, CLOSE = 2, DATA = 3, HELLO = 4, BYE = 5;

    private final DataOutputStream _server;
    /** The clients by channel id. */
    private final Map<Integer, Socket> _clients = new ConcurrentHashMap<>();

    /** Says HELLO on the server link and starts reading it. */
    Multiplexor(Socket server) throws IOException {
        _server = new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));
        synchronized (_server) {
            _server.writeByte(HELLO);
            _server.writeByte(3);
            _server.writeByte(0);
            _server.flush();
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(server.getInputStream()));
        new Thread(() -> readServer(in), "mux-server").start();
    }

    /**
     * Carries one client: NEW with the lowest free id, DATA for what it sends, CLOSE when it ends.
     */
    void serve(Socket client) {
        int id = 0;
        synchronized (_clients) {
            while (_clients.containsKey(id)) id++;
            _clients.put(id, client);
        }
        try {
            byte[] a = client.getInetAddress().getAddress();
            synchronized (_server) {
                _server.writeByte(NEW);
                _server.writeInt(id);
                _server.write(a.length == 4 ? a : new byte[4]);
                _server.flush();
            }
            InputStream in = client.getInputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                synchronized (_server) {
                    _server.writeByte(DATA);
                    _server.writeInt(id);
                    _server.writeInt(n);
                    _server.write(b, 0, n);
                    _server.flush();
                }
            }
        } catch (IOException e) {
            // the client is gone
        }
        if (_clients.remove(id) != null) {
            try {
                synchronized (_server) {
                    _server.writeByte(CLOSE);
                    _server.writeInt(id);
                    _server.flush();
                }
            } catch (IOException e) {
                // the link is gone too
            }
        }
        close(client);
    }

    /** Hands the server's DATA to its client and closes what it closes; ends with the link. */
    private void readServer(DataInputStream in) {
        try {
            for (;;) {
                byte cmd = in.readByte();
                if (cmd == HELLO) {
                    in.readByte();
                    in.readByte();
                } else if (cmd == DATA) {
                    Socket c = _clients.get(in.readInt());
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    try {
                        if (c != null) c.getOutputStream().write(b);
                    } catch (IOException e) {
                        close(c);
                    }
                } else if (cmd == CLOSE) {
                    Socket c = _clients.remove(in.readInt());
                    if (c != null) close(c);
                } else {
                    System.out.println("Multiplexor: server said " + (cmd == BYE ? "BYE" : "unknown command " + cmd));
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("Multiplexor: server link lost: " + e);
        }
        System.exit(1);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** {@code [host:]port}, host defaulting to 127.0.0.1. */
    static InetSocketAddress address(String value) {
        int i = value.lastIndexOf(':');
        return new InetSocketAddress(i < 0 ? "127.0.0.1" : value.substring(0, i), Integer.parseInt(value.substring(i + 1).trim()));
    }

    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        if (args.length == 2 && args[0].equals("-c")) {
            try (InputStream in = new FileInputStream(args[1])) {
                conf.load(in);
            }
        } else if (args.length != 0) {
            System.err.println("usage: Multiplexor [-c iim.conf]");
            System.exit(2);
        }
        InetSocketAddress listen = address(conf.getProperty("iim_mux.listenport", "5222"));
        InetSocketAddress server = address(conf.getProperty("iim_mux.serverport", "45222"));
        // a server started at the same time (as the watchdog does) is waited for, up to 30 s
        Socket link = null;
        for (int i = 0; link == null; i++) {
            try {
                link = new Socket(server.getAddress(), server.getPort());
            } catch (IOException e) {
                if (i == 300) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        Multiplexor mux = new Multiplexor(link);
        ServerSocket ss = new ServerSocket(listen.getPort(), 50, listen.getAddress());
        System.out.println("Multiplexor: clients on " + listen + ", server at " + server);
        for (;;) {
            Socket c = ss.accept();
            new Thread(() -> mux.serve(c), "mux-client").start();
        }
    }
}
