/*
 * Keeps one TCP socket to a messaging server and turns each public request into a protocol command
 * that is written and then matched with the server's reply. connect opens the socket. _connect
 * starts a reader thread, waits for the server's HELLO, then sends its own HELLO. login then
 * authenticates and may start a ping thread. Requests are serialized on replyLock: sendCommand
 * records the pending command, writes it, and readReply waits until the reader thread's onReply
 * stores the matching REPLY in a shared slot. Unrequested commands are routed by destination UID
 * to Connection objects in a hashtable, or to listener vectors. _close flags the connection down,
 * stops the pinger, closes streams and socket, and may notify connection status listeners.
 */
package com.meltatra.im.net;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OptionalDataException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A ConnectionFactory encapsulates the connection
 * to the server side functionality of Sun ONE Instant Messaging. <p>
 * 
 * Once the connection has been created, you can
 * <ul>
 * <li>Add a user status listener registration
 * <li>Add a message status listener registration
 * <li>Add a connection status listener registration
 * </ul>
 *
 */
public class ConnectionFactory
{
    /**
     * Public and not final; sayHello sends this value as the first three arguments of the client's
     * HELLO command.
     */
    public static String VERSION = "6.1";
    /**
     * Starts at 6.0 and is replaced when the server's HELLO arrives, with the float parsed from
     * netVer. getPrincipalsFromUIDs and saveDestinationProperties choose their path by comparing
     * against it.
     */
    private float  _serverVersion = (float)6.0;
        
    /**
     * constants for information in server 
     */

    // NETRC entry - main properties
    public static final String NMS  = "net.nms"; 
    /**
     * Keys read from the Properties passed to the constructor: NMS is "host" or "host:port" for
     * connect, USER and PASS are the credentials sent by auth, and SERV must be exactly "true" to
     * flag a server login.
     */
    public static final String USER = "net.user"; 
    public static final String PASS = "net.password"; 
    public static final String SERV = "net.server"; 
    /**
     * Read by auth with a default of "1" and parsed with new Integer, so a non-numeric value
     * throws NumberFormatException before anything is sent.
     */
    public static final String LOGINTYPE = "net.login";
    
    /* static constants for LOGINTYPE settings */
    
    /** a login type of 1 (one) designates a primary login for a user */
    public static final int LOGINTYPE_PRIMARY = 1;
    
    /** a login type of 2 (two) designates a secondary login for a user */
    public static final int LOGINTYPE_SECONDARY = 2;
   
    /** interval of time between ping instances in milliseconds */
    public static final String PING_INTERVAL = "net.pinginterval"; 
 
    /** Environment variable name to expand for setting user properties */
    public static final String USER_ENV_VAR = "net.user.property";   

    /** user cache */
    public static final String USER_CACHE = "net.user.cache";
   
    /** Archive enabled setting for the topic/room in question */
    public static final String SERVER_ARCHIVE_ENABLED = "net.archive.enabled";
    
    /** If "true" then try to use ssl encryption for the connection */
    public static final String USE_SSL = "net.use.ssl";
    
    
    //forward to email, pager, sms etc.
    public static final String FORWARD_EMAIL = "forward.email";
    
    //forward to email, pager, sms etc.
    public static final String FORWARD_EMAIL_ADDR = "forward.email.addr";
    
    public static final String FORWARD_PAGER = "forward.pager";
    //forward to email, pager, sms etc.

    public static final String FORWARD_PAGER_ADDR = "forward.pager.addr";
    
    public static final String FORWARD_SMS= "forward.sms";
    //forward to email, pager, sms etc.

    public static final String FORWARD_SMS_ADDR= "forward.sms.addr";
    
    //deliver messages to offline users as email, pager or sms
    public static final String DELIVER_OFFLINE_ALERTS = "alerts.offline.deliver";
    
    /**
     * iIM protocol message types
     */
    public static final String ID_MSGTYPE_URL = "net/url";
    public static final String ID_MSGTYPE_URLEX = "net/urlex";	
    public static final String ID_MSGTYPE_HTML = "net/html";
    public static final String ID_MSGTYPE_HTMLEX = "net/htmlex";	
    public static final String ID_MSGTYPE_TEXT = "net/text";
    public static final String ID_MSGTYPE_REPLY = "net/reply";
    public static final String ID_MSGTYPE_POLL = "net/poll";
    public static final String ID_MSGTYPE_POLL_REPLY = "net/pollreply";
    public static final String ID_MSGTYPE_STATUSALERT = "net/status";
    public static final String ID_MSGTYPE_EXTENDED = "net/extended";
    public static final String ID_MSGTYPE_CHAT = "net/chat";
    public static final String ID_MSGTYPE_CHATEX = "net/chatex";
    public static final String ID_MSGTYPE_TYPING = "net/typing";
    public static final String ID_MSGTYPE_TYPING_OFF = "net/typing_off";
    public static final String ID_MSGTYPE_MODCHAT = "net/moderated";
    public static final String ID_MSGTYPE_WHITEBOARD = "net/wb";
    public static final String ID_MSGTYPE_INVITE = "net/invite";
    public static final String ID_MSGTYPE_SEND_FILE = "net/sendfile";
    public static final String ID_MSGTYPE_RECEIVE_FILE = "net/recfile";
    public static final String ID_MSGTYPE_PLUGIN = "net/plugin";
    /**
     * Holds the same string as ID_MSGTYPE_WHITEBOARD, so the two constants compare equal.
     */
    public static final String ID_NEW_WB = "net/wb";

    public static final String ID_MSGTYPE_RELOAD = "net/reload";
    public static final String ID_MSGTYPE_UPDATE = "net/update";
    public static final String ID_MSGTYPE_MEDIA = "net/media";
    public static final String ID_MSGTYPE_REQUEST = "net/request";
    public static final String ID_MSGTYPE_ADVERTIZE = "net/advertize";
    
    public static final String ID_MSGTYPE_MESSAGE = "net/msg";

    /**
     * iIM protocol message field messages
     */
    public static final String ID_MSGFIELD_BODY = "BODY";
    public static final String ID_MSGFIELD_FILES = "FILES";
    public static final String ID_MSGFIELD_IMAGES = "IMAGES";
    
    
    public static final String SSO_PREFIX = "~~~";
    public static final String SSO_PORTALID_PREFIX = "^^^";
        
    /**
     * Method to return the addresses of any servers on the local
     * (broadcast) network
     */
    public static InetAddress[] findServers(int port) 
    {
    
	// A port of 0 selects 9909, the same default port that connect uses when NMS names no port.
	if (port == 0) port = 9909;
	Vector v = new Vector();
	try 
	{
	    // An unbound datagram socket takes an ephemeral local port; server answers come back to
	    // that port.
	    DatagramSocket ds = new DatagramSocket();
	    
	    // Each receive waits at most 2 s. The loop below ends only when no datagram arrives within
	    // 2 s, so the search lasts at least 2 s and grows while answers keep arriving.
	    ds.setSoTimeout(2000); // Block for a maximum of 2 second
	    
	    String msg = "WhereIsiIMMessageServer";
            byte b[] = msg.getBytes();
	    // The limited broadcast address reaches hosts on the local network segment; routers do not
	    // forward it.
	    InetAddress a1 = InetAddress.getByName("255.255.255.255");
	    DatagramPacket dgp = new DatagramPacket(b, b.length, a1, port);


	    ds.send(dgp);

    
	    // receive until the socket times out
	    try
	    {
	    while(true)
	    {
        // A new 255-byte buffer for each datagram; a longer datagram is truncated and then fails
        // the equality test below.
        byte buf[] = new byte[255];
        DatagramPacket p1 = new DatagramPacket(buf, buf.length);
        ds.receive(p1);
   
        // Decoded with the platform default charset, the same charset getBytes used for the probe.
        String s = new String(p1.getData(), 0, p1.getLength());
   
        // Only an exact match counts. Each answering datagram adds an entry, so a server that
        // answers twice appears twice in the result.
        if (s.equals("HereIsiIMMessageServer"))
            v.addElement(p1.getAddress());

	    }
	    }
	    catch (InterruptedIOException iioe) 
	    {
	    }
	}
	catch(Exception ioe) 
	{
	    // Any non-timeout failure, such as a socket or send error, ends the search; addresses
	    // already collected are still returned.
	    System.err.println("Error trying to find server");
	    }

	    
	 // Nothing found yields an empty array, never null.
	 InetAddress[] addrs = new InetAddress[v.size()];
	 v.copyInto(addrs);
	 return addrs;
	 }

