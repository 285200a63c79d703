/*
 * Forwards instant-messaging archive events to a list of archive providers that is built once,
 * when the class is initialized, from server settings. The constructor reads the archive switch,
 * creates and opens each configured provider class, and records whether any opened provider
 * handles polls or news. Most event methods pass the call to every stored provider in list order,
 * while poll and news events reach only providers implementing those interfaces. The static
 * archiveMessage inspects an XMPP message packet and routes it as a chat-thread message, a leave
 * notice, a poll or poll answer, or a plain message.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.xmpp.XMPPMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.netbeans.lib.collab.util.StringUtility;

/*
 * Archive providers used to archive server traffic. Arbitrates between any
 * number of archive providers
 */
public class ArchiveProviders extends ArchiveProvider implements
        PollArchiveProvider, NewsArchiveProvider {
    /**
     * Setting parsed as a boolean with default false; when false the provider list stays empty, so
     * every forwarding method below does nothing.
     */
    public static final String USE_ARCHIVE = "iim_server.msg_archive";
    /**
     * Comma-separated fully qualified class names, each trimmed before loading; when the setting
     * is absent, ExampleArchiveProvider is used instead.
     */
    public static final String ARCHIVE_PROVIDER = "iim_server.msg_archive.provider";
    /**
     * Read only when archiving is enabled, so it stays false whenever the archive switch is off.
     */
    public static final String AUTO_ARCHIVE = "iim_server.msg_archive.auto";

    /**
     * Compared with each trimmed provider token to set the email flag.
     */
    private static final String EMAIL_ARCHIVE_PROVIDER = "com.meltatra.im.server.EmailIMArchive";

    private boolean _archiveEnabled = false;
    /**
     * Becomes true when at least one opened provider implements PollArchiveProvider;
     * archiveMessage checks it before routing data forms as polls.
     */
    private boolean _pollArchiveEnabled = false;
    private boolean _newsArchiveEnabled = false;
    private boolean _autoArchive = false;
    private boolean _emailArchiveEnabled = false;

    protected boolean enabled() {
        return _archiveEnabled;
    }
    protected boolean autoArchive() {
        return _autoArchive;
    }
    protected boolean isPollArchiveEnabled() {
        return _pollArchiveEnabled;
    }
    protected boolean isNewsArchiveEnabled() {
        return _newsArchiveEnabled;
    }
    protected boolean isEmailArchiveEnabled() {
        return _emailArchiveEnabled;
    }

    /**
     * Holds the providers in configuration order; a provider whose open() threw is never added, so
     * it receives no events.
     */
    private LinkedList _providers = new LinkedList();

    // singleton implementation to prevent duplicate instances
    private static ArchiveProviders me = null;

    static {
        if (Log.dbgon()) {
            Log.debug("[Archive] not loaded yet");
        }
        // Built during class initialization, so the server configuration is read the first time
        // this class is used.
        me = new ArchiveProviders();
        if (Log.dbgon()) {
            Log.debug("[Archive] finished loading");
        }
    }

    public static ArchiveProviders getArchiveProvider() {
        return me;
    }

    // a private constructor preventing creation of instances outside of
    // this class code
    private ArchiveProviders() {

        ServerConfig sc = ServerConfig.getServerConfig();
        try {
            // A missing, unparsable or failing setting leaves archiving disabled instead of
            // aborting initialization.
            _archiveEnabled = StringUtility.getBoolean(sc.getSetting(
                    USE_ARCHIVE, "false"));
        } catch (Exception e) {
            _archiveEnabled = false;
        }

        if (_archiveEnabled) {

            if (Log.dbgon()) {
                Log.debug("[Archive] initializing archive providers");
            }

            // Read without a default, so null means the setting is unset and selects the default
            // provider below.
            String s = sc.getSetting(ARCHIVE_PROVIDER);

            if (s != null) {
                StringTokenizer st = new StringTokenizer(s, ",");
                while (st.hasMoreTokens()) {
                    ArchiveProvider archive = null;
                    // For the value "a.B, ,c.D" the tokens are "a.B", " " and "c.D"; the blank one
                    // trims to an empty name, fails to load, and is logged and skipped.
                    String providerClass = st.nextToken().trim();
                    try {
                        // Needs a public no-argument constructor; a load failure or a class that
                        // is not an ArchiveProvider is caught below and only that token is
                        // skipped.
                        archive = (ArchiveProvider) Class.forName(
                                providerClass).newInstance();
                        
                        
                        // Once set, the flag stays true, so a later token naming another class
                        // does not clear it; it is set before open() runs, so it stays true even
                        // if open() later fails.
                        if (!_emailArchiveEnabled) {
                        	_emailArchiveEnabled = EMAIL_ARCHIVE_PROVIDER.equals(providerClass);
                        }
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        Log
                                .error("[Archive] Failed to load archive provider: "
                                        + providerClass);
                        continue;
                    }

                    try {
                        // Opening comes before adding, so capability flags reflect only providers
                        // that opened successfully.
                        archive.open();
                        _providers.add(archive);
                        if (archive instanceof PollArchiveProvider)
                            _pollArchiveEnabled = true;
                        if (archive instanceof NewsArchiveProvider)
                            _newsArchiveEnabled = true;
                        Log.info("[Archive] loaded archive provider: "
                                + providerClass);
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        Log.error("[Archive] Failed to open archive provider: "
                                + providerClass);
                    }
                }
            } else {
                // The default provider is added without calling open(), and the poll and news
                // flags are not updated in this branch.
                ArchiveProvider archive = new ExampleArchiveProvider();
                _providers.add(archive);
                Log.info("[Archive] default archive provider enabled");
            }

            try {
                _autoArchive = StringUtility.getBoolean(sc.getSetting(
                        AUTO_ARCHIVE, "false"));
            } catch (Exception e) {
                _autoArchive = false;
            }
            Log.info("[Archive] autoarchive=" + _autoArchive);
        } // _archiveEnabled
    }

    /**
     * Exceptions from a provider are not caught here, so one that throws stops the event from
     * reaching the providers after it; the other forwarding methods behave the same way.
     */
    public void onLogin(String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onLogin(uid);
        }
    }

    public void onLogout(String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onLogout(uid);
        }
    }

    public void onSetup(String conferenceAddress, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onSetup(conferenceAddress, uid);
        }
    }

    public void onJoin(String conferenceAddress, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onJoin(conferenceAddress, uid);
        }
    }

    public void onLeave(String conferenceAddress, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onLeave(conferenceAddress, uid);
        }
    }

    public void onClose(String conferenceAddress, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onClose(conferenceAddress, uid);
        }
    }

    public void onInvite(String conferenceAddress, ReadOnlyMessage message) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onInvite(conferenceAddress, message);
        }
    }

    /**
     * The debug line inside the loop is logged once per provider, so with three providers it
     * appears three times after the first line.
     */
    public void onMessage(ReadOnlyMessage message) {
        if (Log.dbgon())
            Log.debug("[Archive] onMessage called: " + message);
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onMessage(message);
            if (Log.dbgon())
                Log.debug("[Archive] p.onMessage called: " + message);
        }
    }

    /**
     * archiveMessage passes an access list of two entries, the sender's and the recipient's bare
     * JIDs.
     */
    public void onMessage(List accessList, ReadOnlyMessage message) {
        if (Log.dbgon())
            Log.debug("[Archive] onMessage called: " + message);
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onMessage(accessList, message);
            if (Log.dbgon())
                Log.debug("[Archive] p.onMessage called: " + message);
        }
    }

    public void onConferenceMessage(String conferenceAddress,
            ReadOnlyMessage message) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.onConferenceMessage(conferenceAddress, message);
        }
    }

    /**
     * Nothing to do, because the constructor already opened every stored provider.
     */
    public void open() throws Exception {
    }

    /**
     * Providers stay in the list after closing, so later events still reach them.
     */
    public void close() {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            p.close();
        }
    }

    /**
     * Providers that do not implement NewsArchiveProvider are skipped silently.
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            if (p instanceof NewsArchiveProvider)
                ((NewsArchiveProvider) p).onNewsMessage(addr, message);
        }
    }

    public void onSubscribe(String addr, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            if (p instanceof NewsArchiveProvider)
                ((NewsArchiveProvider) p).onSubscribe(addr, uid);
        }
    }

    public void onUnsubscribe(String addr, String uid) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            if (p instanceof NewsArchiveProvider)
                ((NewsArchiveProvider) p).onUnsubscribe(addr, uid);
        }
    }

    /**
     * Only PollArchiveProvider implementations receive the poll; others are skipped.
     */
    public void newPoll(String originator, Poll pollData) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            if (p instanceof PollArchiveProvider)
                ((PollArchiveProvider) p).newPoll(originator, pollData);
        }
    }

    public void pollAnswer(String originator, String pollId, String answer) {
        Iterator i = _providers.iterator();
        while (i.hasNext()) {
            ArchiveProvider p = (ArchiveProvider) i.next();
            if (p instanceof PollArchiveProvider)
                ((PollArchiveProvider) p).pollAnswer(originator, pollId, answer);
        }
    }

    /**
     * Builds an XMPPMessage from the packet when none is supplied, which requires the packet to be
     * a Message.
     */
    protected static void archiveMessage(StreamEndPoint session,
            org.jabberstudio.jso.Packet packet, XMPPMessage message) {

        if (ArchiveProviders.getArchiveProvider() == null)
            return;

        try {

            if (message == null)
                message = new XMPPMessage(
                        session.getDataFactory(),
                        (org.jabberstudio.jso.Message) packet);

            LinkedList l = new LinkedList();

            // Taking the bare JID drops the resource, so "alice@host/desk" is recorded as
            // "alice@host".
            String fromUID = packet.getFrom().toBareJID().toString();
            String toUID = packet.getTo().toBareJID().toString();

            l.add(fromUID);
            l.add(toUID);

            List forms = packet.listElements(XDataForm.NAME);

            // The chat check comes first, so a chat packet that also carries data forms is never
            // treated as a poll.
            if (packet.getType() != null
                    && packet.getType().equals(
                            org.jabberstudio.jso.Message.CHAT)) {

                // The chat thread id serves as the conference address for the calls below.
                String thread = ((org.jabberstudio.jso.Message) packet)
                        .getThread();

                // A chat with a body is archived as a conference message keyed by thread; one with
                // no body but a gone element produces only the leave notice.
                if (!packet.listElements("body").isEmpty()) {
                    ArchiveProviders.getArchiveProvider().onConferenceMessage(
                            thread, message);
                    if (Log.dbgon())
                        Log.debug("[Message] archived message for thread "
                                + thread);
                }

                // Checked separately from the body, so a chat packet with both a body and a gone
                // element gives a message and a leave notice.
                if (!packet.listElements(MessageHandler.NSI_GONE).isEmpty()) {
                    ArchiveProviders.getArchiveProvider().onLeave(thread,
                            packet.getFrom().toString());
                    if (Log.dbgon())
                        Log
                                .debug("[Message] send leave notification to archive provider for thread "
                                        + thread);
                }

            } else if (!forms.isEmpty()
                    && ArchiveProviders.getArchiveProvider()
                            .isPollArchiveEnabled()) {

                // Reached only for non-chat packets with forms when some provider handles polls;
                // otherwise such packets fall through to the body check.
                Iterator f = forms.iterator();

                while (f.hasNext()) {
                    XDataForm form = (XDataForm) f.next();
                    form.getType().equals(XDataForm.FORM);
                    // A form of type FORM starts a new poll, and continue skips the submit check
                    // for that form.
                    if (form.getType().equals(XDataForm.FORM)) {
                        Poll poll = new Poll(form.toString());
                        ((PollArchiveProvider) ArchiveProviders
                                .getArchiveProvider()).newPoll(fromUID, poll);
                        if (Log.dbgon())
                            Log.debug("[Message] archived poll message");
                        continue;
                    }

                    // A submitted form records an answer, taking the "question" field and falling
                    // back to "custom".
                    if (form.getType().equals(XDataForm.SUBMIT)) {
                        final XDataField idField = form.getField("id");
                        XDataField answerField = form.getField("question");
                        if (answerField == null)
                            answerField = form.getField("custom");

                        // A submission missing the id or both answer fields is ignored, and
                        // processing moves to the next form.
                        if (idField == null || answerField == null)
                            continue;

                        ((PollArchiveProvider) ArchiveProviders
                                .getArchiveProvider()).pollAnswer(fromUID,
                                idField.getValue(), answerField.getValue());

                        if (Log.dbgon())
                            Log.debug("[Message] archived poll answer");
                    }
                }

            } else if (!packet.listElements("body").isEmpty()) {
                // Plain messages with a body go to every provider together with the sender and
                // recipient access list.
                ArchiveProviders.getArchiveProvider().onMessage(l, message);
                if (Log.dbgon())
                    Log.debug("[Message] archived regular message");
            }

        } catch (Exception ce) {
            // Every failure, including a packet with no from or to address, is logged here so it
            // never reaches the caller.
            Log.warning("[Message] failed to archive message: " + packet
                    + " --- " + ce.toString());
            Log.printStackTrace(ce);
        }
    } // archiveMessage

}
