package com.meltatra.im.net;

import java.util.EventObject;

/**
 * UserEvent is notification of status change of a user.
 */
public class UserEvent extends EventObject 
{
    UserStatus status;
    CommandData cd;

    /**
     * Specify user id, and status associated with the UserEvent.
     */
    public UserEvent (String uid, UserStatus status, CommandData cd)
    {
        // uid becomes the event source, so it must not be null; EventObject rejects a null source.
        super (uid);
        this.status = status;
        this.cd = cd;
    }

    /**
     * Access message that caused this callback if any.
     */
    public CommandData getSourceMessage()
    {
        return (cd);
    }
	
	/**
	 * Access status of user.
	 */
    public UserStatus getStatus () 
    {
        return (status);
    }

	/** 
	 * Access user id
	 */
    public String getUID ()
    {
        return ((String) getSource ());
    }
}
