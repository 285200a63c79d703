// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.info;

import java.util.Date;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * Legacy delay (jabber:x:delay), stamp CCYYMMDDThh:mm:ss in UTC.
 */
public interface DelayedExtension extends Extension {
    NSI NAME = new NSI("x", "jabber:x:delay");

    Date getStamp();

    void setStamp(Date d);
}
