/*
 * A console chat client. main reads flags and either registers, waiting up to a minute, or logs
 * in, prompting for a missing user or password. run then reads commands line by line until quit or
 * end of input. The same object is the session listener for messages, invitations, presence and
 * receipts. Received messages are kept by id for reply and read, the last invitation is kept for
 * accept, and joined conferences are kept by name without domain. A failed command prints its
 * error and the loop goes on. The factory is closed on every exit from main.
 */
package com.meltatra.im.client.api.test;

import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.client.api.iIMSessionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceTuple;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Command-line iIM client: logs in, then reads commands from standard input (type "help").
 * <pre>
 * iimtalk [-s host[:port]] [-u user] [-p password]   log in and talk
 * iimtalk -register [-s host[:port]]                 register an account
 * </pre>
 */
public class iimtalk implements NotificationSessionListener, ConferenceSessionListener,
        PresenceInfoListener, MessageStatusListener {

    static final String HELP =
        "send USER TEXT      send a message (receipts and replies are shown)\n"
        + "reply MSGID TEXT    reply to a received message (to a poll: the answer)\n"
        + "read MSGID          tell the sender a received message was read\n"
        + "status OPEN|AWAY|IDLE|CLOSED [NOTE]   publish your presence\n"
        + "watch USER          show USER's presence and its changes\n"
        + "search PATTERN      find users\n"
        + "rooms               list the public conferences\n"
        + "create ROOM | join ROOM | chat   create, join, or open a private conference\n"
        + "say ROOM TEXT       post to a conference\n"
        + "invite ROOM USER    invite USER to a conference\n"
        + "accept              join the conference of the last invitation\n"
        + "leave ROOM          leave a conference\n"
        + "quit";

    /**
     * One reader serves both the prompts and the command loop; a second buffered reader on
     * System.in could swallow lines meant for the other.
     */
    BufferedReader _in = new BufferedReader(new InputStreamReader(System.in));
    iIMSession _session;
    String _uid;
    /**
     * Maps a conference name without its domain to its iIMCLIConference.
     */
    Hashtable _conferences = new Hashtable();
    /**
     * Maps a message id to its Message; onMessage fills it, and reply and read look messages up in
     * it.
     */
    Hashtable _received = new Hashtable();
    Conference _invitedTo;

    public static void main(String[] args) throws Exception {
        String host = "localhost", user = null, password = null;
        boolean register = false;
        // Each flag takes the argument after it, and arguments that are not flags are ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-s")) {
                host = args[++i];
            } else if (args[i].equals("-u")) {
                user = args[++i];
            } else if (args[i].equals("-p")) {
                password = args[++i];
            } else if (args[i].equals("-register")) {
                register = true;
            }
        }
        iimtalk t = new iimtalk();
        iIMSessionFactory factory = new iIMSessionFactory();
        try {
            if (register) {
                // wait needs t's monitor. It returns on a notify on t, such as the notifyAll in
                // onError, or after 60000 ms.
                synchronized (t) {
                    factory.register(host, new TestRegistrationListener(t));
                    t.wait(60000);
                }
                return;
            }
            if (user == null) {
                // The user is asked only for what the flags did not give.
                user = t.prompt("user: ", false, null);
            }
            if (password == null) {
                password = t.prompt("password: ", true, null);
            }
            // The uid is kept as typed and later used as the entity of published presence.
            t._uid = user;
            // The cast gives access to iIMSession methods that CollaborationSession lacks.
            t._session = (iIMSession) factory.getSession(host, user, password, t);
            System.out.println("Logged in as " + t._session.getPrincipal().getUID() + "; type help for the commands");
            t.run();
            // Logout runs only when run returns; an IOException from run skips it and leaves main.
            t._session.logout();
        } catch (CollaborationException e) {
            System.out.println(e); // a failed login leaves its connection thread running
            System.exit(1);
        } finally {
            factory.close();
        }
    }

    /**
     * Asks for a value on the console; an empty answer gives defaultValue.
     */
    public String prompt(String label, boolean hidden, String defaultValue) {
        String s;
        Console c = System.console();
        // When System.console() is null, for example with redirected input, the password is read
        // through _in and is echoed.
        if (hidden && c != null) {
            char[] pw = c.readPassword("%s", label);
            s = pw == null ? null : new String(pw);
        } else {
            // A default shows in brackets, for example "host: [localhost] ".
            System.out.print(label + (defaultValue != null ? "[" + defaultValue + "] " : ""));
            System.out.flush();
            try {
                s = _in.readLine();
            } catch (IOException e) {
                s = null;
            }
        }
        // An empty answer, or end of input, gives defaultValue, which may itself be null.
        return (s == null || s.length() == 0) ? defaultValue : s;
    }

    void run() throws IOException {
        String line;
        while ((line = _in.readLine()) != null) {
            // The limit of 3 keeps the text whole: "send bob hi there" gives ["send", "bob", "hi
            // there"]. A blank line gives [""], which prints the help. Too few words throw
            // ArrayIndexOutOfBoundsException, caught below.
            String[] w = line.trim().split("\\s+", 3);
            try {
                // quit is checked here, not in command, so run returns and main logs out.
                if (w[0].equals("quit")) {
                    return;
                }
                command(w);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    void command(String[] w) throws Exception {
        String cmd = w[0];
        if (cmd.equals("send")) {
            Message m = _session.createMessage(w[1]);
            m.setContent(w[2]);
            // This object is passed as the status listener, so receipts and replies for the
            // message reach onReceipt and onReply.
            _session.sendMessage(m, this);
        } else if (cmd.equals("reply")) {
            // The reply starts with no recipient; sendReply addresses it to the original sender
            // and marks it as a reply to that message.
            Message r = _session.createMessage();
            r.setContent(w[2]);
            received(w[1]).sendReply(r);
        } else if (cmd.equals("read")) {
            received(w[1]).sendStatus(17);
        } else if (cmd.equals("status")) {
            // Publishes one tuple for the user's own uid. The status is upper-cased, so "away"
            // becomes "AWAY", and the note is empty when none was given.
            Presence p = new Presence(_uid);
            PresenceTuple t = new PresenceTuple(_uid);
            t.setStatus(w[1].toUpperCase());
            t.addNote(w.length > 2 ? w[2] : "");
            p.addTuple(t);
            _session.publish(p.toString());
        } else if (cmd.equals("watch")) {
            _session.subscribe(w[1], this);
        } else if (cmd.equals("search")) {
            CollaborationPrincipal[] p = _session.searchPrincipals(1, w[1]);
            // A null result is handled as no matches.
            for (int i = 0; p != null && i < p.length; i++) {
                System.out.println("  " + p[i].getUID() + " " + p[i].getDisplayName());
            }
        } else if (cmd.equals("rooms")) {
            for (Iterator i = _session.listPublicConferences("*").iterator(); i.hasNext();) {
                System.out.println("  " + ((Conference) i.next()).getDestination());
            }
        } else if (cmd.equals("create") || cmd.equals("join")) {
            // create and join share one constructor; the two flags say which command was typed.
            add(new iIMCLIConference(_uid, _session, w[1], cmd.equals("create"), cmd.equals("join")));
        } else if (cmd.equals("chat")) {
            add(new iIMCLIConference(_uid, _session));
        } else if (cmd.equals("accept") && _invitedTo != null) {
            add(new iIMCLIConference(_uid, _session, _invitedTo));
        } else if (cmd.equals("say")) {
            Conference c = conference(w[1]);
            Message m = c.createMessage();
            m.setContent(w[2]);
            c.addMessage(m);
        } else if (cmd.equals("invite")) {
            Conference c = conference(w[1]);
            InviteMessage m = c.createInviteMessage();
            m.addRecipient(w[2]);
            m.setContent("Please join " + c.getDestination());
            c.invite(2, m, null);
        } else if (cmd.equals("leave")) {
            conference(w[1]).leave();
            // The same domain-free key as in add is used, so "leave room@host" removes "room".
            _conferences.remove(w[1].split("@")[0]);
        } else {
            System.out.println(HELP);
        }
    }

    /** Conferences are kept under their name without the domain. */
    void add(iIMCLIConference c) {
        // The key is the destination up to its first '@', so "room@server" is stored as "room". A
        // later conference with the same name replaces the earlier one.
        _conferences.put(c.getConference().getDestination().split("@")[0], c);
        System.out.println("In conference " + c.getConference().getDestination());
    }

    Conference conference(String name) throws NoSuchConferenceException {
        // Stripping the domain lets both "room" and "room@server" find the conference.
        iIMCLIConference c = (iIMCLIConference) _conferences.get(name.split("@")[0]);
        if (c == null) {
            throw new NoSuchConferenceException("Not in conference " + name);
        }
        return c.getConference();
    }

    Message received(String msgId) throws CollaborationException {
        Message m = (Message) _received.get(msgId);
        if (m == null) {
            throw new CollaborationException("No received message " + msgId);
        }
        return m;
    }

    /**
     * Prints a message: sender, id and subject, then its text and the names of its attachments.
     */
    public static void printMessage(Message message) {
        try {
            System.out.println("  from " + message.getOriginator() + " [" + message.getMessageId() + "] "
                + message.getHeader("subject"));
            MessagePart[] parts = message.getParts();
            for (int i = 0; i < parts.length; i++) {
                // Part 0 is printed as the text, and every later part is listed as an attachment
                // with its name and size.
                if (i == 0) {
                    System.out.println("  " + parts[i].getContent());
                } else {
                    System.out.println("  attachment " + parts[i].getContentName() + " (" + parts[i].getSize() + " bytes)");
                }
            }
        } catch (CollaborationException e) {
            System.out.println("  unreadable message: " + e);
        }
    }

    public void onMessage(Message message) {
        System.out.println("\nMessage received (" + message.getContentType() + "):");
        // The message is stored before it is printed, so its id shown on screen already works with
        // reply and read.
        _received.put(message.getMessageId(), message);
        printMessage(message);
    }

    public void onInvite(Conference conference, InviteMessage message) {
        System.out.println("\nInvitation to " + conference.getDestination() + " (type accept to join):");
        // Only the latest invitation is kept; a newer one replaces it.
        _invitedTo = conference;
        printMessage(message);
    }

    public void onPresenceInfo(String presenceInfo) {
        try {
            // Only the first tuple is shown, and any parse failure falls back to printing the raw
            // text.
            PresenceTuple t = (PresenceTuple) new PresenceHelper(presenceInfo).getTuples().iterator().next();
            System.out.println("\nPresence: " + t.getStatus() + " " + t.getNote());
        } catch (Exception e) {
            System.out.println("\nPresence: " + presenceInfo);
        }
    }

    public boolean onReceipt(String recipient, int status) {
        System.out.println("\nReceipt from " + recipient + ": status " + status);
        return true;
    }

    public void onReply(Message message) {
        System.out.println("\nReply received:");
        printMessage(message);
    }

    public void onError(CollaborationException e) {
        System.out.println("\nSession error: " + e.getMessage());
        // notifyAll needs the monitor, and it wakes the registration wait in main.
        synchronized (this) {
            notifyAll();
        }
    }
}
