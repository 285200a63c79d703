// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.netbeans.lib.collab.MessagePart;

/**
 * One part of a message: its content in one or more representations, each under its MIME type
 * ("text/plain" when none is given), the first one set being the part's own type; and a name.
 */
public class XMPPMessagePart implements MessagePart {

    final Map _contents = new LinkedHashMap();
    String _type;
    String _name;

    /**
     * Returns the content of the part's own type.
     */
    public String getContent() {
        return (String) _contents.get(getContentType());
    }

    /**
     * Returns the content in the given representation, null when the part has none.
     */
    public String getContent(String type) {
        return (String) _contents.get(type == null ? "text/plain" : type);
    }

    public void setContent(String content) {
        setContent(content, _type);
    }

    /**
     * Sets the content in the given representation (a MIME type, "text/plain" for null).
     */
    public void setContent(String content, String type) {
        if (type == null) {
            type = "text/plain";
        }
        if (_type == null) {
            _type = type;
        }
        _contents.put(type, content);
    }

    public String getContentType() {
        return _type == null ? "text/plain" : _type;
    }

    public void setContentType(String type) {
        _type = type;
    }

    public String getContentName() {
        return _name;
    }

    public void setContentName(String name) {
        _name = name;
    }

    public void clearContent() {
        _contents.clear();
        _type = null;
    }
}
