package com.meltatra.im.server;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A server in a child JVM (the server keeps static state, one per JVM), started by its own main
 * with config/iim.conf and the given settings, on the directory and key store of TestServer.
 */
final class ChildServer implements AutoCloseable {

    final Path home;
    private final Process process;

    /** Starts the server on the client port and waits until that port accepts connections. */
    ChildServer(int port, String... settings) throws Exception {
        TestServer.start();
        home = Files.createTempDirectory("im-child");
        Path conf = Files.createDirectories(home.resolve("config"));
        Path from = TestServer.home.resolve("config");
        Files.copy(from.resolve("sslpassword.conf"), conf.resolve("sslpassword.conf"));
        Files.copy(from.resolve("keystore.jks"), conf.resolve("keystore.jks"));
        try (FileWriter w = new FileWriter(conf.resolve("iim.conf").toFile())) {
            w.write(new String(Files.readAllBytes(Paths.get("config", "iim.conf")), "UTF-8"));
            w.write("\niim.instancedir=" + home + "\niim.instancevardir=" + home.resolve("var")
                    + "\niim_server.port=127.0.0.1:" + port + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort()
                    + "\niim_ldap.host=" + ServerConfig.getServerConfig().getSetting("iim_ldap.host") + "\n");
            for (String s : settings) w.write(s + "\n");
        }
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NMS.class.getName(), "-c", conf.resolve("iim.conf").toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("server did not start, see " + home.resolve("server.log"));
            }
        }
    }

    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
