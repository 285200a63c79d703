/*
 * Starts two child servers for one domain, each listing the other as a coserver. It checks that
 * presences and messages cross between them and that node a redirects a user mapped to another
 * partition. The redirect data exists before either node starts: a partitions file maps partition
 * 2 to node b's address, and a JDBM hash table named redirect_table maps carol@localhost to 2.
 * Only node a gets the redirect settings.
 */
package com.meltatra.im.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.htree.HTree;

import org.junit.jupiter.api.Test;

/** Two nodes of one domain, each the other's peer, and the redirect of a user to his partition's node. */
class ClusterTest {

    @Test
    void nodesShareTheirUsersAndRedirectAUserToHisPartition() throws Exception {
        int portA = TestServer.freePort(), portB = TestServer.freePort();
        Path redirect = TestServer.tempDir("im-redirect");
        // Partition 2 points at node b's client port, the address the see-other-host reply must
        // carry.
        Files.write(redirect.resolve("partitions"), ("2=127.0.0.1:" + portB + "\n").getBytes());
        Properties p = new Properties();
        p.setProperty("jdbm.disableTransactions", "true");
        RecordManager db = RecordManagerFactory.createRecordManager(redirect.resolve("users").toString(), p);
        HTree users = HTree.createInstance(db);
        // The HTree's record id is bound to the name redirect_table, the handle by which the table
        // is found again once the record manager is reopened.
        db.setNamedObject("redirect_table", users.getRecid());
        users.put("carol@localhost", 2);
        db.close();

        // Each node names its peer by a coserver key (b or a) whose host, domain and serverid
        // settings describe that peer.
        try (ChildServer a = new ChildServer(portA, "iim_server.serverid=node-a", "iim_server.coservers=b",
                     "iim_server.b.host=127.0.0.1:" + portB, "iim_server.b.domain=localhost", "iim_server.b.serverid=node-b",
                     "iim_server.redirect.enable=true", "iim_server.redirect.db.users=" + redirect.resolve("users"),
                     "iim_server.redirect.db.partitions=" + redirect.resolve("partitions"));
             ChildServer b = new ChildServer(portB, "iim_server.serverid=node-b", "iim_server.coservers=a",
                     "iim_server.a.host=127.0.0.1:" + portA, "iim_server.a.domain=localhost", "iim_server.a.serverid=node-a");
             XmppClient alice = XmppClient.login(portA, "alice", "alice-pw");
             XmppClient bob = XmppClient.login(portB, "bob", "bob-pw")) {
            bob.send("<presence/>");
            alice.send("<presence/>");
            // each node learns of the other's users from its presence broadcasts: until bob's has
            // reached node a, a presence to him there goes nowhere
            for (int i = 0; ; i++) {
                alice.send("<presence to='bob@localhost/test'><status>from a</status></presence>");
                try {
                    bob.expect("<presence[^>]*from=.alice@localhost/test.*?from a");
                    break;
                } catch (AssertionError e) {
                    // Three tries in all (i is 0, 1, 2); after the third the AssertionError from
                    // expect is rethrown.
                    if (i == 2) throw e;
                }
            }
            alice.send("<message to='bob@localhost/test'><body>across the cluster</body></message>");
            bob.expect("<message[^>]*from=.alice@localhost/test.*?across the cluster");
            bob.send("<message to='alice@localhost/test'><body>and back</body></message>");
            alice.expect("<message[^>]*from=.bob@localhost/test.*?and back");

            // carol is not logged in with XmppClient.login. The stream is opened by hand and a
            // legacy jabber:iq:auth set is sent, because the expected answer to her authentication
            // is the redirect, not a session.
            try (XmppClient carol = new XmppClient(portA)) {
                carol.open();
                carol.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>carol</username>"
                        + "<password>carol-pw</password><resource>r</resource></query></iq>");
                // The redirect names node b's host and port, the entry partition 2 has in the
                // partitions file.
                carol.expect("see-other-host[^>]*>127.0.0.1:" + portB);
            }
        }
    }
}
