package com.meltatra.im.net;

import java.util.EventObject;

/******************************************************************
 * Connection event, such as a network error or the server closing
 * the connection.
*******************************************************************/

public class ConnectionEvent extends EventObject  {

    /**
     * Values for getType. NETWORK_ERROR is 1 and SERVER_CLOSED is 2.
     */
    public static int NETWORK_ERROR = 1;
    public static int SERVER_CLOSED = 2;

    private int type;
    CommandData cd;

    /*
    See ConnectionEvent.NETWORK_ERROR and
     ConnectionEvent.SERVER_CLOSED
     */
    public ConnectionEvent(String rname,int t,CommandData cd) {
	// The event source is the name string passed in, not a connection object.
	super(rname);
	this.type = t;
	this.cd = cd;
    }

    public CommandData  getSourceMessage(){
	return cd;
    }
    
    public int getType(){
	return this.type;
    }
}
