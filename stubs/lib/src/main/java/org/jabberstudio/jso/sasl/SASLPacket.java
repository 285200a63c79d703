// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.sasl;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * A top-level SASL element; its data is the base64 text.
 */
public interface SASLPacket extends Packet {
    String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

    public static class Action extends EnumValue {
        public Action(String value) {
            super(value);
        }
    }

    Action AUTHENTICATE = new Action("auth");
    Action CHALLENGE = new Action("challenge");
    Action RESPONSE = new Action("response");
    Action SUCCESS = new Action("success");
    Action FAILURE = new Action("failure");
    Action ABORT = new Action("abort");

    NSI NAME_AUTH = new NSI("auth", NAMESPACE);
    NSI NAME_CHALLENGE = new NSI("challenge", NAMESPACE);
    NSI NAME_RESPONSE = new NSI("response", NAMESPACE);
    NSI NAME_SUCCESS = new NSI("success", NAMESPACE);
    NSI NAME_FAILURE = new NSI("failure", NAMESPACE);
    NSI NAME_ABORT = new NSI("abort", NAMESPACE);

    /** The action named by the element's local name. */
    Action getAction();

    /** Decoded text; empty when there is none. */
    byte[] getData();

    /** Sets the base64 text; null leaves no text. */
    void setData(byte[] d);
}
