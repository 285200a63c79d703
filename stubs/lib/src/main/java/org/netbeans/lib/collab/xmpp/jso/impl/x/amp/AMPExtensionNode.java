// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.impl.x.amp;

import java.util.Date;
import java.util.Iterator;

import net.outer_planes.jso.EnumValue;
import net.outer_planes.jso.ExtensionNode;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPExtension;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPRule;

/**
 * The amp element and its rules.
 */
public class AMPExtensionNode extends ExtensionNode implements AMPExtension {
    public AMPExtensionNode(StreamDataFactory sdf, NSI name) {
        super(sdf, name);
    }

    public String getStatus() {
        return getAttributeValue("status");
    }

    public AMPRule evaluate(Packet p, AMPRule.Disposition d, String resource, Date now) {
        for (Iterator i = listElements("rule").iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof AMPRule && holds((AMPRule) o, p, d, resource, now)) {
                return (AMPRule) o;
            }
        }
        return null;
    }

    private static boolean holds(AMPRule r, Packet p, AMPRule.Disposition d, String resource, Date now) {
        String cond = r.getAttributeValue("condition");
        String value = r.getAttributeValue("value");
        if ("deliver".equals(cond)) {
            return d != null && d.equals(value);
        } else if ("expire-at".equals(cond)) {
            try {
                Date at = DateTimeProfileFormat.getInstance(3).parse(value);
                return !(now == null ? new Date() : now).before(at);
            } catch (Exception e) {
                return false;
            }
        } else if ("match-resource".equals(cond)) {
            String intended = p.getTo() == null ? null : p.getTo().getResource();
            if ("any".equals(value)) {
                return true;
            }
            boolean same = resource != null && resource.equals(intended);
            return "exact".equals(value) ? same : "other".equals(value) && resource != null && !same;
        }
        return false;
    }

    public static class RuleNode extends ExtensionNode implements AMPRule {
        private static final Action[] ACTIONS = {ALERT, DROP, ERROR, NOTIFY, DEFER};

        public RuleNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public Action getAction() {
            return (Action) EnumValue.pick(getAttributeValue("action"), ACTIONS);
        }
    }
}
