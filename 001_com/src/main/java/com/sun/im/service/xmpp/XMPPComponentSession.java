/*
 * Wraps a library XMPPComponentSession through the XMPPSession constructor, adding no behavior.
 */
package com.sun.im.service.xmpp;

public class XMPPComponentSession extends XMPPSession  {

	public XMPPComponentSession(org.netbeans.lib.collab.xmpp.XMPPComponentSession s) {
		super(s);
	}

}
