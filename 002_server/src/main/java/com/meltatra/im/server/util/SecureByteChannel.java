package com.meltatra.im.server.util;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public interface SecureByteChannel extends ByteChannel {

	/** Start server handshake with unwrappedData.
	 *  @returns true if serverside security start was successful
	 */
	public boolean startServer(ByteBuffer unwrappedData, SecureByteChannelListener listener);

	/** Start client side handshake.
	 *  @returns true if clientside security start was successful
	 */
	public boolean startClient(SecureByteChannelListener listener);

	public boolean usingTLS();
}
