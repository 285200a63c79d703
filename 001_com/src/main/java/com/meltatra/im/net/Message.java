package com.meltatra.im.net;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Class representing one IM message.
 *
 */
public abstract class Message implements Serializable {
        
   
        
    /**
     * Fixed so that serialized messages stay readable by builds of this class with the same value;
     * changing it makes older serialized messages fail to deserialize.
     */
    static final long serialVersionUID = -6972605931843726119L;
  
    /**
     * The millisecond of the last generated id and how many ids were already handed out in it;
     * both are read and written only under timeLock.
     */
    static long lastTime = 0 ;
    static int lastTimeIndex = 0;
    static Object timeLock = new Object();     
    
    /**
     * Captured once when the class loads, so later calls to Locale.setDefault do not change the
     * language of new messages.
     */
    static Locale defaultLocale = Locale.getDefault();
    
    protected Destination from = null;
    protected Destination [] to = null;
	protected Date creationDate=new Date();
	protected Date expireDate=null;
	protected Date futureSendDate=null;
    protected String contentType=new String("net/html");

    protected String msgid ;

    protected String lang =  Locale.getDefault().toString() ; 

    protected String subject ="no subject";

    /**
     * The message body
     * ( Strings for text, Object[] for exchange, Hashtable for extended types )
     */
    protected Object body = null;

    /**
     * Not serialized, so a message received or restored from a stream always starts as unread.
     */
    protected transient boolean markRead = false;


    /**
     * Builds a msgid of the form iim.<processId>.<millis>.<index>. Three messages created in
     * millisecond 1000 get indices 0, 1 and 2; the index restarts at 0 when the millisecond
     * changes.
     */
    public Message() {

	long now = System.currentTimeMillis(); 
			
	int nowIdx = 0; // distinguishes messages created in the same millisecond

	// Without the lock, two threads in the same millisecond could read the same lastTimeIndex and
	// produce identical ids.
	synchronized (timeLock) {	
            if ( lastTime == now ) {
	        nowIdx = ++lastTimeIndex;
	    } else {
	        lastTime = now;
	        lastTimeIndex = 0;
	    }
	}

	StringBuffer sb = new StringBuffer("iim");
        sb.append('.');
        sb.append(ConnectionFactory.processId);
        sb.append('.');
	sb.append(Long.toString(now));
	sb.append('.');
	sb.append(nowIdx);

	msgid = sb.toString();

    // Overrides the lang set by the field initializer with the locale captured at class load.
    setLocale(defaultLocale);
    }


    public void markRead() {
        markRead = true;
    }

    public boolean isMarkedRead() {
        return markRead;
    }


    /**
     * get the subject (may be localized)
     * @return the message subject 
     */
    public String getSubject() {
        return subject ;
    } 


    /**
     * set the subject (may be localized)
     * @param subject the message subject
     */
    public void setSubject( String subject ) {
        this.subject = subject ;
    } 

    public Destination getFrom() {
        return from;
    }

    public void setFrom(Destination from) {
        this.from = from;
    }


    public void setTo(Destination[] to) {
        this.to = to;
    }


    /**
     * A null or empty list starts a one-element array; otherwise a new array one longer is built,
     * so an array earlier passed to setTo or returned by getTo is left unchanged.
     */
    public void addTo(Destination to) {
        if ( this.to == null || this.to.length == 0 ){
	    this.to = new Destination[] { to };
        } else {
	    Destination [] to_tmp = new Destination[this.to.length + 1 ] ;
	    System.arraycopy( this.to , 0 , to_tmp , 0 , this.to.length) ;
	    to_tmp[this.to.length] = to ;
	    this.to = to_tmp;
	}
    }

    public Destination [] getTo() {
        return to;
    }




    /**
     * get the message body
     * @return the Object stored
     */
    public Object getBody() {  
        return body ;
    } 


    /**
     * set the message body
     * @param obj the body to store
     */
    public void setBody( Object obj ) {  
        this.body = obj ;
    } 


    /**
     * set the text of this message
     * @param text the new message text
     */
    public void setText( String text ){

	String ct = getContentType();

        if ( ct.equals("net/htmlex") ) {
            Hashtable h = (Hashtable) getBody();
            h.put( Message.ID_BODY , text );

	} else if ( ct.equals("net/url")) {
            try {
                body = new URL(text);
	    } catch (MalformedURLException eat){}

	} else if ( ct.equals("net/urlex")) {
            Hashtable h = (Hashtable) getBody();
            try {
                h.put( Message.ID_BODY , new URL(text) );
	    } catch (MalformedURLException eat){}

	} else if ( ct.equals("net/chatex") || ct.equals("net/invite")) {
            Object [] obj_arr = (Object[]) getBody();
            obj_arr[0] = text ;

	} else { // plain, html, snapshot, ...
            body = text;
	}

    }



