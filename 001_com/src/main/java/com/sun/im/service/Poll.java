package com.sun.im.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A poll: an id, a question, its answers, whether a free answer is allowed, and who may read
 * the results. Written by toString() as a jabber:x:data form of type "form" with the fields
 * "id" (hidden), "question" (list-single; its label is the question, its options the answers),
 * "custom" (text-single, only when a free answer is allowed) and "access" (hidden, when set).
 * A reply is a form of type "submit" with "id" and "question" or "custom" (see PollHelper).
 */
public class Poll {

    static final String NAMESPACE = "jabber:x:data";

    private String _id;
    private String _question;
    private List _answers = new ArrayList();
    /**
     * Package-private so that PollHelper.isCustomAnswerAllowed can read it.
     */
    boolean _custom;
    /**
     * Only set when a form is read. A poll built from a question keeps null, so toString writes no
     * access field.
     */
    private String _access;

    /**
     * Reads a poll form.
     * @throws CollaborationException if the text is not a poll form
     */
    public Poll(String form) throws CollaborationException {
        Element root;
        try {
            root = Xml.parse(form);
        } catch (Exception e) {
            // Every parse failure is reported as CollaborationException. Only the cause's text is
            // kept in the message.
            throw new CollaborationException("Cannot parse poll: " + e);
        }
        // Fields are matched by var and may come in any order. Unknown vars are ignored. A field
        // without var gets "" and matches nothing.
        for (Iterator i = Xml.children(root, "field").iterator(); i.hasNext();) {
            Element f = (Element) i.next();
            String var = f.getAttribute("var");
            if (var.equals("id")) {
                // Xml.text gives null when there is no value element, and the check below then
                // rejects the form.
                _id = Xml.text(f, "value");
            } else if (var.equals("question")) {
                // A missing label reads as "" rather than null, so any question field passes the
                // check below.
                _question = f.getAttribute("label");
                for (Iterator o = Xml.children(f, "option").iterator(); o.hasNext();) {
                    // Answers come from the option values; option labels are not read.
                    _answers.add(Xml.text((Element) o.next(), "value"));
                }
            } else if (var.equals("custom")) {
                // Only the presence of the field counts; its type and content are not read.
                _custom = true;
            } else if (var.equals("access")) {
                _access = Xml.text(f, "value");
            }
        }
        // A poll needs an id and a question. An empty answer list is accepted.
        if (_id == null || _question == null) {
            throw new CollaborationException("Not a poll form");
        }
    }

    /**
     * Creates a poll with a new id.
     */
    public Poll(String question, Vector answers, boolean customAllowed) {
        // Every reply carries this id (see PollHelper), so each new poll gets a fresh random UUID.
        _id = UUID.randomUUID().toString();
        _question = question;
        // Copies the elements. Later changes to the Vector do not affect the poll, and a null
        // Vector throws NullPointerException.
        _answers.addAll(answers);
        _custom = customAllowed;
    }

    public String getPollID() {
        return _id;
    }

    public String getQuestion() {
        return _question;
    }

    public int countAnswers() {
        return _answers.size();
    }

    /**
     * Valid indexes are 0 to countAnswers() - 1; others throw IndexOutOfBoundsException.
     */
    public String getAnswer(int i) {
        return (String) _answers.get(i);
    }

    /**
     * Returns who may read the results ("public", "none", ...), or null when not set.
     */
    public String getAccess() {
        return _access;
    }

    /**
     * Returns the poll form.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("<x xmlns=\"" + NAMESPACE + "\" type=\"form\">");
        // Every value is escaped, so answers containing quotes or '<' survive being read back by
        // Poll(String).
        sb.append("<field var=\"id\" type=\"hidden\"><value>").append(Xml.escape(_id)).append("</value></field>");
        sb.append("<field var=\"question\" type=\"list-single\" label=\"").append(Xml.escape(_question)).append("\">");
        for (Iterator i = _answers.iterator(); i.hasNext();) {
            String a = Xml.escape((String) i.next());
            // The answer is written as both label and value; the reader takes the value.
            sb.append("<option label=\"").append(a).append("\"><value>").append(a).append("</value></option>");
        }
        sb.append("</field>");
        if (_custom) {
            sb.append("<field var=\"custom\" type=\"text-single\"/>");
        }
        if (_access != null) {
            sb.append("<field var=\"access\" type=\"hidden\"><value>").append(Xml.escape(_access)).append("</value></field>");
        }
        return sb.append("</x>").toString();
    }
}
