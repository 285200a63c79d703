/*
 * A Destination whose UID is "topic-" plus name, "@" and location, e.g. "news" at "host" gives
 * "topic-news@host".
 */
package com.meltatra.im.net;

/**
 * Topic Destination. Topics are named multicast Destination.
 */

public class Topic extends Destination
{
    static final long serialVersionUID = 5179062016080775541L;
    

    public Topic (String name, String server)
    {
        super (name, server);
    }

    public Topic (String nameWithServer)
    {
	super (nameWithServer);
    }

    public String getUID()
    {
	return ("topic-" + _name + "@" + _location);
    }

}
