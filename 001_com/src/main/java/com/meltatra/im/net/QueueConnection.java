/*
 * Binds a ConnectionFactory to an iIMQueue destination; getQueue casts the stored destination
 * back, and toString appends the queue name to the parent's text.
 */
package com.meltatra.im.net;

public class QueueConnection extends Connection
{
    /**
     * iIMQueue connections.
     *
     */
    public QueueConnection (ConnectionFactory cf, iIMQueue queue) 
    {
        this.cf = cf;
	this.destination = queue;
    }

    /**
     * Access associated iIMQueue (destination in super-class)
     */
    public iIMQueue getQueue ()
    {
	return ((iIMQueue) destination);
    }

    public String toString ()
    {
        return (super.toString () + " iIMQueue Connection for " +
                destination.getName ());
    }

}