    /**
     * Construct a new ConnectionFactory - 
     * @param p connection properties
     */
    public ConnectionFactory(Properties p) 
    {
	// The reference is kept, so later changes to p are seen by connect and auth, and
	// getAuthProperties returns this same object.
	props = p;
    }

    /**
     * Null until login succeeds, when _login sets it from the server's Config.
     */
    public String getServerName() { return currentServer; }	

    public String getServerVersionDisplayString ()
    { 
        StringBuffer str = new StringBuffer();
        // nmsVer and netVer are set by the HELLO handler; before the greeting both show as "null"
        // in this string.
        str.append("Sun ONE IM Server ").append(nmsVer)
        .append(" - protocol version ").append(netVer);
        return str.toString();
    }
   
    public String getiIMProtocolVersion () {return netVer;}
    
    public String getNMSVersion() {return nmsVer;}

    public String getNetVersion() {return netVer;}
	
    /** 
     * Create a connection to the server named in the properties
     * @exception UnknownHostException
     * @exception IOException
     * @exception NetIOException
     */
    public void connect() 
    throws UnknownHostException, IOException, CollaborationException
    {		
	String nms = props.getProperty(NMS, "localhost");

	/* if the user specifies a port number use that
	otherwise assume the default Port  */ 

	int port = 9909;
	// Splits at the first colon: "name:7000" gives host "name" and port 7000. Without a colon port
	// stays 9909; a non-numeric port throws NumberFormatException.
	int idx = nms.indexOf(':');
	if (idx != -1)
	{
	    String pstr = nms.substring(idx+1);
            port = Integer.parseInt(pstr);
	    nms = nms.substring(0, idx); 
	}		
	// The Socket constructor blocks until connected and passes UnknownHostException or IOException
	// straight to the caller.
	socket = new Socket(nms, port);
	_connect();
    }
        
    /**
     * Works on whatever socket the field holds, so a subclass can set socket itself and then call
     * this method.
     */
    protected void _connect()
    throws UnknownHostException, IOException, CollaborationException
    {	
	try 
	{
	    os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	    is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}
	catch (IOException ioe) 
	{
	    // On failure the socket is closed and all three fields cleared before the error is
	    // wrapped, so no half-open streams are left behind.
	    ioe.printStackTrace();
	    os = null;
	    is = null;
	    try {socket.close();} catch(Exception e) {}
	    socket = null;
	    throw new CollaborationException(ioe.toString() );
	}    
		
	// Must be true before the reader starts: readCommand throws when not connected, which would
	// end the reader at once.
	connected = true;
	// The reader runs readThread until readCommand throws; all unrequested server commands are
	// handled on this thread.
	Thread t = new Thread(new Runnable() 
	{ public void run() { readThread(); } });

	t.setName("cf - reader");
	t.start();

	// The HELLO handler sets bReceivedHello and notifies under this lock, and _close notifies it
	// too. Waiting in a loop under the same lock means a greeting that arrives before the wait is
	// still seen through the flag.
	synchronized(receivedHello)
	{
	    while (!bReceivedHello && connected)
	    {
		try 
		{
		    // An interruption is caught and the loop waits again. Any other wake-up without the
		    // greeting, whether the 30 s timeout or a notify from _close, leads to the check
		    // below.
		    receivedHello.wait(30000L); 
		}
		catch(Exception e) 
		{
		    e.printStackTrace();
		    continue;
		}
	        // With no greeting, the connection is closed without reporting to listeners and
	        // TimeoutException is thrown. This also happens when _close woke the wait; the second
	        // _close then returns at once.
	        if (!bReceivedHello)
	        {
	            _close("Timeout waiting for server greeting", false, 0);
	            throw new TimeoutException("Timeout waiting for server greeting");
	        }
	    }
	}
	
	// Reached with connected false only when the connection dropped before the wait loop first
	// tested its condition.
	if (!connected)
	{
	    throw new NetIOException("Error occured before receiving hello");
	    }
	    
	// The client's HELLO goes out only after the server's greeting, so netVer and nmsVer are
	// already set.
	sayHello();
    }
    
    /**
     * Sends HELLO through sendCommand and blocks for the answer. A failing reply code makes
     * sendCommand throw. A null reply means the connection dropped, and then this method closes
     * quietly and returns normally, leaving isConnected false.
     */
    void sayHello() 
    throws IOException, CollaborationException
    {
	/* say HELLO */
	CommandData reply;
	// The same VERSION string fills three arguments; the fourth is empty.
	reply = sendCommand(Command.create(Command.HELLO, VERSION, VERSION, VERSION, ""));

	// sendCommand has already thrown for replies that do not pair with HELLO, so here reply is
	// either null or a valid answer.
	if (reply != null && reply.command == Command.REPLY) return;
		 
	System.err.println("Invalid protocol ");
	_close("error at hello phase", false, 0);
    }
    
    /**
     * Runs auth and, only if it returns, records the server name and the logged-in user; a failure
     * leaves both unchanged.
     */
    Config _login() 
    throws CollaborationException, AuthenticationException
    {	
	Config config = null;
	config = auth();	

	// currentServer becomes the default server name for getQueues, getGroups, getServers and the
	// ACL methods.
	currentServer = config.server;
	nlu = config.me;
	
	return config;
    }
    	
	/**
	 * Authenticates and then may start the pinger. The user's PING_INTERVAL attribute replaces the
	 * 30000 ms default: "60000" pings every 60 s, "0" starts no pinger, and a non-numeric value
	 * throws NumberFormatException after authentication succeeded.
	 */
	public Config login() 
	throws CollaborationException, AuthenticationException
	{
	Config config = _login();
	    
	    // overridden by user properties
	    if (config.me != null) 
        {
            String s = config.me.getAttribute(PING_INTERVAL);
            if (s != null) pingInterval = Integer.parseInt(s);
        }

	    // A zero or negative interval disables pinging entirely.
	    if (pingInterval > 0)
	    {
		// The pinger loops while connected. _close interrupts it, the sleep throws, the exception
		// is swallowed, and the isConnected check then returns.
		pinger = new Thread(new Runnable()
		{
		    public void run()
		    {
			    while(isConnected()) 
			    {
		        	// The sleep comes first, so the first PING goes out one full interval after
		        	// login.
		        	try {Thread.sleep(pingInterval);} catch(Exception e) {}
		        	if (! isConnected() ) return;
				try
				{ 
					// dummy packet with null data
					CommandData cmd = Command.create(Command.PING);
		        	// writeCommand rather than sendCommand: PING waits for no reply and takes no
		        	// replyLock, so it can go out while a request waits; the two writes are
		        	// serialized on os. A write failure closes and reports the connection inside
		        	// writeCommand.
		        	writeCommand(cmd);
				}
				catch(Exception e) {}
		    }
			}
		});				
	    pinger.setName("cf - ping");
	    pinger.start();
	}
	    return config;
    }
	
    /**
     * Closes without reporting to listeners; if the connection is already closed, _close does
     * nothing.
     */
    protected void finalize() throws Throwable 
    {
		_close("finalize: Cleaning up ConnectionFactory", false, 
	    com.meltatra.im.net.ConnectionEvent.NETWORK_ERROR);
    }
   
    /* Is the current connection connected */
    public boolean isConnected()
    { return connected; }
	
