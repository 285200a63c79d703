/*
 * Runs the server in identity mode in a separate JVM, on a private copy of the identity store,
 * after MigrateAcl has run in another JVM on a copied sysTopicsAdd.acl. Migration must exit with 0
 * before the server starts, because both JVMs read the same store file. The child's main creates
 * two SSO tokens for bob before starting the server and writes their ids to a file, which the test
 * reads so it can try both. The test then checks alice's password login, bob's token login with a
 * destroyed and a live token, and that alice may create a news node while bob may not.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.internal.AuthPrincipal;

/**
 * The server in identity mode on a copy of the shipped identity store, into which MigrateAcl has
 * moved config/acls (news channels: alice only), as the README runs them.
 */
class IdentityTest {

    /** In the server's JVM: gives bob a token and a destroyed one, writes both ids to the last argument, starts the server. */
    public static void main(String[] args) throws Exception {
        // The first token is destroyed right after it is created, so the test holds an id the
        // identity service should refuse; the second token stays valid.
        SSOToken gone = SSOTokenManager.getInstance().createSSOToken(new AuthPrincipal("bob"), "bob-pw");
        SSOTokenManager.getInstance().destroyToken(gone);
        SSOToken token = SSOTokenManager.getInstance().createSSOToken(new AuthPrincipal("bob"), "bob-pw");
        // args[2] is the tokens path the test appends after "-c conf". The live id is written
        // first and the destroyed id second, before NMS.main gets the same arguments.
        Files.writeString(Paths.get(args[2]), token.getTokenID() + " " + gone.getTokenID());
        NMS.main(args);
    }

    @Test
    void passwordAndTokenLoginsAndTheMigratedNewsAcl() throws Exception {
        TestServer.start();
        Path dir = TestServer.tempDir("im-identity");
        // The config directory is the parent of config/acls, so this one call creates both.
        Path conf = Files.createDirectories(dir.resolve("config/acls")).getParent();
        for (String f : new String[] {"keystore.jks", "sslpassword.conf"})
            Files.copy(TestServer.home.resolve("config").resolve(f), conf.resolve(f));
        Files.copy(Paths.get("config/acls/sysTopicsAdd.acl"), conf.resolve("acls/sysTopicsAdd.acl"));
        Path store = Files.copy(Paths.get("../stubs/lib/identity.txt"), dir.resolve("identity.txt"));
        int port = TestServer.freePort();
        // Appends identity-mode settings to the shipped iim.conf: the instance and var directories
        // in the temp dir, the server on the chosen loopback port, a separate free port for the
        // mux, and the LDAP host taken from this JVM's server configuration.
        Files.writeString(conf.resolve("iim.conf"), Files.readString(Paths.get("config/iim.conf"))
                + "\niim.policy.modules=identity\niim_ldap.binddn=cn=Directory Manager\niim_ldap.bindpassword=secret\niim.policy.store=file"
                + "\niim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var") + "\niim_server.port=127.0.0.1:" + port
                + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort() + "\niim_ldap.host="
                + ServerConfig.getServerConfig().getSetting("iim_ldap.host") + "\n");
        // Both child JVMs get the same store path, so the server reads what the migration wrote.
        String d = "-Dcom.meltatra.am.store=" + store;
        Process migrate = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), d, MigrateAcl.class.getName(), "-c", conf.resolve("iim.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("migrate.log").toFile()).start();
        assertEquals(0, migrate.waitFor());
        Process server = ChildServer.java(dir.resolve("server.log"), port, d, IdentityTest.class.getName(), "-c",
                conf.resolve("iim.conf").toString(), dir.resolve("tokens").toString());
        // Index 0 is the live token and index 1 is the destroyed one, in the order main wrote
        // them.
        String[] tokens = Files.readString(dir.resolve("tokens")).split(" ");
        try (XmppClient alice = XmppClient.login(port, "alice", "alice-pw"); XmppClient bob = new XmppClient(port)) {
            assertTrue(NewsTest.set(alice, "i1", "pubsub'><create node='daily'/>").contains("result"));
            bob.open();
            bob.startTls();
            // The SSO mechanism is looked for in the features sent on the stream reopened after
            // TLS.
            assertTrue(bob.open().contains("SUN-IDENTITY-SSO-TOKEN"));
            // The SASL payload is the user name, a NUL, then the token id.
            assertTrue(bob.sasl("SUN-IDENTITY-SSO-TOKEN", "bob\0" + tokens[1]).contains("not-authorized"));
            assertTrue(bob.sasl("SUN-IDENTITY-SSO-TOKEN", "bob\0" + tokens[0]).startsWith("<success"));
            // Bob is logged in by token, but the migrated ACL does not let him create a news node.
            assertTrue(NewsTest.set(bob.bind("test"), "i2", "pubsub'><create node='bobs'/>").contains("not-authorized"));
        } finally {
            // The child server is stopped in finally, so it does not outlive a failed assertion.
            server.destroy();
            server.waitFor();
        }
    }
}
