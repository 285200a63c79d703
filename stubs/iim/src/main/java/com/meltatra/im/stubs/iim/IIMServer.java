/*
 * Stand-in for the iIM server: the older instant-messaging server that the iIM protocol client
 * (com.meltatra.im.net, com.meltatra.im.client.api) talks to, which is not part of this project.
 * It speaks the same protocol (length-prefixed serialized CommandData frames over TCP, or SSL
 * with --ssl), keeps all its state in memory and takes its users from a small file.
 */
package com.meltatra.im.stubs.iim;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.CommandToNet;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMRealm;
import com.meltatra.im.net.iIMUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The users file has one line per user, {@code name=password,Display Name[,group...]}; a user in
 * group "admin" passes every access check. Usage:
 * {@code IIMServer USERS_FILE [--port N] [--server NAME] [--ssl]} (the port defaults to 9909, the
 * server name to localhost; with --ssl the key comes from the javax.net.ssl.keyStore properties).
 */
public class IIMServer implements iIMRealm {

    static final int READ = DestinationAccessControlList.READ;
    static final int WRITE = DestinationAccessControlList.WRITE;
    static final int MANAGE = DestinationAccessControlList.MANAGE;

    /** A user with its stored settings, presence and presence access list (null: everyone). */
    static class User {
        iIMUser user;
        String password;
        Properties settings = new Properties();
        int status = 2;
        String extra = "";
        BooleanAccessControlList acl;
    }

    /** A room or topic with its access list, the sessions started on it and, for a topic, its messages. */
    static class Dest {
        Destination dest;
        DestinationAccessControlList acl = new DestinationAccessControlList();
        Map<Session, String> started = new LinkedHashMap<>();
        List<Message> msgs = new ArrayList<>();
        Set<String> subscribers = new HashSet<>();
        boolean temporary;
        boolean archive;
    }

    final String server;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, iIMGroup> groups = new LinkedHashMap<>();
    final Map<String, Set<String>> members = new HashMap<>();
    final Map<String, Dest> dests = new LinkedHashMap<>();
    final Map<String, BooleanAccessControlList> acls = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();

    public IIMServer(String server, Reader usersFile) throws IOException {
        this.server = server;
        Properties p = new Properties();
        p.load(usersFile);
        for (String name : p.stringPropertyNames()) {
            String[] f = p.getProperty(name).split(",");
            User u = new User();
            u.password = f[0];
            u.user = new iIMUser(name, server, f.length > 1 ? f[1].trim() : name);
            u.user.setAllAttributes(new HashMap());
            users.put(u.user.getUID(), u);
            for (int i = 2; i < f.length; i++) {
                iIMGroup g = new iIMGroup(f[i].trim(), server, f[i].trim());
                groups.putIfAbsent(g.getUID(), g);
                members.computeIfAbsent(g.getUID(), k -> new HashSet<>()).add(u.user.getUID());
            }
        }
        BooleanAccessControlList admin = new BooleanAccessControlList();
        admin.add(new iIMGroup("admin", server, "admin"));
        acls.put("admin", admin);
        for (String a : new String[] {"topicsAddDel", "sendAlerts", "roomsAddDel", "saveUserSettings", "watch"}) {
            BooleanAccessControlList acl = new BooleanAccessControlList();
            acl.setDefault(true);
            acls.put(a, acl);
        }
    }

    public boolean isMemberOfGroup(iIMPrincipal p, iIMGroup g) {
        Set<String> m = members.get(g.getUID());
        return m != null && m.contains(p.getUID());
    }

    /** One client connection: reads its commands, answers each under the server lock. */
    class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        final CommandToNet writer = new CommandToNet();
        User u;
        boolean queueStarted;
        Set<String> watching = new HashSet<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(CommandData cd) {
            try {
                writer.sendCommand(out, cd);
            } catch (IOException e) {
                try { socket.close(); } catch (IOException x) { }
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                CommandToNet reader = new CommandToNet();
                send(Command.create(Command.HELLO, "iIM", "stand-in", "6.1"));
                while (true) {
                    CommandData cd = reader.readCommand(in);
                    if (cd == null || cd.command == Command.PING) {
                        continue;
                    }
                    synchronized (IIMServer.this) {
                        CommandData reply;
                        try {
                            reply = handle(this, cd);
                        } catch (RuntimeException e) {
                            reply = Command.createReply(cd.command, 1, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                        send(reply);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                synchronized (IIMServer.this) {
                    closed(this);
                }
                try { socket.close(); } catch (IOException x) { }
            }
        }
    }

    static CommandData ok(CommandData cd, Object arg1, Object arg2, Object arg3) {
        return Command.createReply(cd.command, 0, "OK", arg1, arg2, arg3);
    }

    static CommandData ok(CommandData cd, Object arg1) {
        return ok(cd, arg1, null, null);
    }

    static RuntimeException denied() {
        return new SecurityException("Access denied");
    }

    static String unscramble(String s, int key) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] ^= key;
        }
        return new String(c);
    }

