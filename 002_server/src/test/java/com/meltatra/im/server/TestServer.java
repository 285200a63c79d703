/*
 * Builds the fixture shared by these tests, once per JVM. It copies config files into a temporary
 * home, creates a keystore with keytool, starts an in-memory LDAP directory loaded from
 * config/users.ldif, and appends instance and port settings to a copy of config/iim.conf. It then
 * starts the server inside this JVM. start is synchronized and returns early once home is set, so
 * every test class may call it and only the first call does the work. freePort and tempDir also
 * serve other tests that start child servers.
 */
package com.meltatra.im.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts, once per test JVM, the directory with config/users.ldif and the server with
 * config/iim.conf, both on free loopback ports, as the README starts them.
 */
final class TestServer {

    /**
     * Not final: PasswordFileServerTest points it at its child server around each test and
     * restores it.
     */
    static int port;
    static Path home;

    private TestServer() {
    }

    static synchronized void start() throws Exception {
        // home is assigned only on the last line, so a start that throws leaves it null.
        if (home != null) return;
        Path config = Paths.get("config");
        Path dir = tempDir("im-server");
        Path conf = Files.createDirectories(dir.resolve("config"));
        Files.copy(config.resolve("sslpassword.conf"), conf.resolve("sslpassword.conf"));
        Files.copy(config.resolve("registration.ldif"), conf.resolve("registration.ldif"));
        // The -dname is given so keytool never prompts. A nonzero exit stops the setup with an
        // exception.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
                "-keystore", conf.resolve("keystore.jks").toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");

        InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=localhost");
        // Port 0 lets the directory pick a free port, read back with getListenPort for the config
        // below.
        dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        dc.addAdditionalBindCredentials("cn=Directory Manager", "secret");  // identity mode binds
        // A null schema turns off schema checking, so the LDIF entries import as written.
        dc.setSchema(null);
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dc);
        // true clears any existing entries before the import.
        ds.importFromLDIF(true, config.resolve("users.ldif").toFile());
        ds.startListening();

        port = freePort();
        try (FileWriter w = new FileWriter(conf.resolve("iim.conf").toFile())) {
            w.write(new String(Files.readAllBytes(config.resolve("iim.conf")), "UTF-8"));
            // The leading line break keeps the first appended key off the copied file's last line
            // when that line has no newline.
            w.write("\niim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var")
                    + "\niim_server.port=127.0.0.1:" + port + "\niim_mux.serverport=127.0.0.1:" + freePort()
                    + "\niim_ldap.host=127.0.0.1:" + ds.getListenPort() + "\n");
        }
        // Config, then log, then the server, all in this JVM, unlike the child servers of other
        // tests.
        ServerConfig.init(conf.resolve("iim.conf").toString());
        Log.init("iim_server");
        NMS.get().start();
        home = dir;
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for a free port. The socket closes before the number is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A new temporary directory, deleted with all in it when the JVM ends. */
    static Path tempDir(String prefix) throws IOException {
        Path dir = Files.createTempDirectory(prefix);
        // Deletion waits for JVM shutdown, so files stay readable to every test of the run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when it is deleted. Failures are ignored.
                s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (Exception e) {
                // left behind
            }
        }));
        return dir;
    }
}
