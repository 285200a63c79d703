// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import java.util.List;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * jabber:iq:privacy query.
 */
public interface PrivacyQuery extends Extension {
    NSI NAME = new NSI("query", "jabber:iq:privacy");

    String getActive();

    void setActive(String n);

    boolean hasActive();

    /** "" when there is no default. */
    String getDefault();

    void setDefault(String n);

    boolean hasDefault();

    void removeDefault();

    PrivacyList getPrivacyList(String name);

    PrivacyList addPrivacyList(String name);

    List listPrivacyLists();
}
