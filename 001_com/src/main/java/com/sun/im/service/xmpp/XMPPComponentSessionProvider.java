/*
 * Session provider built on the library's XMPPComponentSessionProvider, adding no behavior.
 */
package com.sun.im.service.xmpp;

public class XMPPComponentSessionProvider extends XMPPSessionProvider
{
	public XMPPComponentSessionProvider()
	{
		super(new org.netbeans.lib.collab.xmpp.XMPPComponentSessionProvider());
	}


}
