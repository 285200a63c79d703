// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.disco;

import java.util.List;
import java.util.Set;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * disco#info query.
 */
public interface DiscoInfoQuery extends Extension {
    NSI NAME = DiscoUtilities.INFO_NAME;

    String getNode();

    void setNode(String n);

    /** Appends an identity; a null name is left out. */
    DiscoIdentity addIdentity(String category, String type, String name);

    void addFeature(String var);

    List listIdentities();

    /** The feature vars. */
    Set getFeatures();
}
