package com.meltatra.im.net;

import java.util.EventObject;

/**
 * Room member status change. Its source is the RoomConnection it came from.
 */
public class RoomUserEvent extends EventObject 
{
    String status;
    String uid;
    String note;
    CommandData cd;

    /**
     * Specify user id, and status associated with the RoomUserEvent.
     */
    public RoomUserEvent (RoomConnection rc, String uid, String status,
	String note, CommandData cd)
    {
        super (rc);
        this.status = status;
        this.uid = uid;
        this.note  = note;
        this.cd = cd;
    }

    /**
     * Access status of user.
     */
    public String getStatus () 
    {
        return (status);
    }

    /** 
     * Access user id
     */
    public String getUID ()
    {
        return (uid);
    }

    /** 
     * Access room connection of room on which this event was raised.
     */
    public RoomConnection getRoomConnection ()
    {
        // The cast holds because the only constructor takes a RoomConnection as the source.
        return ((RoomConnection) source);
    }

    /**
     * Access message that caused this callback.
     */
    public CommandData getSourceMessage()
    {
        return (cd);
    }
    
    /**
     * Access note text if any.
     */
    public String getNote()
    {
        return (note);
    }
}
