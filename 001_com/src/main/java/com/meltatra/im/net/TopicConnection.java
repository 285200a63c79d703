/*
 * Binds a ConnectionFactory to a Topic; getTopic casts the stored destination back, and toString
 * reports the topic name without the parent's text.
 */
package com.meltatra.im.net;

public class TopicConnection extends Connection
{
    /**
     * Topic Connections.
     *
     */
    public TopicConnection (ConnectionFactory cf, Topic topic) 
    {
        this.cf = cf;
	this.destination = topic;
    }

    /**
     * Access associated Topic (destination in super-class)
     */
    public Topic getTopic ()
    {
	return ((Topic) destination);
    }

    public String toString ()
    {
        return ("Topic Connection for " + destination.getName ());
    }
}
