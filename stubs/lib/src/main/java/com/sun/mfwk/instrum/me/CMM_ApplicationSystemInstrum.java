/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me;

import com.sun.cmm.CMM_Object;
import com.sun.cmm.cim.Distribution;

/**
 * The managed element of a running application (here, one IM server instance).
 */
public class CMM_ApplicationSystemInstrum extends CMM_Object {

    public void setDistribution(Distribution d) {
        put("Distribution", d.toString());
    }

    public void setCaption(String s) {
        put("Caption", s);
    }

    public void setDescription(String s) {
        put("Description", s);
    }

    public void setElementName(String s) {
        put("ElementName", s);
    }
}
