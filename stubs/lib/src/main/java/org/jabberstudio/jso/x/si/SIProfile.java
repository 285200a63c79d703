// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.si;

import org.jabberstudio.jso.StreamElement;

/**
 * A stream initiation profile.
 */
public interface SIProfile extends StreamElement {
}