    /**
     * get the content type of the message
     * @return the type
     */
    public String getContentType() {
	return contentType;
    }


    
    /**
     * set the content type for this message
     */
    public void setContentType(String contentType) {
	this.contentType=contentType;
    }


    /**
     * Get the creation date of the message
     * @return a <code>java.util.Date</code>
     */
    public Date getCreationDate() {
	return creationDate;
    }

    
    /**
     * Set the creation date of the message
     * @param creationDate a <code>java.util.Date</code>.       
     */
    public void setCreationDate(Date creationDate) {
	this.creationDate=creationDate;
    }

    /**
     * Get the expiration date of the message
     * @return a <code>java.util.Date</code>
     */
    public Date getExpireDate() {
	return expireDate;
    }

    
    /**
     * Set the expiration date of the message
     * @param expireDate a <code>java.util.Date</code>.
     */
    public void setExpireDate(Date expireDate) {
	this.expireDate=expireDate;
    }

    /**
     * Get the send date of the message
     * @return a <code>java.util.Date</code>
     */
    public Date getFutureSendDate() {
	return futureSendDate;
    }

    
    /**
     * Set the send date of the message
     * @param futureSendDate a <code>java.util.Date</code>.
     */
    public void setFutureSendDate(Date futureSendDate) {
	this.futureSendDate=futureSendDate;
    }



    /**
     * Get the message id of the message
     * @return a String
     */
    public String getMsgid() {
	return msgid;
    }

    
    /**
     * Set the message id of the message 
     * @param msgid a String
     */
    public void setMsgid(String msgid) {
	this.msgid=msgid;
    }




    /**
     * Dump as string
     */
    public String toString() {
        return toString(this);
    }


    /**
     * Returns null for a null message. The casts assume the body has the shape that goes with the
     * content type. Unknown types fall back to body.toString(). A poll with subject "Lunch" and
     * options "A" and "B" gives "Poll: Lunch\nA\nB\n".
     */
    public final static String toString(Message msg) {

	if (msg == null ) return null ;

	String ct = msg.getContentType();

	if ( ct.equals("net/html") ) {
	    return (String) msg.getBody();
	} else if ( ct.equals("net/htmlex") ){
	    return (String) ((Hashtable) msg.getBody()).get(Message.ID_BODY);
	} else if ( ct.equals("net/text") ){
	    return (String) msg.getBody();
	} else if ( ct.equals("net/url") ){
	    return ((URL) msg.getBody()).toString();
	} else if ( ct.equals("net/urlex") ){
	    return ((URL) ((Hashtable) msg.getBody()).get(Message.ID_BODY)).toString();
	} else if ( ct.equals("net/reply") ) {
	    return "Reply: "+(String)msg.getBody();
        } else if ( ct.equals("net/chat") ) {
	    return (String)msg.getBody();
        } else if ( ct.equals("net/chatex") ) {
	    return (String) ((Object[]) msg.getBody())[0];
        } else if ( ct.equals("net/typing") ) {
	    return "Typing" ;
	} else if ( ct.equals("net/typing_off") ) {
	    return "Typing-Off" ;
	} else if ( ct.equals("net/wb") ) {
            return "WhiteBoard" ;
        } else if ( ct.equals("net/wb") ) {
            return "WhiteBoard Invite" ;
        } else if ( ct.equals("net/invite") ) {
            return (String) ((Object[]) msg.getBody())[0];
        } else if ( ct.equals("net/poll") ) {
	    StringBuffer sb = new StringBuffer("Poll: "+msg.getSubject()  );
            Vector v = ((Vector) ((Hashtable) msg.getBody()).get(Message.ID_BODY));
            for ( int i = 0 ; i < v.size() ; i++ ) {
	        sb.append( '\n' );
		sb.append( (String) v.elementAt(i) );
	    }
	    sb.append( '\n' );
	    return sb.toString(); 
        } else if ( ct.equals("net/pollreply") ) {
	    return "Poll reply: "+(String)msg.getBody();  
	} else {
	    return msg.getBody().toString(); // have to get something
	}
    }







