// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Thrown for a malformed JID.
 */
public class JIDFormatException extends IllegalArgumentException {
    public JIDFormatException(String m) {
        super(m);
    }
}
