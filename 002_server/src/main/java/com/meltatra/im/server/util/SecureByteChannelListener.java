/*
 * Callbacks for handshake completion or failure, plus a process hook.
 */
package com.meltatra.im.server.util;

public interface SecureByteChannelListener {

	public void securityHandshakeComplete();

	public void securityHandshakeFailed();

	public void process();
}
