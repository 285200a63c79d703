/*
 * Session provider built on the collab library's ProxySessionProvider, adding no behavior.
 */
package com.sun.im.service.xmpp;

public class ProxySessionProvider extends XMPPSessionProvider
{
	public ProxySessionProvider()
	{
		super(new org.netbeans.lib.collab.xmpp.ProxySessionProvider());
	}


}
