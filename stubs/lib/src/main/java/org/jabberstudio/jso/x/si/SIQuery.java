// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.si;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * Stream initiation.
 */
public interface SIQuery extends Extension {
    NSI NAME = new NSI("si", "http://jabber.org/protocol/si");

    String getID();

    SIProfile getProfile();

    /** Value of the stream-method field of the feature negotiation form. */
    String getPreferredStreamMethod();
}
