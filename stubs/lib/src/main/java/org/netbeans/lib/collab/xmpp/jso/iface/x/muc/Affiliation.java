// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.muc;

import net.outer_planes.jso.EnumValue;

/**
 * A multi-user chat affiliation; equals() accepts the attribute value.
 */
public class Affiliation extends EnumValue {
    /**
     * Only owner and outcast are defined in this stub, though multi-user chat also has the admin,
     * member and none affiliations.
     */
    public static final Affiliation OWNER = new Affiliation("owner");
    public static final Affiliation OUTCAST = new Affiliation("outcast");

    private Affiliation(String value) {
        super(value);
    }
}