    /**
     * Read the next command from the server, closing the connection on failure
     */
    private CommandData readCommand()
    throws CollaborationException
    {
	// Fails fast once _close has cleared the flag, which ends the reader thread's loop.
	if (! connected) throw new CollaborationException("not connected");
		
	try 
	{
	    // Blocks on the socket. Each failure below closes the connection with reporting and
	    // NETWORK_ERROR so listeners learn of the loss, then throws so readThread exits.
	    return c2n.readCommand(is);		
	}
	catch (ClassNotFoundException e) 
	{
	    _close(e.toString(), true,
	    com.meltatra.im.net.ConnectionEvent.NETWORK_ERROR);			
	    throw new CollaborationException("invalid class type");
	}
	catch (OptionalDataException e) 
	{
	    _close(e.toString(), true,
	    com.meltatra.im.net.ConnectionEvent.NETWORK_ERROR);		
	    throw new CollaborationException("invalid class format");
	}
        catch (IOException ioe) 
        {
	    _close(ioe.toString(), true,
	    com.meltatra.im.net.ConnectionEvent.NETWORK_ERROR);
            throw new CollaborationException(ioe.toString());
        }
    }
    
    
    /**
     * Writes one command without waiting for a reply; sendCommand adds the waiting, and the pinger
     * uses this method directly.
     */
    void writeCommand(CommandData cmd)
    throws CollaborationException
    {
	// Make sure that we don't try and send from the reader thread. 
	threadCheck(cmd);	

	if (! connected) throw new NetIOException("not connected");
		
	try 
	{
	    // Locking the output stream keeps the pinger and a request thread from interleaving the
	    // bytes of two commands.
	    synchronized(os)
	    {
	    	c2n.sendCommand(os, cmd);
	    }
	}
	catch(IOException ioe)
	{
		ioe.printStackTrace();
	    // A write failure closes with reporting, so connection status listeners get NETWORK_ERROR
	    // before the caller sees the exception.
	    _close(ioe.toString(), true,
	    com.meltatra.im.net.ConnectionEvent.NETWORK_ERROR);			
	    throw new NetIOException(ioe.toString());
	}
    }

    /**
     * A caller-requested close is not reported to connection status listeners.
     */
    public void close()
    { _close("User request", false, 0);	}
		
    /**
     * Tears the connection down once: after the first call connected is false and later calls
     * return early. The flag is cleared first so the pinger, readReply and the reader see it.
     * Closing the socket also unblocks the reader's pending read, which then fails and ends the
     * thread.
     */
    void _close(String reason, boolean report, int reason1)
    {
	if (reason == null) reason = "unknown";
	if (reason.equals("")) reason = "unknown";
		
	    // A null or empty reason has already become "unknown" at this point; a second close
	    // returns here without reporting again.
	    if (! connected) return;

	/* now close all the other stuff */
	    
	connected = false;
	// Wakes a thread still waiting in _connect for the greeting; that thread then throws
	// TimeoutException.
	synchronized(receivedHello) 
	{
	    if (!bReceivedHello)
				receivedHello.notify();
							}

	// close the ping thread
	try 
	{
	    // Interrupting the sleeping pinger makes it notice the closed flag at once rather than
	    // after a full interval.
	    if (pinger != null)
	    	pinger.interrupt();
	}
	catch(Exception e) {}	
	    
	    
	if (os != null) 
	{
	    	try {os.close();} catch(Exception e) {}
		os = null;
	}
		
	if (is != null) 
	{
		try {is.close();} catch(Exception e) {}
		is = null;
	}
		
	// Socket and streams are each closed inside their own try, so one failure does not stop the
	// rest of the cleanup.
	if (socket != null) 
	{
		try {socket.close();} catch(Exception e) {}
		socket = null;
	}
		
	// Listeners run on the thread that called _close, which is the reader thread for network
	// errors and BYE.
	if (report) fireConnectionLost(reason, reason1);
	}
	
	
    public Properties getAuthProperties() { return props; }

    /**
     * Builds the AUTH command from the properties, sends it and returns the Config carried in the
     * reply. Failures come out of sendCommand as CollaborationException.
     */
    private Config auth()
    throws CollaborationException, AuthenticationException
    {
	CommandData reply = null;
	CommandData cmd = null;
		
	    
	// Defaults are user "anonymous" and an empty password.
	String user = props.getProperty(USER, "anonymous");
	String pass = props.getProperty(PASS, "");
	Boolean bserver;
	String s = props.getProperty(SERV, "");
	// Only the exact string "true" sets the server flag; "TRUE" or "yes" give false.
	if (s.equals("true"))
	    bserver = new Boolean(true);
	else
	    bserver = new Boolean(false);

	String logintype;
	logintype = props.getProperty(LOGINTYPE, "1");
	Integer ilogintype = new Integer(logintype);
				
	// scramble up the passwords a bit
	char[] chArray = new char[user.length()];
	// Each character of the user name is XORed with one fixed constant and each password character
	// with another. The strings keep their length, and applying the same XOR again restores the
	// text.
	user.getChars(0, user.length(), chArray, 0);
	for(int i = 0; i < chArray.length;i++) chArray[i] ^= 0xba;
	    
	char[] cArray = new char[pass.length()];
	pass.getChars(0, pass.length(), cArray, 0);
	for(int i = 0; i < cArray.length;i++) cArray[i] ^= 0xbe;

	user = new String(chArray);
	pass = new String(cArray);
		
	    // Type 1 sends three AUTH arguments; every other number, including 2 for a secondary
	    // login, adds the type as a fourth argument.
	    if (ilogintype.intValue() != LOGINTYPE_PRIMARY )
	    {
	    cmd = Command.create(Command.AUTH,
			 user, pass, 
			 bserver, ilogintype);
	    }
	    else
	    {
	    cmd = Command.create(Command.AUTH,
					 user, pass, 
					 bserver);		
	    }
	
	try 
	{
	    // The Config is taken from the fourth reply argument, index 3.
	    reply = sendCommand(cmd);
	    return (Config) reply.args[3];
	}
	catch(CollaborationException ce) 
	{
	    // check for authentication failed reply
	    // and only throw an AuthenticationException for this case
	    if (ce.getMessage().startsWith("Authentication Failed"))
		throw new AuthenticationException(ce.getMessage());
			else
				throw ce;
		}
	}

    /**
     * Catch bad error messages to catch bad runtime errors
     * at the time they occur
     */
    private void threadCheck(CommandData cmd)
    {
	// The reader thread is recognized only by its name, "cf - reader", so any other thread with
	// that name is treated the same way.
	Thread t = Thread.currentThread();
	if (t.getName().equals("cf - reader") 
	&& cmd.command != Command.PING)
	{
	    System.err.println("ConnectionFactory calling network send in reader class : " + Command.toString(cmd));
	    throw new RuntimeException("programmer threading error");
	}
		
	// Threads whose names start with "AWT", such as the event dispatch thread, get a warning only;
	// the send still goes ahead.
	if (t.getName().startsWith("AWT"))
	{
		System.out.println("WARNING: sending data in the UI Thread : " + Command.toString(cmd));
	}
    }
		
    private void readThread()
    {

	// threadCheck depends on this exact name.
	Thread.currentThread().setName("cf - reader");

	try 
	{
	    // Each received command is handled before the next read. The catch ends the loop on any
	    // exception, including a runtime exception from handleCommand or a listener; only failures
	    // inside readCommand close the connection first.
	    while(true) 
	    {
		CommandData cmd = readCommand();
		handleCommand(cmd);
	    }
		}
		// terminate thread on readCommand exception
	catch (Exception e) { return; }
}
	
    /**
     * replyLock serializes whole request and reply exchanges; _reply is the handoff slot between
     * the reader and the waiting sender and is guarded by this object's own monitor.
     */
    Object replyLock = new Object();
    private CommandData _reply;