    /** Looks a uid up, with or without the server's domain. */
    String uid(String id) {
        return id.indexOf('@') < 0 ? id + "@" + server : id;
    }

    User user(String id) {
        return users.get(uid(id));
    }

    /** The target of a settings request: the caller itself, or for an admin any user. */
    User target(Session s, iIMUser who) {
        User t = who == null ? s.u : user(who.getUID());
        if (t == null) {
            throw new IllegalArgumentException("No such user");
        }
        if (t != s.u && !admin(s.u)) {
            throw denied();
        }
        return t;
    }

    Dest dest(Destination d) {
        Dest t = dests.get(d.getUID());
        if (t == null) {
            throw new IllegalArgumentException("No such destination " + d.getUID());
        }
        return t;
    }

    boolean admin(User u) {
        return acls.get("admin").getAccess(u.user, this);
    }

    BooleanAccessControlList named(String action) {
        BooleanAccessControlList acl = acls.get(action);
        if (acl == null) {
            throw new IllegalArgumentException("Unknown access list " + action);
        }
        return acl;
    }

    boolean allowed(String action, User u) {
        return admin(u) || named(action).getAccess(u.user, this);
    }

    int access(Dest t, User u) {
        return admin(u) ? MANAGE : t.acl.getAccess(u.user, this);
    }

    /** Whether watcher may see the presence of watched. */
    boolean sees(User watcher, User watched) {
        return watched.acl == null || watched.acl.getAccess(watcher.user, this);
    }

