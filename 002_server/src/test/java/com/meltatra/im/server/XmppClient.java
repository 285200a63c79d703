package com.meltatra.im.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A plain XMPP client over a socket for the job tests: it writes XML text and waits for the
 * server's answer to match a pattern.
 */
final class XmppClient implements AutoCloseable {

    private Socket socket;
    private OutputStream out;
    private InputStream is;
    /**
     * Holds text received but not yet matched. expect() drops it up to the end of each match, so
     * later calls see only what followed.
     */
    private final StringBuilder in = new StringBuilder();

    XmppClient() throws Exception {
        connect(new Socket("127.0.0.1", TestServer.port));
    }

    private void connect(Socket s) throws Exception {
        socket = s;
        out = s.getOutputStream();
        is = s.getInputStream();
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads what the server sends for up to the given time, and returns whether it matches. */
    private boolean read(Pattern p, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        byte[] b = new byte[8192];
        // The buffer is matched before reading, so text already received matches without waiting.
        while (!p.matcher(in).find()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            // The timeout is reset to the time left before each read, so the total wait stays
            // within millis.
            socket.setSoTimeout((int) left);
            try {
                int n = is.read(b);
                // The server closed the stream.
                if (n < 0) return false;
                in.append(new String(b, 0, n, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                return false;
            }
        }
        return true;
    }

    /** Waits for the pattern, and drops what came in up to the end of the match. */
    String expect(String regex) throws Exception {
        // DOTALL lets .*? span line breaks in the server's output.
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        if (!read(p, 10000)) throw new AssertionError("no " + regex + " in: " + in);
        // read() already found a match in this buffer, so find() succeeds again.
        Matcher m = p.matcher(in);
        m.find();
        String found = m.group();
        in.delete(0, m.end());
        return found;
    }

    /** Fails when the pattern shows up within the given time. */
    void expectNone(String regex, long millis) throws Exception {
        if (read(Pattern.compile(regex, Pattern.DOTALL), millis)) throw new AssertionError("unexpected " + regex + " in: " + in);
    }

    /**
     * Opens a new stream and returns its features; this is called again after TLS and after SASL,
     * because each starts a new stream.
     */
    String open() throws Exception {
        send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        return expect("<stream:features.*?</stream:features>");
    }

    void startTls() throws Exception {
        send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
        expect("<proceed[^>]*/>");
        SSLContext ctx = SSLContext.getInstance("TLS");
        // This accepts any server certificate, so the self-signed key made by TestServer is taken.
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }
            public void checkServerTrusted(X509Certificate[] c, String a) {
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // TLS is layered over the open socket; true closes that socket along with it.
        SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(socket, "localhost", socket.getPort(), true);
        tls.startHandshake();
        // From here on, reads and writes go through TLS.
        connect(tls);
    }

    /** SASL PLAIN; returns the server's answer, success or failure. */
    String saslPlain(String user, String password) throws Exception {
        // PLAIN data is an empty authorization id, the user and the password, separated by NUL
        // characters.
        return sasl("PLAIN", "\0" + user + "\0" + password);
    }

    /** SASL with the mechanism and its data; returns the server's answer, success or failure. */
    String sasl(String mechanism, String data) throws Exception {
        String auth = Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='" + mechanism + "'>" + auth + "</auth>");
        // Matches success or failure, either self-closing or with content.
        return expect("<(success|failure)[^>]*(/>|>.*?</(success|failure)>)");
    }

    /** STARTTLS, SASL PLAIN, resource bind and session: a logged-in client. */
    static XmppClient login(String user, String password) throws Exception {
        return login(TestServer.port, user, password);
    }

    /** As login(user, password), on the server (or multiplexor) at another loopback port. */
    static XmppClient login(int port, String user, String password) throws Exception {
        return login(port, user, password, "test");
    }

    /** As login(port, user, password), bound to another resource. */
    static XmppClient login(int port, String user, String password, String resource) throws Exception {
        // The order is stream, STARTTLS, a new stream, SASL, then bind, which opens the third
        // stream.
        XmppClient c = new XmppClient(port);
        c.open();
        c.startTls();
        c.open();
        String r = c.saslPlain(user, password);
        if (!r.startsWith("<success")) throw new AssertionError(user + ": " + r);
        return c.bind(resource);
    }

    /** After a SASL success: the new stream, resource bind and session. */
    XmppClient bind(String resource) throws Exception {
        open();
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource + "</resource></bind></iq>");
        expect("<iq[^>]*id=.bind.*?</iq>");
        send("<iq type='set' id='sess'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        expect("<iq[^>]*id=.sess.[^>]*(/>|>.*?</iq>)");
        return this;
    }

    /**
     * Ends the stream and waits until the server has closed the connection, which it does once
     * it has taken the session off the user: a test that goes on finds the user offline.
     */
    public void close() throws Exception {
        try {
            send("</stream:stream>");
            // Half-closing signals the end of input to the server while its answer can still be
            // read.
            socket.shutdownOutput();
            // "(?!)" never matches, so this reads until the server closes the connection or 5 s
            // pass.
            read(Pattern.compile("(?!)"), 5000);
        } catch (Exception e) {
            // already closed
        }
        // The socket is closed even when ending the stream failed.
        socket.close();
    }

    /** A client of another loopback port: a second server, a multiplexor. */
    XmppClient(int port) throws Exception {
        connect(new Socket("127.0.0.1", port));
    }
}
