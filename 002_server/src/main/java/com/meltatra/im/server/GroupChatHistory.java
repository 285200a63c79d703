/*
 * Keeps a newest-first, in-memory history of chat room messages for one conference and mirrors it
 * to the conference's store. Each incoming message is wrapped in a MessageRecord, which stamps it
 * with a receive time, prefixes that time to its ID and notes any subject. The record is then put
 * at the head of the list, optionally persisted, and the list is trimmed from the oldest end by
 * purge. load rebuilds the list from stored strings, using insert to keep time order. deliver
 * replays a bounded slice of the newest records to a joining session, oldest first. The list is
 * changed inside synchronized blocks, while store calls run outside them.
 */
package com.meltatra.im.server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.jabberstudio.jso.x.info.DelayedExtension;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * 
 * GroupChatHistory maintains a list of stanzas received by the chat room
 * 
 */

public class GroupChatHistory {

    // format of dates used on delay stanzas
    private static DateTimeProfileFormat _dateFormat = DateTimeProfileFormat
            .getInstance(3);

    /**
     * Custom delay element, read or added only when the usedatetime setting is on.
     */
    private static final NSI NSI_DELAY = new NSI("delay",
            "sun:xmpp:delay");

    /**
     * Holds MessageRecord objects ordered newest first: add puts new records at index 0, and purge
     * removes from the end.
     */
    private LinkedList _messages = new LinkedList();

    private int _maxStanzas = 10; // must configure this value based on the size
                                  // of the chat.... we want the history not to
                                  // expand much beyond this.

    private GroupChat _conf; // reference to conference

    private String _confID;

    /**
     * Set to false here and not referenced again in the code shown.
     */
    private boolean _persisted = false;

    private String _subject = null;

    /**
     * The packet that last carried a non-empty subject; purge never deletes it from the store.
     */
    private Packet _subjectMessage = null;

    // Flags to configure timestamps on chat room history. We could set these
    // to 'true' default to get timestamps out of the box.
    private boolean _usedatetime = false;

    /**
     * When true, the standard delayed-delivery extension is read or added on each record.
     */
    private boolean _usexdelay = true;

    // Holds a stanza and related data.
    class MessageRecord {
        Packet p;

        /**
         * Record time in milliseconds. It starts as the construction time and is replaced by a
         * stamp parsed from the packet when one is present.
         */
        long _t = 0;

        String subject = null;

        String id;

        // if we were called from load() we don't add timestamps to the
        // stanza.
        MessageRecord(Message packet,
            boolean fresh) {
            p = packet;
            id = id;
            // add time stamps using various formats...

            Date date = new Date();
            // Default time for the record. For a stored message with no stamp, this makes it look
            // as new as the moment it was loaded.
            _t = date.getTime();
            if (_usedatetime) {
                StreamElement sundelay = packet.getFirstElement(NSI_DELAY);
                // A stamp is added only to fresh packets. A stamp that is already there is parsed
                // instead, so history reloaded from the store keeps its original times.
                if ((sundelay == null) && fresh) { // add a datetime stamp
                    sundelay = NMS.getDataFactory().createElementNode(
                            NSI_DELAY);
                    sundelay.setAttributeValue("stamp", _dateFormat
                            .format(date));
                    p.add(sundelay);
                } else if (sundelay != null) {
                    try {
                        _t = _dateFormat.parse(
                                sundelay
                                        .getAttributeValue("stamp"))
                                .getTime();
                    } catch (Exception e) {
                        // A stamp that cannot be parsed is logged, and the construction time is
                        // kept.
                        Log.printStackTrace(e);
                    }
                }
            }
            // This check runs after the usedatetime block, so when both settings are on, a
            // delayed-extension stamp overrides the time taken from the custom element.
            if (_usexdelay) {
                DelayedExtension delay = (DelayedExtension) packet
                        .getFirstElement(DelayedExtension.NAME);
                if ((delay == null) && (fresh)) { // add a datetime stamp
                    delay = (DelayedExtension) NMS.getDataFactory()
                            .createElementNode(DelayedExtension.NAME);

                    delay.setStamp(date);
                    p.add(delay);
                } else if (delay != null) {
                    try {
                        _t = delay.getStamp().getTime();
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                    }

                }
            }
            // Example: with _t of 1000 and ID abc, the ID becomes 1000+abc. Records from load are
            // not fresh, so their stored IDs, which already carry a prefix, are left unchanged.
            if (fresh) {
                // if this is a new record, then we prepend the timestamp
                // to the stanza ID to ensure that stanzas sent through multiple
                // sessions retain order.
                p.setID(_t + "+" + p.getID());
            }

            List subjectElements = ((StreamElement) packet)
                    .listElements("subject");
            // Only the first subject child counts. The room subject changes only for a fresh
            // message with a non-empty subject, so reloaded records never overwrite a subject set
            // at run time.
            if ((subjectElements != null) && (subjectElements.size() > 0)) {
                StreamElement subjectElement = (StreamElement) subjectElements
                        .get(0);
                subject = subjectElement.normalizeText();
                if (subject != null) {
                    if ((subject.length() > 0) && (fresh)) {
                        _subject = subject;
                        _subjectMessage = packet;
                    }
                } else
                    subject = null;
            }
            Log.debug("[ConfHistory[" + _confID + "]] new record created: "
                    + packet.getID());
        }

