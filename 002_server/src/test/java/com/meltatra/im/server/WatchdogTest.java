package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The watchdog, started as the README says, starts a server through imadmin and restarts it when it is killed. */
class WatchdogTest {

    @Test
    void killedServerIsRestarted() throws Exception {
        Path dir = Files.createTempDirectory("im-watchdog");
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/passwords.txt"), new byte[0]);
        int port = TestServer.freePort();
        Path conf = dir.resolve("config/iim.conf");
        Files.write(conf, ("iim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var")
                + "\niim_server.domainname=localhost\niim.policy.modules=iim_text\niim_server.port=127.0.0.1:" + port
                + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort() + "\niim_mux.enable=false\niim_wd.period=2\n").getBytes("UTF-8"));
        Path pidFile = dir.resolve("var/log/xmppd.pid");
        // in the module directory, where imadmin is; imadmin starts the server with the CLASSPATH given
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "com.meltatra.im.server.Watchdog", "-c", conf.toString());
        pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process wd = pb.redirectErrorStream(true).redirectOutput(dir.resolve("watchdog.log").toFile()).start();
        try {
            long first = serverUp(pidFile, port, 0);
            ProcessHandle.of(first).get().destroyForcibly();
            serverUp(pidFile, port, first);
        } finally {
            wd.destroy();
            wd.waitFor();
            if (Files.exists(pidFile)) ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim())).ifPresent(ProcessHandle::destroy);
        }
    }

    /** Waits for a server with another pid than the given one to accept connections; returns its pid. */
    private static long serverUp(Path pidFile, int port, long old) throws Exception {
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            try {
                long pid = Long.parseLong(Files.readString(pidFile).trim());
                if (pid != old && ProcessHandle.of(pid).isPresent()) {
                    new Socket("127.0.0.1", port).close();
                    return pid;
                }
            } catch (Exception e) {
                // not (re)started yet
            }
        }
        return fail("no server started after pid " + old);
    }
}
