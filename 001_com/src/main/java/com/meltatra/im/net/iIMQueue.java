/*
 * A Destination whose UID is plain name@location; built from a user, it takes the user's name,
 * server and mail address.
 */
package com.meltatra.im.net;

public class iIMQueue extends Destination
{
    static final long serialVersionUID = 1140687086186974720L;

    public iIMQueue (String name, String server)
    {
        super (name, server);
    }

    public iIMQueue (iIMUser user)
    {
        super (user.getName(), user.getServer(), user.getMailaddr());
    }

    public iIMQueue (String nameWithServer)
    {
	super (nameWithServer);
    }

    public String getUID ()
    {
        return (_name + "@" + _location);
    }
}
