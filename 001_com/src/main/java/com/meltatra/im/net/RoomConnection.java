/*
 * Binds a ConnectionFactory to a Room and relays user status changes in it: setUserStatus builds
 * one RoomUserEvent and passes it to each registered listener that is a RoomListener.
 */
package com.meltatra.im.net;

import java.util.Enumeration;
import java.util.EventListener;

public class RoomConnection extends Connection
{
    public static final int MODERATOR = 1;
    public static final int ARCHIVE = 16;

    /**
     * Room connections.
     *
     */
    public RoomConnection (ConnectionFactory cf, Room room) 
    {
        this.cf = cf;
	this.destination = room;
    }

    public String toString ()
    {
    	return (super.toString () + " Room Connection for " +
            destination.getName ());
    }

    
    public void setUserStatus (String userID, String status, String note, CommandData cd)
    {
        fireRoomUserStatus (userID, status, note, cd);
    }
    /**
     * Access associated Room (destination in super-class)
     */
    public Room getRoom ()
    {
	return ((Room) destination);
    }

    /**
     * Synchronized, so concurrent updates reach listeners one event at a time; a listener of any
     * other type gets nothing, only a console message, and the loop continues.
     */
    protected synchronized void fireRoomUserStatus (String userID, 
				String status, String note, CommandData cd) 
    {
        RoomUserEvent event = 
	    new RoomUserEvent (this, userID, status, note, cd);
        Enumeration e = changeListeners.elements ();

        while (e.hasMoreElements ()) {
            EventListener l = (EventListener) e.nextElement ();

 	    if (l instanceof RoomListener) {
		((RoomListener) l).roomUserStatusChange (event);
	    } else {
		 System.out.println("RoomConnection.fireRoomUserStatus(): room's listener is not instance of RoomListener");
	    }
        }
    }
}
