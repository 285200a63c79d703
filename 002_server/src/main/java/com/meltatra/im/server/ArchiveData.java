/*
 * Holds one archive record while it is built: its type, category, title, text and HTML, the uids
 * that may read it, its participants and keywords. Providers can also keep their own values in
 * named attributes. The text parts and lists are mutable objects handed out by reference, so
 * callers fill them in place. The setters can also swap in whole new ones. Only the attribute
 * methods are synchronized; the dirty and finished flags change only when callers set them.
 */
package com.meltatra.im.server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One archive record being built: a chat, conference, poll or news thread with its title, text
 * and HTML, who may read it and who took part. The archive providers keep their own state in
 * its attributes.
 */
public class ArchiveData {

    /**
     * Values for the record's type; the constructor and setType store them unchecked.
     */
    public static final int ALERT = 0;
    public static final int CHAT = 1;
    public static final int CONFERENCE = 2;
    public static final int POLL = 3;
    public static final int NEWS = 4;
    public static final int POLL_REPLY = 5;

    private String _id;
    private int _type;
    private String _category;
    /**
     * The getters return these buffers themselves, so text appended to the result of getTitle,
     * getText or getHTML lands in the record.
     */
    private StringBuffer _title = new StringBuffer();
    private StringBuffer _text = new StringBuffer();
    private StringBuffer _html = new StringBuffer();
    /**
     * The getters hand out these lists directly, and callers add to them in place. A setter
     * replaces the list object, so a list fetched earlier no longer belongs to the record.
     */
    private List _accessList = new LinkedList();
    private List _participantList = new LinkedList();
    private List _keywords = new LinkedList();
    /**
     * Kept apart from the participant list: it changes only through setActiveParticipantCount, not
     * when participants are added.
     */
    private int _activeParticipantCount = 0;
    private Map _attributes = new HashMap();
    private boolean _dirty = false;
    private boolean _finished = false;

    public ArchiveData(String id, int type) {
        _id = id;
        _type = type;
    }

    public String getID() { return _id; }

    public int getType() { return _type; }
    public void setType(int type) { _type = type; }

    public String getCategory() { return _category; }
    public void setCategory(String category) { _category = category; }

    public StringBuffer getTitle() { return _title; }
    public void setTitle(StringBuffer title) { _title = title; }

    public StringBuffer getText() { return _text; }
    public void setText(StringBuffer text) { _text = text; }

    public StringBuffer getHTML() { return _html; }
    public void setHTML(StringBuffer html) { _html = html; }

    /**
     * The uids that may read the record.
     */
    public List getAccessList() { return _accessList; }
    public void setAccessList(List l) { _accessList = l; }

    public List getParticipantList() { return _participantList; }
    public void setParticipantList(List l) { _participantList = l; }

    /**
     * There is no setter, so keywords are added only through the returned list.
     */
    public List getKeywords() { return _keywords; }

    public int getActiveParticipantCount() { return _activeParticipantCount; }
    public void setActiveParticipantCount(int n) { _activeParticipantCount = n; }

    public synchronized Object getAttribute(String name) {
        return _attributes.get(name);
    }

    /**
     * A null value removes the attribute.
     */
    public synchronized void setAttribute(String name, Object value) {
        // Storing null would be the same as a missing attribute for getAttribute, so null removes
        // the entry and keeps the map free of null values.
        if (value == null) {
            _attributes.remove(name);
        } else {
            _attributes.put(name, value);
        }
    }

    public synchronized void removeAttribute(String name) {
        _attributes.remove(name);
    }

    public boolean isDirty() { return _dirty; }
    public void setDirty(boolean dirty) { _dirty = dirty; }

    public boolean isFinished() { return _finished; }
    public void setFinished(boolean finished) { _finished = finished; }

    public String toString() {
        return "ArchiveData[" + _id + " type=" + _type + " category=" + _category
            + " title=" + _title + " participants=" + _participantList
            + " dirty=" + _dirty + " finished=" + _finished + "]";
    }
}
