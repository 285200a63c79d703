// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.RegistrationListener;
import org.w3c.dom.Element;

/**
 * A gateway to another messaging service, as the server's disco items list it (category
 * "gateway"); registering with it is jabber:iq:register towards its address.
 */
public class XMPPPersonalGateway extends XMPPPersonalStoreEntry {

    static final String REGISTER = "jabber:iq:register";

    private String _kind;

    XMPPPersonalGateway(XMPPPersonalStoreService service, String jid, String name) {
        super(service, "gateway", jid, name);
    }

    private Element info() throws CollaborationException {
        return Stanzas.query(_service._session._conn, IQ.Type.get, _id, "query",
                "http://jabber.org/protocol/disco#info", null);
    }

    public String getHostName() throws CollaborationException {
        return _id;
    }

    public String getName() throws CollaborationException {
        return getDisplayName();
    }

    /**
     * Returns the kind of service (the identity type, e.g. "aim").
     */
    public String getService() throws CollaborationException {
        if (_kind == null) {
            for (Iterator i = Stanzas.children(info(), "identity").iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                if ("gateway".equals(e.getAttribute("category"))) {
                    _kind = e.getAttribute("type");
                }
            }
        }
        return _kind;
    }

    /**
     * Asks the listener to fill the gateway's registration fields and registers.
     */
    public void register(RegistrationListener listener) throws CollaborationException {
        Element q = Stanzas.query(_service._session._conn, IQ.Type.get, _id, "query", REGISTER, null);
        Map fields = new HashMap();
        for (Iterator i = Stanzas.children(q, null).iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            if (!e.getLocalName().equals("instructions") && !e.getLocalName().equals("registered")) {
                fields.put(e.getLocalName(), e.getTextContent());
            }
        }
        if (!listener.fillRegistrationInformation(fields, _id)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append('<').append(e.getKey()).append('>').append(Stanzas.escape((String) e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        try {
            Stanzas.query(_service._session._conn, IQ.Type.set, _id, "query", REGISTER, sb.toString());
            listener.registered(_id);
        } catch (CollaborationException e) {
            listener.registrationFailed(e.getMessage(), null, _id);
        }
    }

    public void unregister(RegistrationListener listener) throws CollaborationException {
        try {
            Stanzas.query(_service._session._conn, IQ.Type.set, _id, "query", REGISTER, "<remove/>");
            listener.unregistered(_id);
        } catch (CollaborationException e) {
            listener.unregistrationFailed(e.getMessage(), null, _id);
        }
    }

    public Set getSupportedFeatures() throws CollaborationException {
        Set s = new HashSet();
        for (Iterator i = Stanzas.children(info(), "feature").iterator(); i.hasNext();) {
            s.add(((Element) i.next()).getAttribute("var"));
        }
        return s;
    }

    public boolean isSupportedFeature(String feature) throws CollaborationException {
        return getSupportedFeatures().contains(feature);
    }

    /**
     * Tells whether the user is registered with the gateway.
     */
    public boolean isRegistered() throws CollaborationException {
        Element q = Stanzas.query(_service._session._conn, IQ.Type.get, _id, "query", REGISTER, null);
        return !Stanzas.children(q, "registered").isEmpty();
    }
}