    /**
     * Runs on the reader thread and holds this object's monitor, the one readReply waits on. A
     * REPLY's args[0] carries the code of the command it answers.
     */
    synchronized void onReply(CommandData cmd)
    {
	String uid = "";
	if (nlu != null) uid = nlu.getUID();
	
	// A reply with no request in flight, such as one arriving after readReply timed out and
	// cleared _pendingCommand, is logged and dropped.
	if (_pendingCommand == null)
	{
	    System.err.println("ERROR: <" + uid + "> no pending request - ignoring reply to " + Command.toString(((Integer)cmd.args[0]).intValue()));
	    return;
	}

	// A reply to a different command is dropped, and the waiting sender keeps waiting until a
	// match or its timeout.
	if (((Integer)cmd.args[0]).intValue() != _pendingCommand.command)
	{
	    System.err.println("ERROR: <" + uid + "> request/reply mismatch - ignoring reply to " + Command.toString(((Integer)cmd.args[0]).intValue()));
	    return;
	}

	// An unconsumed earlier reply is overwritten here; the only trace is the log line.
	if (_reply != null)
	{
	    System.err.println("ERROR: <" + uid + "> writing over last reply: " + Command.toString( ((Integer)_reply.args[0]).intValue()));
	}
	_reply = cmd;
	// Wakes readReply's wait on the same monitor.
	notify();
		    
    }
	
    /**
     * Set and cleared by sendCommand under replyLock, cleared on timeout by readReply, and read by
     * onReply on the reader thread.
     */
    CommandData _pendingCommand;

    /**
     * Lock and flag pair for the greeting handshake between _connect and the HELLO handler.
     */
    Object receivedHello = new Object();
    Thread pinger = null;
    /**
     * Milliseconds between pings; login may replace it from the user's attributes, and zero or
     * less disables pinging.
     */
    int 	pingInterval = 30000; // 30 seconds of default inactivity

    /**
     * Handle a command from the network. <br>
     * This is called from the reader thread,
     * only here should <i>methods</i> that read the
     * network be accessed.
     */
    protected  void handleCommand(CommandData cmd)
    {
	// Runs on the reader thread, so any listener or Connection method called from here that tries
	// to send a non-PING command gets the RuntimeException from threadCheck.
	switch(cmd.command) 
	{
	    /* PING: no operation */
	    case Command.PING: break;
                
		/* REPLY: reply from server for a command we have
		 * sent, process in network thread.
		*/				
	    case Command.REPLY:	
	        // Only hands the reply to onReply; the sending thread does the rest of the checking.
	        onReply(cmd); 
	        break;

	    /* MSGADDED: add a new message to an existing connection */
	    case Command.MSGADDED:
		{	    
	        // args[0] is the destination and args[1] the message; the message goes to the
	        // Connection registered under the destination's UID.
	        Destination dest = (Destination) cmd.args[0];
	        if (dest == null) 
	        {
                System.err.println("ConnectionFactory.handleCommand(): invalid destination in MSGADDED command");
	            break;
		    }
		    Message msgEx = (Message) cmd.args[1];
		    Connection conn = findConnection(dest);
		    if (conn == null) 
		    {
			if (nlu != null)
			    System.err.println("ConnectionFactory.handleCommand(): " + nlu.getUID() + ": MSGADDED: no connection for " + dest.getUID());
			else
			    System.err.println("ConnectionFactory.handleCommand(): MSGADDED: no connection for " + dest.getName());
			// Returning here has the same effect as break, since nothing follows the switch.
			return;
		    }
		    conn.addMessage(msgEx, cmd);
	        }
	        break;

	    /* MSGDELED: remove the previously added message from an
	       existing connection 
	    */
	    case Command.MSGDELED:
	        {
	            // args[1] here is the message id rather than a Message.
	            Destination dest = (Destination) cmd.args[0];
	            if (dest == null) 
	            {
                    System.err.println("ConnectionFactory.handleCommand(): invalid destination in MSGDELED command");
	                break;
	                } 
	            String msgid = (String) cmd.args[1];	
	            Connection conn = findConnection(dest);
		    if (conn == null) 
		    {
			if (nlu != null)
			    System.err.println("ConnectionFactory.handleCommand(): " + nlu.getUID() + ": MSGDELED: no connection for " + dest.getName());
			else
			    System.err.println("ConnectionFactory.handleCommand(): MSGDELED: no connection for " + dest.getName());
			return;
		    }
		    conn.delMessage(msgid, cmd);
	        }
	        break;

	    /* USERSTATUS: server sent us a new status for a user */
	    case Command.USERSTATUS:
		{
		// args are uid, status, extra text and access; status and access are unboxed, so a null in
		// either throws NullPointerException, which ends the reader thread.
		String uid = (String) cmd.args[0]; 
		Integer status1 = (Integer) cmd.args[1];
		String extra1 = (String) cmd.args[2]; 
		Integer access1 = (Integer) cmd.args[3]; 
		fireUserStatus(uid, status1.intValue(), extra1, access1.intValue(), cmd);
		}
	        break;	
		
	    /* MSGSTATUS: status of message as a result of addMessage */
	    case Command.MSGSTATUS:
	        // The event's destination comes from args[4].
	        iIMQueue to 		= (iIMQueue) cmd.args[0];
	        Integer msgStatus 	= (Integer) cmd.args[1]; 
	        String msgid1 		= (String) cmd.args[2];
	        String extra2 		= (String) cmd.args[3];
	        fireMsgStatus((Destination) cmd.args[4], msgStatus, msgid1, extra2, cmd);
	        break;	

	    /* ROOM USERSTATUS: a user's status changed within a room */
	    case Command.ROOMUSERSTATUS:
		{
		// The Connection found is cast to RoomConnection; a room with no registered connection is
		// ignored.
		Room room = (Room) cmd.args[0];
		String uid = (String) cmd.args[1];
		String status = (String) cmd.args[2];
		String extra = null;
		// The extra text is optional and stays null when the server sends only three arguments.
		if (cmd.args.length > 3) extra = (String) cmd.args[3];
		RoomConnection conn = (RoomConnection) findConnection(room);
		if (conn == null) break;
		conn.setUserStatus(uid, status, extra, cmd);
		}
	        break;

	    /**
	     * HELLO
	     */
	    case Command.HELLO:
	        try 
	        {
	            // args[1] is the server version string and args[2] the protocol version. netVer
	            // joins the first and last characters of args[2] with a dot: "61" gives "6.1",
	            // "6.1" also gives "6.1", and a single "5" gives "5.5".
	            nmsVer = (String) cmd.args[1];
				String version = (String) cmd.args[2];
				// protocol version from the first and last characters
				netVer = "" + version.charAt(0) + "." + version.charAt(version.length() - 1); 
		        // A non-numeric result throws NumberFormatException; the catch closes without
		        // reporting, and the thread waiting in _connect then throws TimeoutException.
		        _serverVersion = Float.parseFloat(netVer);
				synchronized(receivedHello) 
				{
				    // Flag and notify happen under the lock that _connect waits on, so the
				    // greeting cannot be missed between its check and its wait.
				    bReceivedHello = true;
				    receivedHello.notify();
	        }
	        }
	        catch(Exception exp) 
	        {
	            exp.printStackTrace();
	            _close("error at hello phase: " + exp.toString(), false, 0);
	        }
			break;

	    /* SERVERCLOSE: the server is going down */
	    case Command.BYE:
	        // BYE is the only case that reports SERVER_CLOSED to connection status listeners.
	        _close("Server Close", true,
		    com.meltatra.im.net.ConnectionEvent.SERVER_CLOSED);
	        break;
			
	    default:
		// Unknown commands are only logged; the reader keeps running.
		System.err.println("ConnectionFactory.handleCommand(): Unknown command " + cmd.command);
	    }
	}
    
    /**
     * connected is set true only in _connect and false only in _close; reads, writes, the pinger
     * and readReply all check it.
     */
    boolean connected = false;
    boolean bReceivedHello = false;
    
