// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.info;

import org.jabberstudio.jso.Extension;

/**
 * jabber:iq:version query.
 */
public interface VersionQuery extends Extension {
    void setName(String n);

    void setVersion(String v);

    void setOS(String os);
}
