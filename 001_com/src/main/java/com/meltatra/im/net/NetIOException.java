/*
 * A CollaborationException subtype that carries only a message string.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

public class NetIOException extends CollaborationException
{
    public NetIOException (String message)
    {
	super (message);
    }
}