    /**
     * Called by sendCommand while it holds replyLock. Returns the reply, or null when the
     * connection drops first, which callers turn into "No reply from server".
     */
    private CommandData readReply()
    throws CollaborationException
    {
    	// attempts rises after each wait of up to 5 s and the check allows waits for values 0
    	// through 5, so a silent server gives about 30 s before the timeout.
    	int attempts = 0;
    	while (connected && _reply == null)
    	{
    		if (attempts > 5)
    		{
    			_reply = null;
    			String uid = "null";
		    	if (_pendingCommand != null)
		    		uid = Command.toString(_pendingCommand);
		
				// Clearing the pending command makes a late reply get logged and dropped by
				// onReply instead of filling the slot for the next request.
				_pendingCommand = null;
				throw new TimeoutException("Timeout while waiting for server response to " + uid);
				}
			
		synchronized (this) 
		{	
		    // Testing _reply again under the monitor skips the wait when onReply stored it just
		    // before this thread took the lock.
		    try {if (_reply == null) wait(5000);attempts++;} catch(Exception e)
		    {System.err.println("WAIT interrupted " + e);}
			}
		}
		// The slot is emptied so the next request starts with no leftover reply.
		CommandData r = _reply;
		_reply = null;
		return r;
		}
		
    /**
     * Sends cmd and returns its reply, or null when the connection dropped while waiting. A
     * mismatched reply throws "protocol error", and a non-zero reply code throws with the server's
     * reply string, which is how auth sees "Authentication Failed".
     */
    public CommandData sendCommand(CommandData cmd)
    throws CollaborationException
    {
		CommandData reply = null;
		// Only one request is in flight at a time; other callers block here until the current
		// exchange ends.
		synchronized(replyLock)
		{
		    _pendingCommand = cmd;
		    writeCommand(cmd);
		    reply = readReply();
			_pendingCommand = null;
		}
		    
		if (reply == null)
			return null;
		    
		// onReply already matched the code in args[0]; this check goes through Command's own
		// pairing rule and also catches replies that are not REPLY commands.
		if (! Command.checkReplyCommand(cmd.command, reply))
		{
			if (reply.command == Command.REPLY)
				System.out.println("ERROR : Expected reply to : "
	    		+ Command.toString(cmd)
	    		+ " and got reply to "
	    		+ Command.toString(((Integer)reply.args[0]).intValue()));
			else
				System.out.println("ERROR : Expected reply to : "
	    		+ Command.toString(cmd)
	    		+ " and got " + Command.toString(reply));
			throw new CollaborationException("protocol error");	
		}
			
		// Zero means success; any other code ends the request with an exception carrying the
		// reply's string.
		if (Command.getReplyCode(reply) != 0)
		{
			throw new CollaborationException(Command.getReplyString(reply));
		}
			
		return reply;
    }
	
    protected java.net.Socket socket;
    private String        currentServer;
    protected java.util.Properties    props;
        
    private DataOutputStream os;
    private DataInputStream  is;
    private CommandToNet       c2n = new CommandToNet();  
    
    //This is set once the server sends its greeting
    private String netVer;
    private String nmsVer;
    
    iIMUser nlu;
		
    /**
     * Maps destination UID to its Connection; used by the reader thread through findConnection and
     * by callers through create and remove.
     */
    private Hashtable connHT = new Hashtable(10);
		
    /**
     * create a connection not already in the hashtable
     * space
     */ 
    public Connection createConnection(Destination dest)
    {	
		// check if already present in hashtable
		Connection conn = findConnection(dest);
		// A destination whose UID is already registered gets the existing Connection back, so
		// repeated calls share one object.
		if (conn != null) return conn;

		// new connection
		if (dest instanceof Topic)
	    	conn = new TopicConnection(this, (Topic) dest);
		else
		if (dest instanceof Room)
            conn = new RoomConnection(this, (Room) dest);
        else
        if (dest instanceof iIMQueue)
            conn = new QueueConnection(this, (iIMQueue) dest);
        else
	    {
    		// Any other Destination type is logged and yields null without registering anything.
    		System.err.println("Unknown Destination type"); 
			return null;
	    }
		
	    // Keyed by the new connection's own destination UID, the key findConnection and
	    // removeConnection use.
	    connHT.put(conn.getDestination().getUID(), conn);
	    return conn;
    }

    /**
     * Find the connection by its destination and uid 
     * @param dest destination
     * @return Connection for the named destination or null
     */
    public Connection findConnection(Destination dest)
    {	return (Connection) connHT.get(dest.getUID()); }
		
    /** remove any connection in the connection hashtable
     * for this destination
     */
	public void removeConnection(Destination d)
	{ connHT.remove(d.getUID());}
	
