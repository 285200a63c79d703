// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * Session establishment.
 */
public interface SessionQuery extends Extension {
    NSI NAME = new NSI("session", "urn:ietf:params:xml:ns:xmpp-session");
}
