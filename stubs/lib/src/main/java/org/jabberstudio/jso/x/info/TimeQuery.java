// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.info;

import java.util.Date;

import org.jabberstudio.jso.Extension;

/**
 * jabber:iq:time query.
 */
public interface TimeQuery extends Extension {
    void setTime(Date d);

    void setTimezone(String tz);

    void setDisplay(String d);
}