    /**
     * Get all topics from a server 
     * @param name name of server
     * @return array of topics
     */
    public Topic[] getTopics(String name) 
    throws CollaborationException
    {
	/* lookup topics */
	if (name == null || name.length() < 1) name = "*";
	// A null or empty name becomes the "*" wildcard, and the second argument is always "*".
	CommandData cmd = Command.create(Command.GETTOPICS, name, "*");
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Topic[]) Command.getReplyArg1(reply);
    }
	
    /**
     * Return a list of all rooms from a server 
     * @param name name of server
     * @return array of rooms
     */
    public Room[] getRooms(String name)
    throws CollaborationException
    {
	/* lookup rooms */
	if (name == null || name.length() < 1) name = "*";
	// The same GETROOMS command is sent with one argument here, two in searchRooms and three in
	// getManagedRooms.
	CommandData cmd = Command.create(Command.GETROOMS, name);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Room[]) Command.getReplyArg1(reply);
    }        
	
    /**
     * Return a list of all managed rooms
     * @param name name of server
     */
    public Room[] getManagedRooms(String name)
    throws CollaborationException
    {
	/* lookup rooms */
	if (name == null || name.length() < 1) name = "*";
	// Sends the current server name, then the name pattern, then the MANAGE access level; the
	// server name is null before login.
	CommandData cmd = Command.create(Command.GETROOMS, getServerName(), name, new Integer(DestinationAccessControlList.MANAGE));
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Room[]) Command.getReplyArg1(reply);
    } 
 
	
 
    /**
     * Return a list of all queues from a server 
     * @param name name of server
     * @return array of queues
     */
    public iIMQueue[] getQueues(String name)
    throws CollaborationException
    {
	/* lookup queues */
	if ((name == null) || name.equals("")) name = currentServer;
	// Unlike getTopics and getRooms, an empty name defaults to the current server name rather than
	// "*".
	CommandData cmd = Command.create(Command.GETQUEUES, name);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMQueue[]) Command.getReplyArg1(reply);
    }
        
    /*********************************************************
     * 
     *  presence - api
     * 
     *********************************************************/
    
    /**
     * Sign on to a destination
     * @param conn connection
     * @param nickName nickname to use for this destination and all messages submitted therein
     */
    void start(Connection conn, String nickName) 
    throws CollaborationException
    {
	// Sends the destination, nickname and the connection's archive flag.
	CommandData cmd = Command.create(Command.START, conn.getDestination(), nickName, new Boolean(conn.isArchiveEnabled()));
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
		// When the reply carries more than two arguments, its first reply argument is the access
		// level stored on the destination; a reply with two arguments leaves _access as it was.
		if (reply.args.length > 2)
		{		    
		    int a1 = ((Integer)Command.getReplyArg1(reply)).intValue();
		    conn.getDestination()._access  = a1;		    
		}
	}

    /**
     * Sign off from a destination
     * @param conn connection 
     */
    void stop(Connection conn) 
    throws CollaborationException
    {
	CommandData cmd;
	// Sends the destination with the connection's archive flag; a dropped connection becomes "No
	// reply from server".
	cmd = Command.create(Command.STOP, conn.getDestination(), new Boolean(conn.isArchiveEnabled()));
	if (sendCommand(cmd) == null) throw new CollaborationException("No reply from server");
        }

	public void setArchive(Destination dest, boolean set) 
	throws CollaborationException
	{
	CommandData cmd;
	cmd = Command.create(Command.ARCHIVE, dest, new Boolean(set));
	if (sendCommand(cmd) == null) throw new CollaborationException("No reply from server");
	}   
		
    /***********************************************************
     *
     * message - related methods
     *
     ***********************************************************/
	
    /**
     * Create a new message, post it to the system, then
     * attach it to it's relevant connection if it is a room
     * If the message is to a single user then do no connection processing, 
     */
    public void addMsg(Message msg) 
    throws CollaborationException
    {   
	// A message with no sender gets a queue built from the logged-in user.
	if (msg.getFrom() == null)
		{
	    iIMUser u = nlu;
	    msg.setFrom(new iIMQueue(u));
		}
	
	CommandData cmd = Command.create(Command.ADDMSG, msg);

	// For room messages the local room connections receive the message before the server is asked,
	// so the local copy exists even if sending then fails or times out; non-room destinations are
	// skipped here.
	if (msg instanceof RoomMsg)
	{	
	    Destination[] dest = msg.getTo();
	    if (dest.length > 0)
	    {
		for (int i = 0; i < dest.length; i++)
		{
		    Destination d = dest[i];
		    if (d instanceof Room)
		    {
			Connection conn = findConnection(d);
			if (conn == null)
			{
			    System.err.println("addMsg: no connection for " + d.getName());
			} else
			{
			    conn.addMessage(msg, cmd);
			}
		    }
		}
	    }	
	}
		
	// The command was built before the room connections got it, so they receive the same
	// CommandData that is sent.
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server"); 
    }

	/**
	 * Deliver a message locally to the room and topic connections it is addressed to.
	 * Only allowed when no user is logged in.
	 * @param msg message to deliver
	 * @param listener change listener detached while the message is delivered
	 * @throws CollaborationException
	 */
	public void addServerMsg(Message msg, MessageListener listener) 
	throws CollaborationException
	{   
	// Returns silently, after a log line, once a user is logged in; nothing is ever sent to the
	// server from this method.
	if (nlu != null)
	    {
	    System.err.println("addServerMsg: called by real user " + nlu.getUID());
			return;
	    }
		
	Destination[] dest = msg.getTo();
	if (dest.length > 0)
	    {
		for (int i = 0; i < dest.length; i++)
		{
		    Destination d = dest[i];
		// Only Room and Topic destinations are delivered to; queues and other types are skipped.
		if ((d instanceof Room || d instanceof Topic))
		{
			Connection conn = findConnection(d);
			if (conn == null)
			{
			    System.err.println("addServerMsg: no connection for " + d.getUID());
			} 
			else
			{
				// The command is built as a MSGADDED, the same shape the reader thread passes to
				// addMessage for server deliveries.
				CommandData cmd = Command.create(Command.MSGADDED, d, msg);
				// detach the listener while the message is delivered locally
				conn.removeChangeListener(listener);
				conn.addMessage(msg, cmd);
				conn.addChangeListener(listener);
	}
	}
	}
	}
      }
    
	/**
	 * Delete an existing Message from a destination
	 */
	public void delMsg(Destination to, Message m) 
	throws CollaborationException
	{
	// Identifies the message only by its id within the destination.
	CommandData cmd = Command.create(Command.DELMSG, to, m.getMsgid());
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
	}

	/**
	 * Mark a message as read
	 */
	public void markRead(Message m) 
	throws CollaborationException
	{
	// Sends the message id together with its sender.
	CommandData cmd = Command.create(Command.MARKREAD, m.getMsgid(), m.getFrom());
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
	}

	/***********************************************
	 * 
	 *  Misc
	 * 
	 ************************************************/
	/**
	 * Add a topic to the system
	 * @param t topic to add
	 */
    public void addTopic(Topic t) 
    throws CollaborationException
    {
	CommandData cmd = Command.create(Command.ADDTOPIC, t);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
    }
	
    /**
     * Add a room to the system
     * @param room room to add
     */
    public void addRoom(Room room, boolean autoStart) 
    throws CollaborationException
    {
	// The autoStart flag is passed to the server unchanged.
	CommandData cmd = Command.create(Command.ADDROOM, room, new Boolean(autoStart));
	if (sendCommand(cmd) == null)
    throw new CollaborationException("No reply from server");
    }
	
	public void setUserStatus(int iAccess, String extra)
	throws CollaborationException
	{	
	// Sends the access value and extra text for the logged-in user's own status.
	CommandData cmd = Command.create(Command.SETUSERSTATUS, new Integer(iAccess), extra);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
	}
	
    /**
     * Remove a room from the system
     * @param room room to remove
     */
    public void delRoom(Room room) 
    throws CollaborationException
    {
	CommandData cmd = Command.create(Command.REMOVEROOM, room);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
    }

    /**
     * Delete a topic from the system
     * @param t topic to delete
     */
    public void delTopic(Topic t) 
    throws CollaborationException
    {
	CommandData cmd = Command.create(Command.REMOVETOPIC, t);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
    }
	
    public Properties getUserSettings(iIMUser user) 
    throws CollaborationException
    { 
    CommandData cmd = Command.create(Command.GETSETTINGS, user);
    CommandData reply = sendCommand(cmd);
    if (reply == null) throw new CollaborationException("No reply from server");
	
    // The settings come back as a Properties object in the first reply argument.
    return (Properties)Command.getReplyArg1(reply);
    }
	    
    // save specific user preferences
    public void saveUserSettings(iIMUser u, java.util.Properties newSettings, boolean bSave)
    throws CollaborationException
    {
    CommandData cmd = Command.create(Command.SAVESETTINGS, u, newSettings, new Boolean(bSave));
    if (sendCommand(cmd) == null)
        throw new CollaborationException("No reply from server");
    }

    public iIMGroup[] getGroups(String name) 
    throws CollaborationException
    {
	// An empty name defaults to the current server name.
	if ((name == null) || name.equals("")) name = currentServer;
	CommandData cmd = Command.create(Command.GETGROUPS, name);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMGroup[]) Command.getReplyArg1(reply);
    }
	
    public boolean isMemberOf(iIMUser u, iIMGroup p) 
    throws CollaborationException
    {
	CommandData cmd = Command.create(Command.ISMEMBEROF, u, p);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	// The Boolean in the reply is unboxed; a null there throws NullPointerException.
	return ((Boolean)Command.getReplyArg1(reply)).booleanValue();	
    }


    public iIMUser getCurrentUser()
    { return nlu; }
	
    /**
     * get all servers on the back end
     */
    public String[] getServers()
    throws CollaborationException
    {
	// Always a single-element array holding the current server name, which is null before login.
	String[] servers = new String[1];
	servers[0] = currentServer;
	return servers;
    }
	
    public iIMGroup[] getiIMGroupsFromUIDs(String[] uids)
	throws CollaborationException
    {
	// The true flag travels with an array of UIDs, as in getiIMGroupFromUID.
	CommandData cmd = Command.create(Command.GETGROUPFROMID, new Boolean(true), uids);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMGroup[])Command.getReplyArg1(reply);
    }
	
    /**
     * get list of principals from ID subscribers list
     */
    public iIMPrincipal[] getPrincipalsFromUIDs(String[] uids)
	throws CollaborationException
    {
	// The default 6.0 and any positive server version take the GETANYFROMID path; a HELLO version
	// of "00" parses to 0.0 and falls back to a user-only lookup.
	if (_serverVersion > 0.0f)
	{
	CommandData cmd = Command.create(Command.GETANYFROMID, new Boolean(true), uids);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMPrincipal[])Command.getReplyArg1(reply);
	}
	else
	{
	    return getiIMUsersFromUIDs(uids);
	    }    
    }

    /**
     * get a group by name
     */
    public iIMGroup getiIMGroupFromUID(String id)
	throws CollaborationException
    {
	String[] uids = new String[1];
	uids[0] = id;
	CommandData cmd = Command.create(Command.GETGROUPFROMID, new Boolean(true), uids);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	iIMGroup[] r = (iIMGroup[])Command.getReplyArg1(reply);
	// Returns the first element only; an empty reply array throws ArrayIndexOutOfBoundsException.
	return r[0];
    }
	
    public iIMUser[] getiIMUsersFromUIDs(String[] ids)
	throws CollaborationException
    {
	// The Boolean is true with an array of ids here and in getiIMUserFromUID, and false with a
	// group name in getiIMUsersInGroup.
	CommandData cmd = Command.create(Command.GETUSERS, new Boolean(true), ids);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMUser[])Command.getReplyArg1(reply);
    }
	
    public UserSearchReply searchForiIMUsers(String s, String uid, boolean forceMMN)
	throws CollaborationException
    {
	// Sends a fixed "*" pattern, the uid and the forceMMN flag.
	CommandData cmd = Command.create(Command.USERSEARCH, "*", uid, new Boolean(forceMMN));
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (UserSearchReply) Command.getReplyArg1(reply);		
    }
    
    public Room[] searchRooms(String name, String description)
    throws CollaborationException
    {
	/* lookup rooms */
	if (name == null || name.length() < 1) name = "*";
	// Both name and description default to "*" when null or empty.
	if (description == null || description.length() < 1) description = "*";
	CommandData cmd = Command.create(Command.GETROOMS, name, description);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Room[]) Command.getReplyArg1(reply);	
    }
	
    public Topic[] searchTopics(String name, String description)
    throws CollaborationException
    { 
	if (name == null || name.length() < 1) name = "*";
	// Only the name gets a "*" default; the description is sent as given, null included.
	CommandData cmd = Command.create(Command.GETTOPICS, name, description);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Topic[]) Command.getReplyArg1(reply);	
    }

	public Topic[] getManagedTopics(String name) 
	throws CollaborationException
    {
	if (name == null || name.length() < 1) name = "*";
	// Same argument order as getManagedRooms: server name, name pattern, MANAGE access level.
	CommandData cmd = Command.create(Command.GETTOPICS, getServerName(), name, new Integer(DestinationAccessControlList.MANAGE));
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (Topic[]) Command.getReplyArg1(reply);	
    }
	
	
    /*************************************************************
     *   list-related functions 
     *
     *************************************************************/
    public iIMUser getiIMUserFromUID(String id)
    throws CollaborationException
    {
	String[] ids = new String[1];
	ids[0] = id;
	CommandData cmd = Command.create(Command.GETUSERS, new Boolean(true), ids);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	iIMUser[] r = (iIMUser[])Command.getReplyArg1(reply);
	// Returns the first element only; an empty reply array throws ArrayIndexOutOfBoundsException.
	return r[0];
    }

    public iIMUser[] getiIMUsersInGroup(String name)
    throws CollaborationException
    {
	// A single group name is sent instead of an id array, marked by the false flag.
	CommandData cmd = Command.create(Command.GETUSERS, new Boolean(false), name);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	return (iIMUser[]) Command.getReplyArg1(reply);
    }
    

    public UserStatus[] getUserStatus(iIMQueue[] q, boolean fetchExtra) 
    throws CollaborationException
    {
    // The reply carries three arrays that run parallel to q: status, extra text and access.
    CommandData cmd = Command.create(Command.WATCH, q, new Boolean(fetchExtra));
    CommandData reply = sendCommand(cmd);
    if (reply == null) throw new CollaborationException("No reply from server");	
    Integer[] statusArray = (Integer[]) Command.getReplyArg1(reply);
    String [] extraInfoArray  = (String[]) Command.getReplyArg2(reply);
    Integer[] accessArray  = (Integer[]) Command.getReplyArg3(reply);
    // Entry i combines element i of each array; with two queues, r[1] comes from statusArray[1],
    // extraInfoArray[1] and accessArray[1]. A shorter array throws ArrayIndexOutOfBoundsException.
    UserStatus[] r = new UserStatus[q.length];
    for (int i = 0; i < q.length; i++)
    {
        r[i] = new UserStatus(statusArray[i].intValue(), 
        extraInfoArray[i], 
        accessArray[i].intValue());
    }
    return r;
    }

    public UserStatus getUserStatus(iIMQueue q, boolean fetchExtra) 
    throws CollaborationException
    {
	iIMQueue[] a = new iIMQueue[1];
	a[0] = q;
	// Wraps the single queue in a one-element array and unwraps the single result.
	return getUserStatus(a, fetchExtra)[0];
    }

    /**
     * Fetch the access control lists for this server 
     */
    public BooleanAccessControlList getAdminACL(String server) 
    throws CollaborationException    
    {
	// Each server-wide ACL getter passes its action key with no target; getACL supplies the
	// current server when none is given.
	return (BooleanAccessControlList) getACL("admin", server, null);
    }

    public BooleanAccessControlList getTopicsAddDelACL(String server) 
    throws CollaborationException
    {
	return (BooleanAccessControlList) getACL("topicsAddDel", server, null);
    }
 
    public BooleanAccessControlList getSendAlertsACL(String server) 
    throws CollaborationException
    {
	return (BooleanAccessControlList) getACL("sendAlerts", server, null);
    }

    public BooleanAccessControlList getRoomsAddDelACL(String server) 
    throws CollaborationException
    {
	return (BooleanAccessControlList) getACL("roomsAddDel", server, null);
    }
 
    public BooleanAccessControlList getSaveUserSettingsACL(String server) 
    throws CollaborationException
    {
    return (BooleanAccessControlList) getACL("saveUserSettings", server, null);
    }

    public BooleanAccessControlList getWatchACL(String server) 
    throws CollaborationException
    {
    return (BooleanAccessControlList) getACL ("watch", server, null);
    }

    public DestinationAccessControlList getDestinationACL(Destination u) 
    throws CollaborationException
    {
    // The destination ACL is fetched from the destination's own location, with the destination as
    // target.
    return (DestinationAccessControlList) getACL("destination", u.getLocation(), u);
    }

    public BooleanAccessControlList getUserACL(String server, iIMUser u) 
    throws CollaborationException
    {
    return (BooleanAccessControlList) getACL("user", server, u);
    }

    public void setAdminACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "admin", server, null);
    }

    public void setTopicsAddDelACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "topicsAddDel", server, null);
    }

    public void setSendAlertsACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "sendAlerts", server, null);
    }

    public void setRoomsAddDelACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL (acl, "roomsAddDel", server, null);
    }
 
    public void setSaveUserSettingsACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "saveUserSettings", server, null);
    }
 
    public void setWatchACL(String server, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "watch", server, null);
    }

    public void setDestinationACL(DestinationAccessControlList acl, Destination u) 
    throws CollaborationException
    {
    setACL(acl, "destination", u.getLocation(), u);
    }

    public void saveDestinationProperties(Destination d)
    throws CollaborationException
    {
    	// Servers at version 3.0 or below get no request at all, and the method returns without
    	// error.
    	if (_serverVersion > 3.0f)
    	{
			String server = d.getLocation();
			if ((server == null) || server.equals("")) 
				server = currentServer;
		
			CommandData cmd = Command.create(Command.SAVEDESTPROPS, d);
			if (sendCommand(cmd) == null) 
				throw new CollaborationException("No reply from server");
		}
	}

    public void setUserACL(String server, iIMUser u, BooleanAccessControlList acl) 
    throws CollaborationException
    {
    setACL(acl, "user", server, u);
    }


    public boolean checkAdminACL(String server) 
    throws CollaborationException
    {
    // Server-wide checks pass no targets and use the first element of the returned array.
    return checkACL ("admin", server, null, 0)[0];
    }

    public boolean checkTopicsAddDelACL(String server) 
    throws CollaborationException
    {
    return checkACL("topicsAddDel", server, null, 0)[0];
    }
 
    public boolean checkSendAlertsACL(String server) 
    throws CollaborationException
    {
    return checkACL("sendAlerts", server, null, 0)[0];
    }

    public boolean checkRoomsAddDelACL(String server) 
    throws CollaborationException
    {
    return checkACL ("roomsAddDel", server, null, 0)[0];
    }
 
    public boolean checkSaveUserSettingsACL(String server) 
    throws CollaborationException
    {
    return checkACL("saveUserSettings", server, null, 0)[0];
    }

    public boolean checkWatchACL(String server) 
    throws CollaborationException
    {
    return checkACL("watch", server, null, 0)[0];
    }

    public boolean[] checkDestinationACL(String server, Destination[] d, int access) 
    throws CollaborationException
    {
    return checkACL("destination", server, d, access);
    }

    public boolean[] checkUserACL(String server, iIMUser[] u) 
    throws CollaborationException
    {
    return checkACL("user", server, u, 0);
    }
 
        /* generic marshaler for get/set ACL */
    private void setACL(Object acl, String action, String server, Object applyTo)
    throws CollaborationException
    {
	// A null or empty server name is replaced by the current server in setACL, getACL and checkACL
	// alike.
	if ((server == null) || server.equals("")) server = currentServer;
		
	CommandData cmd = Command.create(Command.SETACL, action, server, applyTo, acl);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
    }
	
    private Object getACL(String action, String server, Object applyTo)
    throws CollaborationException
    {
	if ((server == null) || server.equals("")) server = currentServer;
		
	CommandData cmd = Command.create(Command.GETACL, action, server, applyTo);
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	
	return Command.getReplyArg1(reply);        		
    }

    
	/**
	 * Sends the action, server, target array and access level, and returns the boolean array from
	 * the first reply argument.
	 */
	private boolean[] checkACL(String action, String server, Object[] applyTo, int access)
	throws CollaborationException
    {
	if ((server == null) || server.equals("")) server = currentServer;
	
	CommandData cmd = Command.create(Command.CHECKACL, action, server, applyTo, new Integer(access));
	CommandData reply = sendCommand(cmd);
	if (reply == null) throw new CollaborationException("No reply from server");
	
	return (boolean[])Command.getReplyArg1(reply);
    }
    
	    
	public void subscribe(Destination d, iIMPrincipal p)
	throws CollaborationException
	{
	CommandData cmd = Command.create(Command.SUBSCRIBE, d, p);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
	}

	public void unsubscribe(Destination d, iIMPrincipal p)
	throws CollaborationException
	{
	CommandData cmd = Command.create(Command.UNSUBSCRIBE, d, p);
	if (sendCommand(cmd) == null)
	    throw new CollaborationException("No reply from server");
	}

        /**
         * user status listeners
         * 
         */

    protected Vector userStatusListeners = new Vector(20);

	/**
	 * Copy-on-write: the vector is cloned, changed and swapped, so a fire method holding the old
	 * vector iterates a stable snapshot without locking. Adding a listener that is already present
	 * does nothing.
	 */
	synchronized public void addUserStatusListener(UserStatusListener listener)
	{ 
	if (userStatusListeners.contains(listener)) return;
		Vector v = (Vector) userStatusListeners.clone();
	v.addElement(listener); 
		userStatusListeners = v;
	}


	/**
	 * A listener that is not registered is ignored; otherwise the same clone and swap applies.
	 */
	synchronized public void removeUserStatusListener(UserStatusListener listener) 
	{ 
	if (! userStatusListeners.contains(listener)) return;
		Vector v = (Vector) userStatusListeners.clone();
	v.removeElement(listener); 
		userStatusListeners = v;
	}

