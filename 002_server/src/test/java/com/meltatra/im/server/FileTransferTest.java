/*
 * Exercises file transfer through the running test server with two logged-in clients that exchange
 * raw XMPP stanzas, each step waiting for the other side's reply. The first test negotiates the
 * stream method with an SI offer and its result, then opens an in-band stream, sends one data
 * message and closes it. The second test starts a separate child server whose conversion provider
 * runs a shell script on the transferred file, and checks the data that reaches the receiver. The
 * third test checks that an offer to an account that does not exist gets an error back.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A file offered with stream initiation (SI) and sent in-band (IBB), its data in messages. */
class FileTransferTest {

    /**
     * Namespace of in-band byte streams, used both as the offered stream-method value and as the
     * namespace of open, data and close.
     */
    static final String IBB = "http://jabber.org/protocol/ibb";

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void fileOfferedWithSiAndSentInBand() throws Exception {
        try (XmppClient a = XmppClient.login("alice", "alice-pw"); XmppClient b = XmppClient.login("bob", "bob-pw")) {
            // bob's presence is in before alice's offer comes on another stream (a session without it gets no offers)
            b.send("<presence/><iq type='get' id='f0' to='localhost'><query xmlns='jabber:iq:time'/></iq>");
            // In every pattern a `.` stands for either quote character, because replies arrive
            // with double quotes while these stanzas are written with single ones.
            b.expect("<iq[^>]*id=.f0.*?</iq>");
            a.send("<iq type='set' id='f1' to='bob@localhost/test'><si xmlns='http://jabber.org/protocol/si' id='s1'"
                    + " profile='http://jabber.org/protocol/si/profile/file-transfer'>"
                    + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='a.txt' size='5'/>"
                    + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'>"
                    + "<field var='stream-method' type='list-single'><option><value>" + IBB + "</value></option></field>"
                    + "</x></feature></si></iq>");
            // The offer must reach bob with its file element intact, so the check looks for the
            // file name in the forwarded iq.
            assertTrue(b.expect("<iq[^>]*id=.f1.*?</iq>").contains("name=\"a.txt\""));
            b.send("<iq type='result' id='f1' to='alice@localhost/test'><si xmlns='http://jabber.org/protocol/si'>"
                    + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='submit'>"
                    + "<field var='stream-method'><value>" + IBB + "</value></field></x></feature></si></iq>");
            // Alice's reply must carry the method bob picked, which shows that the server routes
            // the result back to the offerer.
            assertTrue(a.expect("<iq[^>]*id=.f1.*?</iq>").contains(IBB));

            // The sid repeats the SI id s1, which ties this byte stream to the accepted offer.
            a.send("<iq type='set' id='f2' to='bob@localhost/test'><open xmlns='" + IBB + "' sid='s1' block-size='4096'/></iq>");
            b.expect("<iq[^>]*id=.f2.*?<open[^>]*sid=.s1.*?</iq>");
            b.send("<iq type='result' id='f2' to='alice@localhost/test'/>");
            // The result iq has no child, so the pattern only needs type=result after the id
            // inside the opening tag.
            a.expect("<iq[^>]*id=.f2.[^>]*type=.result");
            a.send("<message to='bob@localhost/test' id='f3'><data xmlns='" + IBB + "' sid='s1' seq='0'>aGVsbG8=</data></message>");
            // The server must stamp alice's full JID as sender and leave the base64 payload
            // unchanged.
            assertTrue(b.expect("<message.*?</message>").matches(".*from=.alice@localhost/test.*>aGVsbG8=</data>.*"));
            a.send("<iq type='set' id='f4' to='bob@localhost/test'><close xmlns='" + IBB + "' sid='s1'/></iq>");
            b.expect("<iq[^>]*id=.f4.*?<close.*?</iq>");
            b.send("<iq type='result' id='f4' to='alice@localhost/test'/>");
            a.expect("<iq[^>]*id=.f4.[^>]*type=.result");
        }
    }

    /** A converter command that ends with status 255 (an exit of -1) hands on its output file. */
    @Test
    void fileSentInBandReachesTheReceiverConverted() throws Exception {
        // The script upper-cases its first argument into its second and then exits 255; the test's
        // Javadoc states that this status still counts as success.
        Path cmd = TestServer.tempDir("convert").resolve("upper.sh");
        Files.write(cmd, "tr a-z A-Z < \"$1\" > \"$2\"\nexit 255\n".getBytes("UTF-8"));
        int port = TestServer.freePort();
        // The command passes %i and %o as the script's $1 and $2, so they are the input and output
        // file paths; resources close in reverse order, so both clients close before the child
        // server.
        try (ChildServer s = new ChildServer(port, "iim_server.conversion.provider=" + ExternalDocumentConverter.class.getName(),
                "iim_server.conversion.external.command=sh " + cmd + " %i %o");
             XmppClient a = XmppClient.login(port, "alice", "alice-pw"); XmppClient b = XmppClient.login(port, "bob", "bob-pw")) {
            b.send("<presence/><iq type='get' id='c0' to='localhost'><query xmlns='jabber:iq:time'/></iq>");
            b.expect("<iq[^>]*id=.c0.*?</iq>");
            // There is no SI negotiation here; the open iq alone starts the stream.
            a.send("<iq type='set' id='c1' to='bob@localhost/test'><open xmlns='" + IBB + "' sid='s3' block-size='4096'/></iq>");
            b.expect("<iq[^>]*id=.c1.*?<open[^>]*sid=.s3.*?</iq>");
            // The test does not wait for alice's copy of this result and sends the data and close
            // at once.
            b.send("<iq type='result' id='c1' to='alice@localhost/test'/>");
            a.send("<message to='bob@localhost/test' id='c2'><data xmlns='" + IBB + "' sid='s3' seq='0'>aGVsbG8=</data></message>");
            a.send("<iq type='set' id='c3' to='bob@localhost/test'><close xmlns='" + IBB + "' sid='s3'/></iq>");
            // Bob's data must carry a base64 value other than the one alice sent, so the payload
            // went through the command before delivery.
            assertTrue(b.expect("<message.*?</message>").contains(">SEVMTE8=</data>"));
        }
    }

    @Test
    void offerToUnknownUserIsAnsweredNotFound() throws Exception {
        try (XmppClient a = XmppClient.login("alice", "alice-pw")) {
            // The si element has no file or feature children, so the only thing tested is the
            // lookup of the recipient.
            a.send("<iq type='set' id='f5' to='nobody@localhost/x'><si xmlns='http://jabber.org/protocol/si' id='s2'"
                    + " profile='http://jabber.org/protocol/si/profile/file-transfer'/></iq>");
            // The recipient has no account, so the server answers the iq itself with an
            // item-not-found error.
            assertTrue(a.expect("<iq[^>]*id=.f5.*?</iq>").contains("item-not-found"));
        }
    }
}