    List<Session> online(User u) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions) {
            if (s.u == u && s.queueStarted) {
                r.add(s);
            }
        }
        return r;
    }

    void setStatus(User u, int status, String extra) {
        u.status = status;
        u.extra = extra;
        for (Session o : sessions) {
            if (o.u != null && o.watching.contains(u.user.getUID()) && sees(o.u, u)) {
                o.send(Command.create(Command.USERSTATUS, u.user.getUID(), status, extra, 1));
            }
        }
    }

    void offlineIfGone(User u) {
        if (u.status != 2 && online(u).isEmpty()) {
            setStatus(u, 2, u.extra);
        }
    }

    Dest newDest(Destination d, User creator) {
        if (dests.containsKey(d.getUID())) {
            throw new IllegalArgumentException(d.getUID() + " already exists");
        }
        Dest t = new Dest();
        t.dest = d;
        t.acl.add(creator.user, MANAGE);
        dests.put(d.getUID(), t);
        return t;
    }

    void leave(Session s, Dest t) {
        if (!t.started.containsKey(s)) {
            return;
        }
        t.started.remove(s);
        if (t.dest instanceof Room) {
            for (Session o : t.started.keySet()) {
                o.send(Command.create(Command.ROOMUSERSTATUS, t.dest, s.u.user.getUID(), "CLOSED"));
            }
        }
        if (t.temporary && t.started.isEmpty()) {
            dests.remove(t.dest.getUID());
        }
    }

    void closed(Session s) {
        sessions.remove(s);
        for (Dest t : new ArrayList<>(dests.values())) {
            leave(s, t);
        }
        if (s.u != null) {
            offlineIfGone(s.u);
        }
    }

    /** Delivers a message to a user's queue and tells the sender how it went. */
    void deliver(Session s, Message m, Destination q) {
        User r = users.get(q.getUID());
        int status;
        if (r == null) {
            status = -2;
        } else if (online(r).isEmpty()) {
            status = -1;
        } else {
            for (Session o : online(r)) {
                o.send(Command.create(Command.MSGADDED, new iIMQueue(r.user), m));
            }
            status = (r.status == 3 || r.status == 4) ? 2 : 0;
        }
        s.send(Command.create(Command.MSGSTATUS, new iIMQueue(s.u.user), status, m.getMsgid(), "", q));
    }

    static boolean matches(String pattern, String s) {
        String[] parts = pattern.split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE).matcher(s).matches();
    }

    /** Rooms or topics whose name (or name@location) matches and that the caller may read. */
    Object[] list(Session s, Object[] a, boolean rooms) {
        String pattern = a.length > 1 && a[1] != null ? (String) a[1] : "*";
        int need = a.length > 2 ? (Integer) a[2] : READ;
        List<Destination> r = new ArrayList<>();
        for (Dest t : dests.values()) {
            String name = pattern.indexOf('@') < 0 ? t.dest.getName() : t.dest.getFQName();
            if ((t.dest instanceof Room) == rooms && matches(pattern, name) && access(t, s.u) >= need) {
                r.add(t.dest);
            }
        }
        return rooms ? r.toArray(new Room[0]) : r.toArray(new Topic[0]);
    }

    CommandData auth(Session s, CommandData cd) {
        Object[] a = cd.args;
        User u = user(unscramble((String) a[0], 0xba));
        if (u == null || !u.password.equals(unscramble((String) a[1], 0xbe))) {
            return Command.createReply(cd.command, 1, "Authentication Failed");
        }
        s.u = u;
        Config c = new Config();
        c.server = server;
        c.me = u.user;
        c.queues = new iIMQueue[] {new iIMQueue(u.user)};
        c.userSettings = u.settings;
        return ok(cd, c);
    }

    CommandData handle(Session s, CommandData cd) {
        Object[] a = cd.args;
        if (cd.command == Command.HELLO) {
            return ok(cd, null);
        }
        if (cd.command == Command.AUTH) {
            return auth(s, cd);
        }
        if (s.u == null) {
            throw new IllegalStateException("Not authenticated");
        }
        String me = s.u.user.getUID();
        switch (cd.command) {
        case Command.START: {
            if (a[0] instanceof iIMQueue) {
                if (!((Destination) a[0]).getUID().equals(me)) {
                    throw denied();
                }
                s.queueStarted = true;
                if (s.u.status == 2) {
                    setStatus(s.u, 1, s.u.extra);
                }
                return ok(cd, MANAGE);
            }
            Dest t = dest((Destination) a[0]);
            int access = access(t, s.u);
            if (access < READ) {
                throw denied();
            }
            if (t.dest instanceof Room) {
                for (Map.Entry<Session, String> o : t.started.entrySet()) {
                    s.send(Command.create(Command.ROOMUSERSTATUS, t.dest, o.getKey().u.user.getUID(), "OPEN", o.getValue()));
                    o.getKey().send(Command.create(Command.ROOMUSERSTATUS, t.dest, me, "OPEN", a[1]));
                }
            } else {
                for (Message m : t.msgs) {
                    s.send(Command.create(Command.MSGADDED, t.dest, m));
                }
            }
            t.started.put(s, (String) a[1]);
            return ok(cd, access);
        }
        case Command.STOP:
            if (a[0] instanceof iIMQueue) {
                s.queueStarted = false;
                offlineIfGone(s.u);
            } else if (dests.containsKey(((Destination) a[0]).getUID())) {
                leave(s, dest((Destination) a[0]));
            }
            return ok(cd, null);
        case Command.ADDMSG: {
            Message m = (Message) a[0];
            if (m instanceof QueueMsg && ((QueueMsg) m).isAlert() && !allowed("sendAlerts", s.u)) {
                throw denied();
            }
            for (Destination d : m.getTo()) {
                if (d instanceof iIMQueue) {
                    deliver(s, m, d);
                    continue;
                }
                Dest t = dest(d);
                if (access(t, s.u) < WRITE) {
                    throw denied();
                }
                if (t.dest instanceof Topic) {
                    t.msgs.add(m);
                }
                for (Session o : t.started.keySet()) {
                    // a room message was already shown to its sender by the sender's client
                    if (o != s || !(m instanceof RoomMsg)) {
                        o.send(Command.create(Command.MSGADDED, t.dest, m));
                    }
                }
            }
            return ok(cd, null);
        }
        case Command.DELMSG: {
            Dest t = dest((Destination) a[0]);
            if (access(t, s.u) < WRITE) {
                throw denied();
            }
            t.msgs.removeIf(m -> m.getMsgid().equals(a[1]));
            for (Session o : t.started.keySet()) {
                o.send(Command.create(Command.MSGDELED, t.dest, a[1]));
            }
            return ok(cd, null);
        }
        case Command.SAVESETTINGS: {
            User t = target(s, (iIMUser) a[0]);
            if (!allowed("saveUserSettings", s.u)) {
                throw denied();
            }
            // true merges the given keys, false replaces the whole set
            if (!(Boolean) a[2]) {
                t.settings.clear();
            }
            t.settings.putAll((Properties) a[1]);
            return ok(cd, null);
        }
        case Command.ADDTOPIC:
        case Command.ADDROOM:
            if (!allowed(cd.command == Command.ADDROOM ? "roomsAddDel" : "topicsAddDel", s.u)) {
                throw denied();
            }
            newDest((Destination) a[0], s.u).temporary = a.length > 1 && (Boolean) a[1];
            return ok(cd, null);
        case Command.REMOVETOPIC:
        case Command.REMOVEROOM: {
            Dest t = dest((Destination) a[0]);
            if (access(t, s.u) < MANAGE) {
                throw denied();
            }
            dests.remove(t.dest.getUID());
            return ok(cd, null);
        }
        case Command.GETUSERS: {
            if (!(Boolean) a[0]) {
                Set<String> m = members.getOrDefault(uid((String) a[1]), new HashSet<>());
                List<iIMUser> r = new ArrayList<>();
                for (String id : m) {
                    r.add(users.get(id).user);
                }
                return ok(cd, r.toArray(new iIMUser[0]));
            }
            String[] ids = (String[]) a[1];
            iIMUser[] r = new iIMUser[ids.length];
            for (int i = 0; i < ids.length; i++) {
                User u = user(ids[i]);
                r[i] = u == null ? null : u.user;
            }
            return ok(cd, r);
        }
        case Command.GETGROUPS:
            return ok(cd, groups.values().toArray(new iIMGroup[0]));
        case Command.WATCH: {
            if (!allowed("watch", s.u)) {
                throw denied();
            }
            iIMQueue[] q = (iIMQueue[]) a[0];
            Integer[] status = new Integer[q.length];
            String[] extra = new String[q.length];
            Integer[] access = new Integer[q.length];
            for (int i = 0; i < q.length; i++) {
                User u = users.get(q[i].getUID());
                boolean sees = u != null && sees(s.u, u);
                status[i] = u == null ? -1 : sees ? u.status : 2;
                extra[i] = sees && (Boolean) a[1] ? u.extra : "";
                access[i] = sees ? 1 : 0;
                s.watching.add(q[i].getUID());
            }
            return ok(cd, status, extra, access);
        }
        case Command.MARKREAD: {
            User from = users.get(((Destination) a[1]).getUID());
            if (from != null) {
                for (Session o : sessions) {
                    if (o.u == from) {
                        o.send(Command.create(Command.MSGSTATUS, a[1], 1, a[0], "", new iIMQueue(s.u.user)));
                    }
                }
            }
            return ok(cd, null);
        }
        case Command.GETACL: {
            if ("user".equals(a[0])) {
                return ok(cd, target(s, (iIMUser) a[2]).acl);
            }
            if ("destination".equals(a[0])) {
                return ok(cd, dest((Destination) a[2]).acl);
            }
            return ok(cd, named((String) a[0]));
        }
        case Command.SETACL:
            if ("user".equals(a[0])) {
                target(s, (iIMUser) a[2]).acl = (BooleanAccessControlList) a[3];
            } else if ("destination".equals(a[0])) {
                Dest t = dest((Destination) a[2]);
                if (access(t, s.u) < MANAGE) {
                    throw denied();
                }
                t.acl = (DestinationAccessControlList) a[3];
            } else {
                named((String) a[0]);
                if (!admin(s.u)) {
                    throw denied();
                }
                acls.put((String) a[0], (BooleanAccessControlList) a[3]);
            }
            return ok(cd, null);
        case Command.CHECKACL: {
            Object[] to = (Object[]) a[2];
            if (to == null) {
                return ok(cd, new boolean[] {allowed((String) a[0], s.u)});
            }
            boolean[] r = new boolean[to.length];
            for (int i = 0; i < to.length; i++) {
                if ("destination".equals(a[0])) {
                    r[i] = access(dest((Destination) to[i]), s.u) >= (Integer) a[3];
                } else {
                    User u = user(((iIMUser) to[i]).getUID());
                    r[i] = u != null && sees(s.u, u);
                }
            }
            return ok(cd, r);
        }
        case Command.GETROOMS:
            return ok(cd, list(s, a, true));
        case Command.GETTOPICS:
            return ok(cd, list(s, a, false));
        case Command.GETQUEUES: {
            List<iIMQueue> r = new ArrayList<>();
            for (User u : users.values()) {
                r.add(new iIMQueue(u.user));
            }
            return ok(cd, r.toArray(new iIMQueue[0]));
        }
        case Command.GETSETTINGS:
            return ok(cd, target(s, (iIMUser) a[0]).settings);
        case Command.ISMEMBEROF:
            return ok(cd, isMemberOfGroup((iIMPrincipal) a[0], (iIMGroup) a[1]));
        case Command.SETUSERSTATUS:
            setStatus(s.u, (Integer) a[0], (String) a[1]);
            return ok(cd, null);
        case Command.GETGROUPFROMID:
        case Command.GETANYFROMID: {
            String[] ids = (String[]) a[1];
            iIMPrincipal[] r = cd.command == Command.GETGROUPFROMID ? new iIMGroup[ids.length] : new iIMPrincipal[ids.length];
            for (int i = 0; i < ids.length; i++) {
                User u = cd.command == Command.GETANYFROMID ? user(ids[i]) : null;
                r[i] = u != null ? u.user : groups.get(uid(ids[i]));
            }
            return ok(cd, r);
        }
        case Command.USERSEARCH: {
            List<iIMPrincipal> r = new ArrayList<>();
            for (User u : users.values()) {
                iIMUser x = u.user;
                if ((Boolean) a[2] ? matches((String) a[1], x.getName()) || matches((String) a[1], x.getUID())
                        : matches((String) a[1], x.getDisplayName())) {
                    r.add(x);
                }
            }
            return ok(cd, new UserSearchReply(UserSearchReply.OK, r.toArray(new iIMPrincipal[0])));
        }
        case Command.SAVEDESTPROPS: {
            Dest t = dest((Destination) a[0]);
            if (access(t, s.u) < MANAGE) {
                throw denied();
            }
            t.dest.getProperties().clear();
            t.dest.getProperties().putAll(((Destination) a[0]).getProperties());
            return ok(cd, null);
        }
        case Command.ARCHIVE:
            dest((Destination) a[0]).archive = (Boolean) a[1];
            return ok(cd, null);
        case Command.SUBSCRIBE:
            dest((Destination) a[0]).subscribers.add(((iIMPrincipal) a[1]).getUID());
            return ok(cd, null);
        case Command.UNSUBSCRIBE:
            dest((Destination) a[0]).subscribers.remove(((iIMPrincipal) a[1]).getUID());
            return ok(cd, null);
        default:
            throw new IllegalArgumentException("Unknown command " + cd.command);
        }
    }

    /** Accepts clients until the socket closes; tells every client BYE when the process ends. */
    public void serve(ServerSocket ss) throws IOException {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (this) {
                for (Session s : sessions) {
                    s.send(Command.create(Command.BYE));
                }
            }
        }));
        while (true) {
            Session s = new Session(ss.accept());
            synchronized (this) {
                sessions.add(s);
            }
            new Thread(s, "iim-session").start();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9909;
        String name = "localhost";
        boolean ssl = false;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--server")) {
                name = args[++i];
            } else if (args[i].equals("--ssl")) {
                ssl = true;
            } else {
                file = args[i];
            }
        }
        if (file == null) {
            System.err.println("usage: IIMServer USERS_FILE [--port N] [--server NAME] [--ssl]");
            System.exit(2);
        }
        IIMServer srv;
        try (Reader r = new FileReader(file)) {
            srv = new IIMServer(name, r);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket ss = ssl ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, lo)
                : new ServerSocket(port, 50, lo);
        System.out.println("iIM stand-in for " + name + " listening on " + lo.getHostAddress() + ":" + ss.getLocalPort());
        srv.serve(ss);
    }
}
