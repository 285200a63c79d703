package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.util.Enumeration;
import java.util.Vector;

/******************************************************************
*  An abstract class that implemnts parts of what a connection should be able to do.
 * This is used to share the code among multipple Connection implementations.
 * <p>
 *
*******************************************************************/
public abstract class Connection {
    
    protected Vector changeListeners = new Vector(2) ;
    protected Destination destination;
    protected ConnectionFactory cf;
    
    private int startCnt; // how many times the start method has been called
    private boolean isStarted = false;	// has this object been started
    
    /**
     * Package-level hooks that forward to the listeners.
     */
    void addMessage(Message message,CommandData data){
	fireMessageAdded(message,data);
    }
    void delMessage(String messageID,CommandData data){
	fireMessageDeleted(messageID,data);
    }

    /**
       Get the name of the destination

       @return name of the destination
     */
    public String getName(){
      return destination.getName();
    }


    /**
       Get the destination this connection is connected to

       @return Destination
     */
    public Destination getDestination(){
      return destination;
    }

    /**
       Start a conversation with the client.
      */

    public void start() throws CollaborationException {
	// Starts with a null nickname.
	start(null);
    }

    /**
     * Start a conversation with the client.
     */

    public void start(String nickName)throws CollaborationException{
	// isStarted becomes true only if cf.start returns without throwing.
	startCnt++;
	this.cf.start(this,nickName);
	this.isStarted =true;
    }

    /**
     * Stop the conversation with remote end
     */
    public void stop() throws CollaborationException {
	// Calls cf.stop only once per start. If cf.stop throws, the connection still counts as
	// started.
	if(this.isStarted){
	    this.cf.stop(this);
	    this.isStarted = false;
	}
    }
    /**
     * is this connection been started ?
     */
    public boolean isStarted(){
	return this.isStarted;
    }
    
    /**
       Add a message change listener for message added and delete.
       @param ml MessageListener
    */
    public synchronized void addChangeListener(MessageListener ml){
	// A listener already present (by equals) is not added twice.
	if(!this.changeListeners.contains(ml))
	    this.changeListeners.addElement(ml);
    }
    public boolean hasChangeListener(){
        return !this.changeListeners.isEmpty();
    }

     /**
       Remove a message change listener for message added and delete.
       @param ml MessageListener
    */
    public synchronized void removeChangeListener(MessageListener ml){
	this.changeListeners.removeElement(ml);
    }

     /**
       get  message change listeners.
       @return enumeration of MessageListener objects
    */
    public synchronized Enumeration getChangeListeners(){
	// Returns a snapshot, so callers can iterate while listeners are added or removed.
	return ((Vector)changeListeners.clone()).elements();
    }

    protected void fireMessageAdded(Message message,CommandData cd){
        // Skips building the event when nobody listens. All listeners receive the same event
        // object, in registration order.
        if(changeListeners.isEmpty()) return;
	MessageEvent e = new MessageEvent(this, message,cd);
	Enumeration listeners = changeListeners.elements();
	while(listeners.hasMoreElements()) {
	    MessageListener l = (MessageListener)listeners.nextElement();
	    l.messageAdded(e);
	}
    }

    protected void fireMessageDeleted(String messageID,CommandData cd){
     
        // Same as fireMessageAdded, but the event carries only the message ID.
        if(changeListeners.isEmpty()) return;
	MessageEvent e = new MessageEvent(this, messageID,cd);

	Enumeration listeners = changeListeners.elements();
	while(listeners.hasMoreElements()) {
	    MessageListener l = (MessageListener)listeners.nextElement();
	    l.messageDeleted(e);
	}
    }
    /* Whether or not the messages exchanged in this connection are recorded   */
    protected boolean archive = false;

    public void setArchive(boolean  on){
        this.archive = on;
    }
    public boolean isArchiveEnabled(){
        return  this.archive ;
    }
    
}
