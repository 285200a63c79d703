// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamFeature;

/**
 * The legacy iq-auth stream feature.
 */
public interface AuthStreamFeature extends StreamFeature {
    NSI NAME = new NSI("auth", "http://jabber.org/features/iq-auth");
}
