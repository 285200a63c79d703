/*
 * Builds the service-layer ApplicationInfo on top of the collab library's XMPPApplicationInfo,
 * handing a library object to the superclass in every constructor. That object is either newly
 * created, built from another ApplicationInfo's delegated library object, or the instance passed
 * in.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.Delegation;

/**
 * <p>
 * XMPPApplicationInfo wraps the XMPP implementation of the
 * common application information.
 *
 */
public class XMPPApplicationInfo extends ApplicationInfo implements Delegation {

    /**
     * Constructor
     */

    public XMPPApplicationInfo( ) {
        super(new org.netbeans.lib.collab.xmpp.XMPPApplicationInfo());
    }

    /**
     * Constructor
     */

    public  XMPPApplicationInfo(ApplicationInfo ai) {
        super(new org.netbeans.lib.collab.xmpp.XMPPApplicationInfo((org.netbeans.lib.collab.ApplicationInfo)ai.getDelegatedObject()));
    }

    /**
     * Constructor
     */

    public  XMPPApplicationInfo(org.netbeans.lib.collab.xmpp.XMPPApplicationInfo ai) {
        super(ai);
    }

}
