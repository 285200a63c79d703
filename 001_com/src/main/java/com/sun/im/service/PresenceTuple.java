package com.sun.im.service;

/**
 * One presence tuple of a presentity: a contact address, its status ("OPEN", "CLOSED", "AWAY",
 * "IDLE", "BUSY", "FORWARDED") and a note.
 */
public class PresenceTuple {

    private String _contact;
    private String _status;
    private String _note;

    public PresenceTuple(String contact) {
        _contact = contact;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public String getNote() {
        return _note;
    }

    /**
     * Sets the free-text note of the tuple.
     */
    public void addNote(String note) {
        // Replaces any earlier note; a tuple keeps only one note.
        _note = note;
    }

    /**
     * Writes the tuple as a PIDF tuple element.
     */
    void write(StringBuffer sb, int id) {
        // The id is "t" followed by the number, for example "t0".
        sb.append("<tuple id=\"t").append(id).append("\">");
        // Null fields are left out, and PresenceHelper reads them back as null.
        if (_status != null) {
            sb.append("<status><basic>").append(Xml.escape(_status)).append("</basic></status>");
        }
        if (_contact != null) {
            sb.append("<contact>").append(Xml.escape(_contact)).append("</contact>");
        }
        if (_note != null) {
            sb.append("<note>").append(Xml.escape(_note)).append("</note>");
        }
        sb.append("</tuple>");
    }
}
