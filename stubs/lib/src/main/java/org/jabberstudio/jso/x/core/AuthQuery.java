// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;

/**
 * jabber:iq:auth query.
 */
public interface AuthQuery extends Extension {
    String getUsername();

    String getResource();

    /** Null removes the child. */
    void setResource(String r);

    /** Null removes the child. */
    void setPassword(String p);

    /** Text of the named child, or null. */
    String getField(String name);
}
