// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.NSI;

/**
 * Service discovery names.
 */
public class DiscoUtilities {
    public static final NSI INFO_NAME = new NSI("query", "http://jabber.org/protocol/disco#info");
}
