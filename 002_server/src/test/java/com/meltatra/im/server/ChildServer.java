package com.meltatra.im.server;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A server in a child JVM (the server keeps static state, one per JVM), started by its own main
 * with config/iim.conf and the given settings, on the directory and key store of TestServer.
 */
final class ChildServer implements AutoCloseable {

    private final Process process;
    final Path home;

    /** Starts the server on the client port and waits until that port accepts connections. */
    ChildServer(int port, String... settings) throws Exception {
        // TestServer must be running first: its home supplies the key store, and its config
        // supplies the LDAP host.
        TestServer.start();
        home = TestServer.tempDir("im-child");
        Path conf = Files.createDirectories(home.resolve("config"));
        Path from = TestServer.home.resolve("config");
        Files.copy(from.resolve("sslpassword.conf"), conf.resolve("sslpassword.conf"));
        Files.copy(from.resolve("keystore.jks"), conf.resolve("keystore.jks"));
        try (FileWriter w = new FileWriter(conf.resolve("iim.conf").toFile())) {
            // The project's config/iim.conf is the base; this instance's directories, ports and
            // the given settings are appended after it.
            w.write(new String(Files.readAllBytes(Paths.get("config", "iim.conf")), "UTF-8"));
            // The mux port gets its own free port, so several child servers can run side by side.
            w.write("\niim.instancedir=" + home + "\niim.instancevardir=" + home.resolve("var")
                    + "\niim_server.port=127.0.0.1:" + port + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort()
                    + "\niim_ldap.host=" + ServerConfig.getServerConfig().getSetting("iim_ldap.host") + "\n");
            for (String s : settings) w.write(s + "\n");
        }
        process = java(home.resolve("server.log"), port, NMS.class.getName(), "-c", conf.resolve("iim.conf").toString());
    }

    /**
     * Starts a program in a child JVM on this JVM's class path, its output to log, and waits
     * until it accepts connections on the loopback port.
     */
    static Process java(Path log, int port, String... mainAndArgs) throws Exception {
        // The child JVM runs on this JVM's java binary and class path, so it sees the same classes
        // as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(mainAndArgs));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls every 200 ms for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            // A connection that opens is the readiness signal; the socket is closed again at once.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception e) {
                // Gives up early if the child has exited, and destroys it so no process is left
                // behind.
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    p.destroy();
                    throw new IllegalStateException(mainAndArgs[0] + " did not start, see " + log);
                }
            }
        }
    }

    public void close() throws Exception {
        process.destroy();
        // Waits for the exit so the ports are free when close returns.
        process.waitFor();
    }
}
