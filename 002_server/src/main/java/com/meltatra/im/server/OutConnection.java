/*
 * Drives one outgoing XMPP server-to-server stream. The constructor fixes the peer domain and the
 * TLS policy. connect() resolves the address and opens a non-blocking socket registered with the
 * "s2s-out" select worker, with this object as status, packet and features listener. open() sends
 * the stream header and arms a 5-second fallback timer. The listener callbacks then negotiate:
 * received features lead either to StartTLS (starttls(), handshake, stream reopen) or to
 * initiateDialback(), and the timer starts dialback itself if no features come. The flags and the
 * shared timerTask, guarded by this object's lock, keep dialback from starting twice or racing
 * TLS; close() and disconnected() reset them and release the channel.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesEvent;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.netbeans.lib.collab.util.BufferedByteChannel;
import org.netbeans.lib.collab.util.HostPort;
import org.netbeans.lib.collab.util.SRVLookup;
import org.netbeans.lib.collab.util.SelectWorker;

class OutConnection
    extends StreamEndPoint
    implements Runnable,StreamStatusListener,PacketListener,StreamFeaturesListener, SecureByteChannelListener
{
    private static final String SERVERID="iim_server.serverid";
    private static final String PASSWORD="iim_server.password";
    private static JSOImplementation jso =JSOImplementation.getInstance(); 
    boolean _doNotRetry=false;
    private volatile boolean _negotiated=false;
    private volatile boolean dialbackInitiated =false;//used to detect multiple calls to initiateDialback
    private static String _serverid;
    private static String _password;
    /**
     * Send buffer size from iim_server.net.sndbuf; the default 0 leaves the socket's own size,
     * because connect() applies it only when positive.
     */
    private static int _sndbuf=0;
    private static ServerConfig sc = ServerConfig.getServerConfig();
    SelectWorker channelManager = ThreadPoolManager.getSelectWorker("s2s-out");
    private static long featureWaitTime;//wait this many milliseconds for features before initiating dialback
    /**
     * One Timer thread, shared by every OutConnection, runs all the dialback fallback tasks.
     */
    private static Timer timer;
    private static Random random;
    String domain; //remote host name for connect, peer's domain
    /**
     * Starts from the global StartTLS setting; the constructor narrows it with the caller's usessl
     * argument.
     */
    boolean useStartTLS = SSLContextManager.useStartTLS();
    boolean requireTLS;
    /**
     * Secure wrapper around the socket, set by connect() only when StartTLS is in use and cleared
     * again by disconnected().
     */
    SecureByteChannel _sbc;
    /**
     * Pending fallback task from registerTimer(); it is read and replaced only under this object's
     * lock.
     */
    private DialbackInitialiseTimerTask timerTask =null;
    /**
     * Explicit host and port, with port 5269 as the default; when null, connect() uses an SRV
     * lookup for the domain.
     */
    HostPort hp =null;
    String _streamID=null;
    /**
     * Handle returned by the select worker's register call, cancelled in disconnected().
     */
    Object _selectionKey=null;
    boolean dialbackComplete=false;
    boolean running=true;
    SocketChannel sockCh;
    
    static
    {
        _serverid=sc.getSetting(SERVERID,"");
        _password=sc.getSetting(PASSWORD,"");
        // Integer.parseInt throws NumberFormatException during class initialisation if this
        // setting is not a number.
        _sndbuf=Integer.parseInt(sc.getSetting("iim_server.net.sndbuf","0"));
        featureWaitTime=5000;
        timer = new Timer();
        random = new Random();
    }
    
    /** Infer domain from host argument. */
    private static String inferDomain(String host, String domain) 
	throws IllegalArgumentException 
    {
	// With a host, a null domain becomes the host name HostPort takes from it, e.g. host
	// "a.example" with null domain gives "a.example", while domain "b.example" would be returned
	// unchanged.
	if (host != null) {           // deduce host part
	    HostPort hp = new HostPort(host, 5269);
	    if (domain == null)
		return hp.getHostName();  // deduce domain part
	} else if (domain == null) {
	    // Neither a host nor a domain leaves nothing to connect to.
	    throw new IllegalArgumentException(
		"Missing remote domain or host");
	}
	return domain;
    }
    
    
    /** 
     * Create connection to remote server on host given by
     * host if not null, else host implied by domain. */
    protected OutConnection(String host,String domain, boolean usessl, boolean requiressl)
    throws IllegalArgumentException
    {
        // The JID holds only the inferred peer domain, so domain below is that same value.
        super(new JID(inferDomain(host, domain)));
        this.domain=getJID().getDomain();
        serverSession = true;
        setWorker(ThreadPoolManager.getWorker("s2s-out"));

        // Only an explicit host pins the address; otherwise connect() resolves it through SRV.
        if (host != null)
            hp = new HostPort(host, 5269);

        // use StartTLS ? 
        if (!usessl && requiressl)
            throw new IllegalArgumentException("Cannot require and disable SSL usage at the same time");
        // TLS is tried only when both the caller and the global setting allow it; requireTLS is
        // kept apart so featuresReported() can refuse a peer without TLS.
        this.useStartTLS=usessl&&useStartTLS;
        this.requireTLS=requiressl;

    }
    
    /**
     * Worker entry point, queued by statusChanged() so that input arriving after the peer's header
     * is read.
     */
    public void run()
    {
        if(Log.dbgon())
            Log.debug(getClass().getName()+ "["+getJID()+"] processing. channel="+sockCh);
        process();
        if(Log.dbgon())
            Log.debug(getClass().getName()+ "["+getJID()+"] processed. channel="+sockCh);
    }
    
    public void process()
    {
        Stream stream = getStream();
        if(stream==null)
        {
            if(Log.dbgon()) Log.debug("OutConnection["+getJID()+"] no stream");
            disconnected();
            return;
        }
        //close all connections if the input stream is not in required status
        Stream.Status instat = stream.getInboundStatus();
        // No stream, or an inbound side that is no longer connected, means the connection is gone,
        // so listeners and the selection key are released instead of reading.
        if (!instat.isConnected())
        {
            if(Log.dbgon()) Log.debug("OutConnection["+getJID()+"] not connected");
            disconnected();
            return;
        }

        try
        {
            // Reads and dispatches pending input, which fires the listener callbacks below; only a
            // successful pass updates lastActivity.
            stream.process();
            lastActivity =LazyDate.getDate().getTime();
        }
        catch (StreamException e)
        {
            if(Log.dbgon()) Log.debug("OutConn: stream.process() failed");
            Log.printStackTrace(e);
            // A read failure tears down both directions.
            close();
        }
    }
    
    public String getName()
    {
        return domain;
    }
    
    public boolean isConnected()
    {
        Stream stream = getStream();
        if (stream != null)
        {
            Stream.Status instat = stream.getInboundStatus();
            Stream.Status outstat = stream.getOutboundStatus();
            // True only when both directions have reached opened, not merely connected.
            return instat.isOpened()&&outstat.isOpened();
        }
        return false;
    }
    
    public String getStreamID()
    {
        return _streamID;
    }
    
    ByteChannel connect()
    throws UnknownHostException,IOException,
    StreamException,InstantiationException, IllegalAccessException,
    InvocationTargetException 
    {
        // Create outgoing server stream
        Stream stream = jso.createStream("jabber:server");
        // Each call installs a new stream, replacing any earlier one.
        setStream(stream);
        
        //    if host or host:port is given, use it, use SRV lookup otherwise
        InetSocketAddress isa =null;
        // With hp set, e.g. from "a.example", the port is 5269; with hp null the SRV record for
        // domain supplies both host and port.
        if(hp!=null) isa= new InetSocketAddress(hp.getHostName(),hp.getPort()); 
        else isa=SRVLookup.XMPPServer(domain);
        
        sockCh =SocketChannel.open(isa);
        
        //prepare buffered channel
        BufferedByteChannel chan=null;
        // With StartTLS the buffer sits on the secure wrapper, so the later startClient()
        // handshake runs beneath the stream; otherwise it wraps the raw socket.
        if(useStartTLS) 
        {
            _sbc=SSLContextManager.getChannel(sockCh);
            chan = new BufferedByteChannel(_sbc, channelManager);
        }
        else chan = new BufferedByteChannel(sockCh, channelManager);
        
        //register with select worker to manage read/write
        sockCh.configureBlocking(false);
        if(_sndbuf>0) sockCh.socket().setSendBufferSize(_sndbuf);
        // The returned key is kept so disconnected() can cancel this registration.
        _selectionKey= channelManager.register(sockCh, this, chan);
        
        // Listeners are attached before stream.connect() so that no early status, packet or
        // features event is missed.
        stream.addStreamStatusListener(this);//get opened/closed stuff
        stream.addPacketListener(this);//notify about transferred packets
        stream.addStreamFeaturesListener(this);//notify about features
        ChannelStreamSource strmSource = new ChannelStreamSource(chan);
        stream.connect(strmSource);
        setChannel(chan);
        Log.info(getClass().getName()+ "["+getJID()+"] Connected channel "+sockCh);
        return chan;
    }
    
    void open()
    throws IOException, StreamException
    {
        //open server-to-server stream
        Stream stream=getStream();
        // open() needs a prior connect(); without one, state is cleaned up and the caller gets an
        // IOException.
        if(stream ==null || !stream.getOutboundStatus().isConnected())
        {
            disconnected();
            throw new IOException("OutConnection["+getJID()+"] Stream to open is not connected: " + stream);
        }

        StreamContext outCtx = stream.getOutboundContext();
        setStreamNamespaces(outCtx);
        outCtx.setTo(_jid);
        outCtx.setAttributeValue("version","1.0");
        outCtx.setFrom(NMS.getJID());

        // stream not negotiated yet
        this._negotiated=false;
        // _negotiated is cleared before the header goes out so that the coming features or the
        // version check can negotiate.
        stream.openOutbound();
        Log.debug("OutConnection[" + getJID() + "] opened outbound stream ");
        // Arms the fallback: if no features arrive within featureWaitTime (5000 ms), the timer
        // task starts dialback.
        registerTimer();
    }

    //add warm fuzzy namespaces to stream context
    void setStreamNamespaces(StreamContext outCtx)
    {
        outCtx.addNamespace("db","jabber:server:dialback");
    }

    //check namespaces on provided stream context & complain if we can't operate
    boolean validateNamespaces(StreamContext sc)
    {
        //can't do much without dialback
        return XMPPDialback.dialbackNamespacePresent(sc);
    }

    //initiates dialback when StartTLS is not in use/progress
    public void statusChanged(StreamStatusEvent event)
    {
        // Events caused while reopenStream() drops and reopens the stream are ignored.
        if(isConnDropped()) return;
        StreamContext sc= event.getContext();
        // Only the opening of the peer's inbound header is acted on here.
        if(sc.isInbound() && event.getNextStatus().equals(Stream.OPENED))
        {
            if(!validateNamespaces(sc))
            {
                //namespace in stream header is incorrect
                Log.debug("Dialback namespace not present: stopping the connection - won't even retry");
                try{
                    StreamError err=getDataFactory().createStreamError("invalid-namespace");
                    getStream().send(err);
                }
                catch(Exception e){e.printStackTrace();}
                // After the invalid-namespace error, _doNotRetry marks this failure as permanent
                // before closing.
                _doNotRetry=true;
                close();
            }
            else if(_negotiated) return;
            else
            {
                //negotiate or initiate dialback only if required
                String xmppVers=sc.getAttributeValue("version");//1.0 is as required
                // A header without version 1.0 means no features will follow, e.g. a missing
                // version attribute, so the fallback timer is stopped and dialback starts at once;
                // for 1.0 the features or the timer decide.
                if(xmppVers==null || !xmppVers.equals("1.0"))
                {
                    _negotiated=true;
                    stopTimerTask();//stop timer task.
                    initiateDialback();
                }
                // Either way a worker run is queued so process() reads what follows the header.
                getWorker().addRunnable(this);//so that process can start
            }
        }
    }

    public void packetTransferred(PacketEvent event)
    {
         
    }
    
    public void featuresReported(StreamFeaturesEvent evt)
    {
        PacketEvent.Type pet = evt.getType();
        StreamFeatureset sfs = evt.getFeatureset();
        // Only features received from the peer drive negotiation; features sent by this side are
        // just logged.
        if (pet.equals(PacketEvent.RECEIVED)) 
        {
            // received
            Log.debug("OutConnection["+getJID()+"] got features: " + sfs);
            // no longer need the timer task, so stop it.
            if(stopTimerTask()) {
                // True from stopTimerTask() means the timer already began dialback, which a TLS
                // switch would race, so the stream is closed instead.
                Log.info("Closing connection since dialback started concurrently with tls negotiation");
                close();
                return;
            }
            try 
            {
                // tlssf is null when the peer offers no StartTLS.
                StartTLSFeature tlssf = (StartTLSFeature)sfs.getFeature("urn:ietf:params:xml:ns:xmpp-tls");
                //send start tls request or start dialback if not possible
                if(tlssf !=null)
                {
                    // Peer offers TLS and this side uses it: send starttls and wait for proceed,
                    // which the packet listener turns into a starttls() call.
                    if(useStartTLS)
                    {
                        Packet p = getDataFactory().createPacketNode(StartTLSPacket.NAME_STARTTLS);
                        Stream s =getStream();
                        if (null != s) {
                            s.send(p);
                        }
                        Log.debug("OutConnection[" + getJID() + "] sending starttls request");
                    }
                    else if (tlssf.isRequired() || requireTLS) {
                        // Reached when the peer requires TLS or this side requires it while TLS is
                        // disabled here; no dialback is tried.
                        Log.warning("OutConnection[" + getJID() + "] TLS required by remote server but not enabled here - closing");
                        close();
                    }
                    else notifyNegotiated(false, true);
                }
                else if (requireTLS && (_sbc == null || !_sbc.usingTLS()))
                {
                    // No offer is refused only when TLS is required here and the channel is not
                    // already encrypted, as it would be after a completed handshake.
                    Log.warning("OutConnection[" + getJID() + "] TLS required here but not offered by remote server - closing");
                    close();
                }
                else
                {
                    // Cleared because securityHandshakeComplete() already set it; without this,
                    // notifyNegotiated() would skip dialback on the reopened encrypted stream.
                    _negotiated=false;
                    notifyNegotiated(false, true);
                }
            }
            catch (Exception e) 
            {
                // Failures are only logged, and the connection stays open.
                Log.printStackTrace(e);
                Log.warning("OutConnection["+getJID()+"] failed to process features");
            }
        }
        else 
        {
            // sent
            Log.debug("OutConnection["+getJID()+"] sent features: " + sfs);
        }
    }    
    
    // returns true if the timer task had started
    private synchronized boolean stopTimerTask() {
        // Takes the same lock as canRun(), so the task has either already claimed its start (true,
        // caller closes) or never will; with no pending task it returns false.
        boolean needClose = false;
        if(null != timerTask) {
            if(timerTask.timerTaskStarted) {
                needClose = true;
            }
            timerTask.disableTimerTask = true;
            timerTask = null;
        }
        return needClose;
    }
    
    //called after proceed packet is received
    void starttls()
    {
        // Now that we have decided to proceed, we ensure that the timertask will not start dialback.
        if(stopTimerTask()) {
            /*
             * The timer task is started, so we may be starting dialback as we speak.
             * If so, we need to abort the tls negotiation.
             */
            Log.info("Closing connection since dialback started concurrently with tls negotiation");
            close();
            return;
        }

        // A proceed without a secure wrapper cannot be honoured, so that case closes.
        if(useStartTLS)
        {
            Log.warning("OutConnection["+getJID()+"] starting TLS");
            // The outcome arrives through securityHandshakeComplete() or
            // securityHandshakeFailed().
            _sbc.startClient(this);
        }
        else
        {
            Log.warning("OutConnection[" + getJID() + "] invoking start-tls on no secure session");
            close();
        }
    }
    
    //on handshake completion
    public void securityHandshakeComplete()
    {
        Log.debug("OutConnection["+getJID()+"] TLS handshake complete");
        // Forces a fresh negotiation: the stream is dropped and reopened over TLS, and dialback
        // waits for the features of the new stream.
        _negotiated = false;
        notifyNegotiated(true, false);
    }        
    
    //if TLS handshake fails
    public void securityHandshakeFailed()
    {
        Log.info("OutConnection[" + getJID() + "] TLS handshake failed");
        close();
    }        
    
    /**
     * True only while reopenStream() runs, so statusChanged() skips the events it triggers.
     */
    private volatile boolean connDropped=false;
    
    protected boolean isConnDropped()
    {
        return connDropped;
    }
    protected void reopenStream()
    throws StreamException
    {
        try
        {
            connDropped=true;
            Stream stream=getStream();
            if(null != stream)
            {
                stream.drop();
                stream.open();
            }
        }
        finally
        {
            // Cleared in finally so that a failed drop or open does not leave status events
            // ignored.
            connDropped=false;
        }
    }
        
    //initiate XMPPServer specific dialback
    public void initiateDialback() 
    {
        // Marks dialback as started; a second call before disconnected() only logs a bug trace.
        // Subclasses add the actual request.
        synchronized(this)
        {
            if(dialbackInitiated) logBug("Dialback multiple times on same stream !");
            dialbackInitiated=true;    
        }
    }
    
    // receive negotiation complete events, drop the stream if asked to.
    protected void notifyNegotiated(final boolean dropStream, final boolean startDialback) 
    {
        // Runs at most once per negotiation, until close(), disconnected() or featuresReported()
        // clears _negotiated. The work is queued: e.g. (true,false) after a handshake only reopens
        // the stream, and (false,true) after plain features only starts dialback.
        if(!_negotiated) 
        {
            _negotiated=true;
            getWorker().addRunnable(new Runnable(){public void run(){try{
            if(dropStream){reopenStream();}
            if(startDialback) initiateDialback();
            }catch(Exception ex){Log.printStackTrace(ex);}}});
        }
        else
        {
            Log.debug("OutConnection["+getJID()+"] already negotiated");
        }
    }
    
    public void close()
    {
        Stream stream=getStream();
        if (stream!=null)
        {
            try
            {
                // Each step swallows its exception so a failing close still reaches
                // disconnected().
                stream.close();
            }
            catch (Exception se){}
            
            try
            {
                stream.disconnect();
            }
            catch (Exception se){}
            
        }
        //back to not negotiated, allow later re-open
        _negotiated=false;
        disconnected();
    }
    
    public void disconnected()
    {
        // Cancels any pending fallback and resets both flags so a later connect() and open() start
        // over.
        stopTimerTask();
        _negotiated=false;
        dialbackInitiated=false;//on disconnect, this has to be false

        // clean out channel
        Object k=null;
        // Stream, secure channel and key are detached under the lock; setStream(null) leaves
        // nothing for a second call to remove.
        synchronized(this)
        {
            try
            {
                Stream stream=getStream();
                if (stream!=null)
                {
                    stream.removeStreamStatusListener(this);
                    stream.removePacketListener(this);
                    stream.removeStreamFeaturesListener(this);
                    setStream(null);//so that this is not called again
                }
            }
            catch(Exception e){}
            
            _sbc=null;
            k=_selectionKey;
            _selectionKey=null;
        } // synchronized(this)
        // Only the call that took the key cancels it, outside the lock, so concurrent calls cancel
        // once.
        if(k!=null)
        {
            Log.info(getClass().getName()+ "["+getJID()+"] closing channel "+sockCh);
            channelManager.cancel(k);
        }
    }    
    
    // any unexpected condition that is not handled is logged as a bug
    private static void logBug(String message)
    {
        // The exception is thrown and caught only to put the caller's stack trace in the debug
        // log; a null message becomes "Unexpected condition".
        message=(null ==message)?"Unexpected condition":message;
        try
        {
            throw new Exception(message);
        }
        catch(Exception ex)
        {
            Log.printStackTrace("[DEBUG]",ex);
        }
    }
    /**
     * Shares the lock with stopTimerTask() and canRun(), so the task swap cannot interleave with
     * them.
     */
    private synchronized void registerTimer()
    {
        // if we have too many calls to register, then provide debug logs
        if(null!= timerTask)
        {
            logBug("registerTimer called multiple times !");
        }
        timerTask = new DialbackInitialiseTimerTask();
        timer.schedule(timerTask,featureWaitTime);
    }
    // we initiate dialback from this task.
    private class DialbackInitialiseTimerTask extends TimerTask
    {
        /**
         * Both flags are read and written only under OutConnection.this.
         */
        boolean timerTaskStarted = false;
        boolean disableTimerTask = false;
        
        private boolean canRun()
        {
            // Claims the start against stopTimerTask(); once timerTaskStarted is set, a later
            // stopTimerTask() returns true and its caller closes.
            synchronized (OutConnection.this)
            {
                if(disableTimerTask)
                {
                    return false;
                }
                timerTaskStarted = true;
                return true;
            }
        }
        
        public void run()
        {
            // Checked on the timer thread and again on the worker, because features can arrive
            // while the run is queued: stopTimerTask() then returns true and closes, and the
            // second check returns false.
            if (canRun())
            {
                getWorker().addRunnable(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if (canRun())
                            {
                                initiateDialback();
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.printStackTrace(ex);
                            // A failure while starting dialback from the timer tears the
                            // connection down.
                            close();
                        }
                    }
                }
                );
            }
        }
    }
}
