/*
 * Each call works out either a reply element or an error condition with its type and text, then
 * sends exactly one of them at the end: an error when a condition is set, otherwise a result
 * carrying reply, which is null after a successful set. Whether the session's user is a LocalUser
 * decides between the logged-in branches (password change, removal) and creating a new account.
 * When the registration monitor service exists, each request that gets past validation starts one
 * transaction, which is handed to the final send.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.netbeans.lib.collab.xmpp.JIDUtil;

/**
 * In-band registration (jabber:iq:register) against the realm: before login a get returns the
 * form and a set creates the account; a logged-in user changes the password or removes the
 * account. Everything is refused with not-allowed unless iim.register.enable is true.
 */
public class RegisterHandler extends AbstractHandler {

    public static final String NAMESPACE = "jabber:iq:register";
    static final NSI QUERY_NSI = new NSI("query", NAMESPACE);
    static final String REGISTER_ENABLE = "iim.register.enable";

    /**
     * Stays null without a monitor interface, and requests then run without a transaction.
     */
    static MonitorService registerService = null;
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) {
            registerService = monitor.getService(MonitorElementName.REGISTRATION_SERVICE);
        }
    }

    public void process(final StreamEndPoint session, Packet packet) {
        BaseUser user = session.getUser();
        // an account is created before login, when there is no user to validate yet
        if (user != null && !session.validate(packet))
            return;

        MonitorTransaction transaction = null;
        if (registerService != null) {
            transaction = registerService.createTransaction();
            transaction.start();
        }

        StreamElement query = packet.getFirstElement(QUERY_NSI);
        StreamElement reply = null;
        // CANCEL by default; the branches where the client can correct its request switch to
        // MODIFY, and removal without login uses AUTH.
        PacketError.Type errorType = PacketError.CANCEL;
        String condition = null;
        String text = null;

        // Checked before the request type, so even a get for the form is refused when registration
        // is disabled.
        if (!ServerConfig.getServerConfig().getBooleanValue(REGISTER_ENABLE, false)) {
            condition = "not-allowed";
            text = "Registration is disabled";
        } else if (InfoQuery.GET.equals(packet.getType())) {
            reply = session.getDataFactory().createElementNode(QUERY_NSI);
            // A logged-in user gets the registered flag and his name; anyone else gets the empty
            // fields to fill in.
            if (user instanceof LocalUser) {
                reply.addElement("registered");
                reply.addElement("username").addText(JIDUtil.decodedNode(user.getJID()));
            } else {
                reply.addElement("instructions").addText("Choose a user name and password to register with this server.");
                reply.addElement("username");
                reply.addElement("password");
                reply.addElement("email");
            }
        } else if (!InfoQuery.SET.equals(packet.getType())) {
            errorType = PacketError.MODIFY;
            condition = "bad-request";
            text = "IQ request types are set or get";
        } else {
            // Both are null when missing or blank, see field.
            String username = field(query, "username");
            String password = field(query, "password");
            try {
                // A remove child takes precedence over any username or password in the same query.
                if (query.getFirstElement("remove") != null) {
                    if (!(user instanceof LocalUser)) {
                        errorType = PacketError.AUTH;
                        condition = "not-authorized";
                        text = "Log in to remove an account";
                    } else {
                        RealmManager.removeUser(user.getUID(), user.getDomainName());
                        Log.info("[Register] removed user " + user.getUID());
                        // the stream ends once the result has gone out
                        ThreadPoolManager.schedule(new TimerTask() {
                            public void run() {
                                session.close();
                            }
                        }, 1000);
                    }
                } else if (user instanceof LocalUser) {
                    // For a logged-in user a set without remove is a password change; any username
                    // sent is ignored.
                    if (password == null) {
                        errorType = PacketError.MODIFY;
                        condition = "not-acceptable";
                        text = "Missing password";
                    } else if (!RealmManager.changeUserPassword(user.getUID(), password)) {
                        // The realm declined the change without throwing.
                        condition = "not-allowed";
                        text = "The password cannot be changed";
                    }
                } else if (username == null || password == null) {
                    errorType = PacketError.MODIFY;
                    condition = "not-acceptable";
                    text = "User name and password are required";
                } else {
                    // The account goes into the domain the session is hosted for, or the server's
                    // own domain.
                    String domain = session.getHostedDomainName();
                    if (domain == null)
                        domain = NMS.getName();
                    Map attrs = new HashMap();
                    String email = field(query, "email");
                    // The optional email is passed to the realm as the "mail" attribute.
                    if (email != null)
                        attrs.put("mail", email);
                    // Checked before creating, so a name already taken is answered with conflict.
                    if (RealmManager.getUser(username, domain) != null) {
                        condition = "conflict";
                        text = "User " + username + " already exists";
                    } else if (RealmManager.createUser(username, password, attrs, domain) == null) {
                        // A null from the realm means it declined to create the account.
                        condition = "not-allowed";
                        text = "Registration is disabled";
                    } else {
                        Log.info("[Register] created user " + username + "@" + domain);
                    }
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                // Any realm failure in these branches is answered as internal-server-error with
                // the exception's message.
                condition = "internal-server-error";
                text = re.getMessage();
            }
        }

        if (condition != null) {
            // From and to are swapped so the answer goes back to the sender, addressed from the
            // request's addressee.
            session.sendError(packet, errorType, condition, text, packet.getTo(), packet.getFrom(), null, transaction);
        } else {
            session.sendResult(packet, reply, packet.getTo(), packet.getFrom(), transaction, null);
        }
    }

    /**
     * The trimmed text of a child of the query, or null when it is missing or empty.
     */
    private static String field(StreamElement query, String name) {
        // A packet without a query element yields null for every field.
        StreamElement e = (query == null) ? null : query.getFirstElement(name);
        String s = (e == null) ? null : e.normalizeTrimText();
        // "<username>  </username>" trims to "" and so counts as missing.
        return (s == null || s.length() == 0) ? null : s;
    }
}
