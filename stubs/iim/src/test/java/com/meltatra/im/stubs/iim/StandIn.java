package com.meltatra.im.stubs.iim;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.client.api.iIMSessionFactory;
import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;

/**
 * Starts the stand-in as its README command does, on a free loopback port, with users alice,
 * bob (group staff) and carol (group admin), each with the password NAME-pw; logs users in
 * through CollaborationSessionFactory or connects them with the protocol library.
 */
final class StandIn {

    static File dir;

    private StandIn() {
    }

    /** Starts a stand-in with the given extra options and returns its host:port. */
    static String start(String... options) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("iim").toFile();
            try (FileWriter w = new FileWriter(new File(dir, "users.txt"))) {
                w.write("alice=alice-pw,Alice Smith,staff\nbob=bob-pw,Bob Jones,staff\ncarol=carol-pw,Carol King,admin\n");
            }
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] args = new String[options.length + 3];
        args[0] = new File(dir, "users.txt").getPath();
        args[1] = "--port";
        args[2] = Integer.toString(port);
        System.arraycopy(options, 0, args, 3, options.length);
        Thread t = new Thread(() -> {
            try {
                IIMServer.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return "localhost:" + port;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Logs a user in through the named provider. */
    static iIMSession login(String provider, String host, String user, String password,
            CollaborationSessionListener l) throws Exception {
        System.setProperty("com.sun.im.service.CollaborationSessionFactory", provider);
        return (iIMSession) new CollaborationSessionFactory().getSession(host, user, password, l);
    }

    /** Connects a user (password NAME-pw) with the protocol library, as an administration or feed program does. */
    static ConnectionFactory connect(String host, String user) throws Exception {
        Properties p = new Properties();
        p.setProperty("net.nms", host);
        p.setProperty("net.user", user);
        p.setProperty("net.password", user + "-pw");
        p.setProperty("net.login", "2");
        ConnectionFactory cf = new ConnectionFactory(p);
        cf.connect();
        cf.login();
        return cf;
    }

    /** Logs a user in with the primary iIM provider and the password NAME-pw. */
    static iIMSession login(String host, String user, CollaborationSessionListener l) throws Exception {
        return login(iIMSessionFactory.class.getName(), host, user, user + "-pw", l);
    }
}