    /**
     * @return a Map with attachements names as keys and contents as values or null
     */
    public Map getAttachments() {
	return getAttachments(this);
    }



    /**
     * returns the attachments as Map
     * Returns null for plain messages, in case of exchange a map
     * containing at most one entry, otherwise the attachments table
     * of the message body.
     * @param msg the message from which to return the attachment
     * @return a Map with attachments names as keys and contents as values or null
     */
    public static Map getAttachments(Message msg){

	String ct = msg.getContentType();

	if ( ct.equals("net/htmlex") || ct.equals("net/urlex") ) {
            Hashtable h = (Hashtable) msg.getBody();
	    return (Hashtable) h.get(Message.ID_FILES);
        } else if ( ct.equals("net/chatex") || ct.equals("net/invite") ) {
            Object [] obj_arr = (Object[]) msg.getBody();
	    if ( obj_arr.length > 3 && obj_arr[2] != null && obj_arr[3] != null ) {
	        HashMap h = new HashMap(3);
	        h.put( (String) obj_arr[2] , obj_arr[3] );
	        return h;
	    } else {
	        return null ;
	    }
        }
	
	return null ;

    }



    /**
     *  print the filename of an exchange attachment on the console.
     */
    public void printAttachments(){

	if ( contentType.equals("net/htmlex") || contentType.equals("net/urlex") ) {
            Hashtable h = (Hashtable) body ;
        } else if ( contentType.equals("net/chatex") || contentType.equals("net/invite") ) {
            Object [] obj_arr = (Object[]) body ;
	    if ( obj_arr.length > 2 && obj_arr[2] != null ) {
	        System.out.println( (String) obj_arr[2] ); 
	    }
        }
    }

    
    /** Fill attachements
     * WARNING: if there is already one for this name, it is replaced ( according to hashtable put )
     */
    public void addAttachment(String fileName, byte[] data){

	if ( contentType.equals("net/htmlex") || contentType.equals("net/urlex") ) {
            Hashtable h = (Hashtable) ((Hashtable) body).get(Message.ID_FILES);
            h.put(fileName,data);
        } else if ( contentType.equals("net/chatex") || contentType.equals("net/invite") ) {
            Object [] obj_arr = (Object[]) body ;
	    if ( obj_arr.length > 3 ) {
	        obj_arr[2] = fileName ;
	        obj_arr[3] = data ;
	    }
        }

    }



    /** change the name of an attachment
     */
    public void renameAttachment(String oldName, String newName){
	if ( contentType.equals("net/htmlex") || contentType.equals("net/urlex") ) {
            Hashtable h = (Hashtable) ((Hashtable) body).get(Message.ID_FILES);
	    Object data = h.remove(oldName);
	    if ( data != null ) {
                h.put(newName, data );	
	    }
        } else if ( contentType.equals("net/chatex") || contentType.equals("net/invite") ) {
            Object [] obj_arr = (Object[]) body ;
	    if ( obj_arr.length > 2 ) {
	        obj_arr[2] = newName ;
	    }
        }
	return ;
    }


    /**
     * remove an attachment from this message
     */
    public void removeAttachment(String fileName){
 
	if ( contentType.equals("net/htmlex") || contentType.equals("net/urlex") ) {
            Hashtable h = (Hashtable) ((Hashtable) body).get(Message.ID_FILES);
            h.remove(fileName);
        } else if ( contentType.equals("net/chatex") ) {
	    contentType = "net/chat" ;
            Object [] obj_arr = (Object[]) body ;
	    body = obj_arr[0];
        } else if ( contentType.equals("net/invite") ) {
            Object [] obj_arr = (Object[]) body ;
	    if ( obj_arr.length > 3 ) {
	        obj_arr[2] = null ;
	        obj_arr[3] = null ;
	    }
        }
    }


    /**
     * set the language for this message 
     */
    public void setLocale( Locale locale) {
	// Stored in Locale.toString form, for example "en_US" for Locale.US.
	this.lang = locale.toString() ;
    }

    /**
     * get the language of this message as string
     */
    public String getLangTag() {
	return this.lang ;
    }


    /**
     * Key under which Hashtable bodies keep the message text.
     */
    public static final String ID_BODY = "BODY";
    /**
     * Key under which Hashtable bodies keep the nested attachment table, mapping names to data.
     */
    private static final String ID_FILES = "FILES";

}
