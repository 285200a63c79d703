package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The watchdog, started as the README says, starts the server and the multiplexor through imadmin and
 * restarts them when the server is killed (the multiplexor ends with its link to the server).
 */
class WatchdogTest {

    @Test
    void killedServerIsRestarted() throws Exception {
        // The test uses its own directory and ports, apart from the shared test server.
        Path dir = TestServer.tempDir("im-watchdog");
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/passwords.txt"), new byte[0]);
        int port = TestServer.freePort(), mux = TestServer.freePort();
        Path conf = dir.resolve("config/iim.conf");
        // The multiplexor listens on mux, and the test watches that port as well as the server's.
        Files.write(conf, ("iim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var")
                + "\niim_server.domainname=localhost\niim.policy.modules=iim_text\niim_server.port=127.0.0.1:" + port
                + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort() + "\niim_mux.listenport=127.0.0.1:" + mux + "\niim_wd.period=3\n").getBytes("UTF-8"));
        Path pidFile = dir.resolve("var/log/xmppd.pid"), muxPid = dir.resolve("var/log/mux.pid");
        // in the module directory, where imadmin is; imadmin starts the server with the CLASSPATH given
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "com.meltatra.im.server.Watchdog", "-c", conf.toString());
        pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        // The watchdog's output goes to watchdog.log in the temporary directory.
        Process wd = pb.redirectErrorStream(true).redirectOutput(dir.resolve("watchdog.log").toFile()).start();
        try {
            // An old pid of 0 accepts any started process.
            long first = up(pidFile, port, 0), firstMux = up(muxPid, mux, 0);
            // Only the server is killed; the multiplexor is expected to end with its link.
            ProcessHandle.of(first).get().destroyForcibly();
            // Both must come back under new pids.
            up(pidFile, port, first);
            up(muxPid, mux, firstMux);
            assertTrue(wd.isAlive(), "the watchdog failed over");
        } finally {
            // The watchdog is stopped first so it does not restart what the loop below ends.
            wd.destroy();
            wd.waitFor();
            for (Path f : new Path[] {muxPid, pidFile}) {
                if (Files.exists(f)) ProcessHandle.of(Long.parseLong(Files.readString(f).trim())).ifPresent(ProcessHandle::destroy);
            }
        }
    }

    /** Waits for a program with another pid than the given one to accept connections; returns its pid. */
    private static long up(Path pidFile, int port, long old) throws Exception {
        // 300 tries, 100 ms apart (about 30 s); the sleep runs after each failed try.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            try {
                long pid = Long.parseLong(Files.readString(pidFile).trim());
                // A pid file still naming the killed process, or a dead pid, is passed over, and
                // only a live new pid that takes a connection counts.
                if (pid != old && ProcessHandle.of(pid).isPresent()) {
                    new Socket("127.0.0.1", port).close();
                    return pid;
                }
            } catch (Exception e) {
                // not (re)started yet
            }
        }
        // fail() throws; the return only satisfies the return type.
        return fail("nothing started after pid " + old + " in " + pidFile);
    }
}
