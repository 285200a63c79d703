// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.netbeans.lib.collab.util.HtmlUtility;

/**
 * Writes room events as the string a ConferenceListener receives:
 * <pre>&lt;conference-event&gt;&lt;tuple destination="..." status="..."/&gt;...&lt;/conference-event&gt;</pre>
 * (an absent field has no attribute; attribute values are XML-escaped).
 */
public class ConferenceEventHelper {

    private List _tuples = new ArrayList();

    public void addTuple(ConferenceEventTuple tuple) {
        _tuples.add(tuple);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("<conference-event>");
        for (Iterator i = _tuples.iterator(); i.hasNext(); ) {
            ConferenceEventTuple t = (ConferenceEventTuple) i.next();
            sb.append("<tuple");
            attribute(sb, "destination", t.destination);
            attribute(sb, "status", t.status);
            sb.append("/>");
        }
        return sb.append("</conference-event>").toString();
    }

    private static void attribute(StringBuffer sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(HtmlUtility.escape(value)).append('"');
        }
    }
}