        String getSubject() {
            return subject;
        }

        long getTime() {
            return _t;
        }

        /**
         * True when the other record is strictly later than this one, and false for any object
         * that is not a MessageRecord.
         */
        boolean compare(Object other) {
            if (!(other instanceof MessageRecord))
                return false;
            return (((MessageRecord) other).getTime() > _t);
        }
    };

    // constructor
    GroupChatHistory(GroupChat conf,
        int maxSize) {
        _maxStanzas = maxSize;
        _conf = conf;
        _confID = conf.getJID().toString();

        // Each setting falls back to the field's default when the server configuration has no
        // value for it.
        _usedatetime = StringUtility.getBoolean(ServerConfig.getServerConfig()
                .getSetting("iim_server.conference.history.timestamp.usedatetime"), _usedatetime);
        _usexdelay = StringUtility.getBoolean(ServerConfig.getServerConfig()
                .getSetting("iim_server.conference.history.timestamp.usexdelay"), _usexdelay);
    }

    // load message history from store.
    void load() {
        String[] messages = null;
        try {
            // A store failure is logged and leaves the history empty, because messages stays null.
            messages = _conf.getStore().getMessages(_confID);
        } catch (Exception e) {
            Log.warning("[ConfHistory[" + _confID + "]] failed to load history: "+e.getMessage());
        }
        if (messages == null)
            return;
        // Each stored string is parsed separately, so a corrupt entry is logged and skipped
        // without stopping the load.
        for (int i = 0; i < messages.length; i++) {
            try {
                Message p = (Message) GroupChatHandler._importer
                        .read(messages[i]);
                insert(new MessageRecord(p, false));
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        // The list is newest first, so the first record that has a subject supplies the room
        // subject. If no record has one, _subject ends up null.
        Iterator messageIt = _messages.iterator();
        while (messageIt.hasNext()) {
            MessageRecord mr = (MessageRecord) messageIt.next();
            _subject = mr.getSubject();
            if (_subject != null) {
                _subjectMessage = mr.p;
                break;
            }
        }
        // Trims the reloaded history to the limit and deletes the surplus entries from the store.
        purge(true);
    }

    /**
     * Puts mrec just before the first record that is older than it, which keeps the list in
     * newest-first order. If no older record exists, mrec goes at the end. Records with equal
     * times go after the ones already there.
     */
    synchronized void insert(MessageRecord mrec) {
        boolean append = true;
        boolean prepend = false;
        ListIterator it = _messages.listIterator();
        while (it.hasNext()) {
            MessageRecord mr = (MessageRecord) it.next();
            if (mr.getTime() < mrec.getTime()) {
                if (it.hasPrevious()) {
                    it.previous();
                    it.add(mrec);
                } else
                    prepend = true;
                append = false;
                break;
            }
        }
        if (append)
            _messages.add(mrec);
        if (prepend) {
            _messages.add(0, mrec);
        }
    }

    // purge history to keep history within boundaries
    void purge(boolean persisted) {
        List purged = null;
        synchronized (this) {
            // Removes from the tail, which holds the oldest records, until the size is back to
            // _maxStanzas. Example: with a limit of 10 and 12 records, the two oldest are removed.
            if (_messages.size() > _maxStanzas) {
                if (purged == null)
                    purged = new LinkedList();
                while (_messages.size() > _maxStanzas) {
                    Object o = _messages.removeLast();
                    purged.add(o);
                    if (Log.dbgon())
                        Log.debug("[ConfHistory[" + _confID
                                + "]] removing: "
                                + ((MessageRecord) o).p.getID());
                }
            }
        }
        // to keep locking to a minimum, the storage deletes take place here
        // after data
        // structure manipulation for purges has completed.
        if ((purged != null) && persisted) {
            Iterator purgedIt = purged.iterator();
            while (purgedIt.hasNext()) {
                MessageRecord mr = (MessageRecord) purgedIt.next();
                // Keeps the stored subject message so that a later load can still find the room
                // subject.
                if (mr.p == _subjectMessage) // keep the current subject msg
                    continue;
                try {
                    _conf.getStore()
                            .deleteMessage(_confID, mr.p.getID());
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
        }

    }

    // we add received stanzas to the list
    void add(Packet packet, StreamEndPoint session) {
        // Only Message stanzas enter the history; any other packet type is ignored.
        if (!(packet instanceof Message))
            return;
        MessageRecord mr = new MessageRecord((Message) packet, true);
        synchronized (this) {
            _messages.add(0, mr);
        }
        // The store is written, and trimmed records are deleted from it, only when the conference
        // persists history for this session.
        boolean ph = _conf.persistHistory(session);
        if (ph) {
            try {
                _conf.getStore().addMessage(_confID, packet.getID(),
                        packet.toString());
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.warning("failed to store history item: " + packet);
            }
        }
        purge(ph);

    }

    // subject can be determined based on list ordering.
    String getSubject() {
        return _subject;
    }

    Packet getSubjectMessage() {
        return _subjectMessage;
    }

    // deliver history up to limits.
    synchronized void deliver(StreamEndPoint session,
        int maxStanzas,
        int maxChars,
        long delay)
            throws StreamException {
        // A limit of zero or less means no limit, except that maxStanzas of 0 sends nothing. The
        // first loop only counts how many of the newest records fit within the limits.
        long now = System.currentTimeMillis();
        int n2deliver = 0;
        boolean subjectFound = false;
        int histsize = _messages.size();
        for (Iterator messageIt = _messages.iterator(); messageIt.hasNext();) {
            MessageRecord mrec = (MessageRecord) messageIt.next();
            boolean deliverIt = false;
            // The current record is still counted on the step that brings maxStanzas down to 0.
            // Example: with a limit of 2 and three records, two are counted and the loop breaks on
            // the third.
            if (maxStanzas > 0) { // maxstanzas == 0 means send none
                maxStanzas--;
            } else if (maxStanzas == 0) {
                break;
            }
            // Example: with maxChars 10 and bodies of 6 and 5 characters, the budget falls to 4
            // and then to -1. Only the first record is sent.
            if ((maxChars > 0) && (mrec.p instanceof Message)) {
                String body = ((Message) mrec.p).getBody();
                if (body != null)
                    maxChars -= body.length();
                if (maxChars < 0)
                    break;
            }
            // Stops at the first record older than the delay in milliseconds. Because the list is
            // newest first, every later record is older still.
            if ((delay > 0) && ((now - mrec.getTime()) > delay)) {
                break;
            }
            n2deliver++;
        }
        if (Log.dbgon())
            Log.debug("[ConfHistory[" + _confID
                    + "]] deliver stanzas=" + n2deliver);
        if (n2deliver > 0) {
            Packet[] pa = new Packet[n2deliver];
            // The array is filled from its last slot, so the newest record goes last and the
            // session receives the messages in chronological order.
            int index = n2deliver - 1;
            Iterator sendIt = _messages.iterator();
            while (sendIt.hasNext() && (index >= 0)) {
                MessageRecord mrec = (MessageRecord) sendIt.next();
                // Each record is sent as a copy addressed to the joining session, so the stored
                // packets are left unchanged.
                Packet p = session.duplicate(mrec.p, null);
                p.setTo(session.getJID());
                pa[index--] = p;
            }
            session.send(pa);
        }
    }
};