protected void fireUserStatus(String uid, int status, String reason, 
		int access, CommandData reply)
	{

	// The field is read once, so listeners added or removed during delivery do not affect this
	// round.
	Vector v = userStatusListeners;
	int cnt = v.size();
	if (cnt == 0) return;
	UserStatus  us = new UserStatus(status, reason, access);
		// All listeners receive the same event object.
		UserEvent userEvent = new UserEvent(uid, us, reply);
	for (int i = 0; i < cnt; i++)
	{
			UserStatusListener l = (UserStatusListener) v.elementAt(i);
			l.userStatusChange(userEvent);
		}
	}

    /**
     **********************************************************
     * 
     *  msg status listeners
     *
     ***********************************************************
     */
    protected Vector msgStatusListeners = new Vector(5);

        /** add a listener for message status events */
	synchronized public void addMsgStatusListener(MsgStatusListener ml)
	{ 
	if (msgStatusListeners.contains(ml)) return;
		Vector v = (Vector) msgStatusListeners.clone();
	v.addElement(ml); 
		msgStatusListeners = v;
	}

        /** remove a listener for message status events */
	synchronized public void removeMsgStatusListener(MsgStatusListener ml)
	{ 
	if (! msgStatusListeners.contains(ml)) return;
		Vector v = (Vector) msgStatusListeners.clone();
	v.removeElement(ml);  
		msgStatusListeners = v;
	}

        /** sends a MessageStatusEvent to the listeners registered */
	protected void fireMsgStatus(Destination dest,
	    Integer status, String msgid, String extra, CommandData reply)
	{
	Vector v = msgStatusListeners;
	int cnt = v.size();
	if (cnt == 0) return;
	// The event constructor takes extra before msgid, the reverse of this method's parameter
	// order.
	MessageStatusEvent me = new MessageStatusEvent(dest, status,
                                                       extra, msgid, reply);
	for (int i = 0; i < cnt; i++)
	{
			MsgStatusListener	ml =
		(MsgStatusListener) v.elementAt(i);
		ml.msgStatusChange(me);
	}
	}





        /** 
         ****************************************************
          *  Connection status 
          *
          ****************************************************
          */

    protected Vector cfStatusListeners = new Vector(5);

    /**
     * Unlike the other two listener vectors, this one is changed in place, so the fire methods
     * clone it under the same lock before iterating.
     */
    synchronized public void addConnectionStatusListener(ConnectionStatusListener csl)
    { 
    if (cfStatusListeners.contains(csl)) return;
    cfStatusListeners.addElement(csl);
    }

    /**
     * Removing a listener that is not registered has no effect.
     */
    synchronized public void removeConnectionStatusListener(ConnectionStatusListener csl)
    { 
    cfStatusListeners.removeElement(csl); 
    }
	
    /**
     * @param reason description of why the connection was lost
     * @param reason1 reason code
     */
    protected void fireConnectionLost(String reason, int reason1)
    {
	Vector v;
	synchronized (this)
	{ 
		// Cloning under the lock lets listeners run without holding it, and a listener that
		// removes itself does not disturb the loop.
		v = (Vector) cfStatusListeners.clone();
	}
	int cnt = v.size();
	if (cnt == 0) return;
	// Connection-lost events carry no command, so the reply is null.
	com.meltatra.im.net.ConnectionEvent ce = 
		    new com.meltatra.im.net.ConnectionEvent(reason, reason1, null);
	for (int i = 0; i < cnt; i++)
	{
	com.meltatra.im.net.ConnectionStatusListener csl =
		(com.meltatra.im.net.ConnectionStatusListener) v.elementAt(i);
	csl.connectionLost(ce);
	}
    }
		
	/**
	 * Same snapshot delivery as fireConnectionLost, with code 0 and the triggering command
	 * attached.
	 */
	protected void fireUpdateAvailable(String msg, CommandData reply)
	{
	Vector v;
	synchronized (this)
	{ 
		v = (Vector) cfStatusListeners.clone();
	}
	int cnt = v.size();
	if (cnt == 0) return;
	ConnectionEvent ce = 
		    new ConnectionEvent(msg, 0, reply);
	for (int i = 0; i < cnt; i++)
	{
	ConnectionStatusListener csl =
		(ConnectionStatusListener) v.elementAt(i);
	csl.updateAvailable(ce);
	}
	}

/**
 * Computed once when the class loads and shared by all instances.
 */
protected static String processId;
public static final String JVMID_PROP = "com.meltatra.im.jvmid";

static 
{
    // The local host address plus "." plus the JVMID_PROP system property, defaulting to "jvm"; if
    // the address lookup fails, "ip." plus that property, defaulting to "pid".
    try {processId =  InetAddress.getLocalHost().getHostAddress() + "." +
             System.getProperty(JVMID_PROP, "jvm");}
    catch(Exception e) {processId = "ip." + System.getProperty(JVMID_PROP, "pid");}
}

}
