// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.StreamElement;

/**
 * A disco identity.
 */
public interface DiscoIdentity extends StreamElement {
    String getCategory();

    String getType();

    String getName();
}
