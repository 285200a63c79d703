/*
 * A Destination whose UID is "room-" plus name, "@" and location, e.g. "lobby" at "host" gives
 * "room-lobby@host". It can be linked to another Room at construction; otherwise
 * getAssociatedConference returns null.
 */
package com.meltatra.im.net;

/**
 * Room Destination. Rooms are named multicast Destination.
 */

public class Room extends Destination
{
    static final long serialVersionUID = 488778519674410194L;
    private Room _associatedConference = null;

    public Room (String name, String server)
    {
        super (name, server);
    }

    public Room (String nameWithServer)
    {
	super (nameWithServer);
    }

    public Room (String name, String server, Room associatedConference)
    {
        super (name, server);
        _associatedConference = associatedConference;
    }

    public String getUID ()
    {
        return "room-" + _name + "@" + _location;
    }

    public Room getAssociatedConference ()
    {
        return _associatedConference;
    }
    
}
