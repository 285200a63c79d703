/*
 * Opens an outgoing connection to a peer domain only to verify a dialback key for a ServerSession.
 * The constructor connects and sends the stream header at once. Once negotiation finishes, the
 * inherited flow calls the overridden initiateDialback(), which sends db:verify with the key and
 * the initiating stream ID. The typed answer, a send failure, or a disconnect before any answer is
 * reported through session.finishDialback(), and the connection closes. StartTLS proceed packets
 * are routed back to the inherited starttls().
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.tls.StartTLSPacket;

class OutDialbackConnection extends OutConnection implements Runnable,StreamStatusListener,
  PacketListener,EndPointListener,StreamFeaturesListener
{
    /**
     * Key under test, copied into the db:verify request.
     */
    private String dialbackVerifyKey;
    private String _initiatingStreamID;
    /**
     * Set once a verify answer arrives, so a later disconnect does not report INVALID over it.
     */
    boolean dialbackComplete=false;
    DialbackResult.Type dialbackResult= DialbackResult.INVALID;
    ServerSession session;
    String _peerID;

    protected OutDialbackConnection(ServerSession session,    String host, String domain, 
                        boolean usessl,boolean requiressl,String verifyKey,String id)
    throws UnknownHostException,IOException,StreamException,
            InstantiationException, IllegalAccessException, InvocationTargetException
    {
        super(host,domain, usessl, requiressl);
        dialbackVerifyKey=verifyKey;
        _initiatingStreamID=id;
        this.session = session;
        this._peerID = session.getPeerID();
        if(Log.dbgon())
            Log.debug("OutDialbackConnection["+_peerID+"] Creating, host=" + host + " domain=" + domain);
        // Construction does the network I/O itself; connect or open failures propagate out of the
        // constructor.
        start();
    }
    
    public void packetTransferred(PacketEvent event)
    {
        Packet packet = event.getData();
        //debug purposes:
        if (event.getType().equals(PacketEvent.RECEIVED))
        {
            Log.xfer("["+_peerID+"] Received: " + packet);

            //if "packet" is the result of a db:verify, then let the result
            // packet be acted upon - else ignore it
            Packet.Type type=packet.getType();
            // Error packets are only logged.
            if (type==Packet.ERROR)
            {
                if(Log.dbgon())
                    Log.debug("OutDialbackConnection["+_peerID+"] This is an error packet");
            }
            else if(packet instanceof DialbackVerify)
            {
                
                // A typed verify is the peer's answer and is passed to the session; an untyped one
                // is a request, which this connection does not serve.
                if(type!=null)
                {
                    if(Log.dbgon())
                        Log.debug("OutDialbackConnection["+_peerID+"] idb_state=1 " + 
                        "Received verify to=" + packet.getTo() + " from=" + packet.getFrom() + " id=" + packet.getID() + " type=" + type);
                    dialbackComplete=true;
                    session.finishDialback((DialbackVerify)packet);
                    // close() runs later on the worker, not inside this listener callback.
                    getWorker().addRunnable(new Runnable(){public void run(){close();}});
                }
                else
                {
                    //returned packet is of no use, just ignore
                    Log.warning("OutDialbackConnection["+_peerID+"] Received a dialback-verification request - dropping");
                }
                // Returns before packet.detach() below, so verify packets are not detached here.
                return;
            }
            else if((packet instanceof StartTLSPacket))
            {
                // proceed starts the TLS handshake; any other StartTLS element closes the
                // connection.
                if(packet.getNSI().equals(StartTLSPacket.NAME_PROCEED))
                {
                    //proceed with starttls 
                    starttls();
                }
                else 
                {
                    close();
                }
            }
            else if(packet instanceof StreamFeatureset)
            {
                // ignore this packet - since features are already taken care of
            }
            else
            {
                Log.warning("OutDialbackConnection[" + _peerID + "] received an unexpected packet: " + packet);
            }
        }
        else Log.xfer("OutDialbackConnection["+_peerID+"] Sent: " + packet);
        // Detaches every other handled packet, sent or received.
        packet.detach();
    }
    
    private void start()
    throws UnknownHostException,IOException,StreamException,
            InstantiationException, IllegalAccessException, InvocationTargetException
    {
        //get things going
        if(Log.dbgon()) Log.debug("OutDialbackConnection["+_peerID+"] Creating stream to " + hp);
        
        connect();//sets stream and channels
        open();
    }        
    
    private void sendDialbackVerify() throws StreamException
    {
        DialbackVerify p = (DialbackVerify)getDataFactory().createPacketNode(DialbackVerify.NAME);
        // Addressed from the session's local JID to its parent's JID; the ID names the stream
        // whose key is checked. If the stream is gone, nothing is sent.
        p.setTo(session.getParent().getJID());
        p.setKey(dialbackVerifyKey);
        p.setID(_initiatingStreamID);
        p.setFrom(session.getParent().getLocalJID());
        if(Log.dbgon())
            Log.debug("OutDialbackConnection["+_peerID+"] idb_state=0 sending db:verify");
        Stream stream = getStream();
        if(null!= stream)
        {
            stream.send(p);
        }
    }
    public void initiateDialback()
    {
        try
        {
            // The base call records that dialback began.
            super.initiateDialback();
            sendDialbackVerify();
        }
        catch (Exception e)
        {
            Log.printStackTrace(e);
            Log.info("OutDialbackConnection[" + _peerID + "] failed to send dialback verify request");
            //this dialback stuff didn't work out => written off
            session.finishDialback(DialbackResult.INVALID);
            // Any failure reports INVALID, then closes the session and, through the worker, this
            // connection.
            session.close();
            getWorker().addRunnable(new Runnable(){public void run(){close();}});
        }
    }
    public void statusChanged(StreamStatusEvent event)
    {
	// Ignored while the stream is reopened after TLS.
	if(isConnDropped()) return;
        try
        {
            super.statusChanged(event);
            StreamContext sc = event.getContext();
            if(sc.isInbound())
            {
                if(Log.dbgon())
                {
                    Log.debug("OutDialbackConnection[" + _peerID + "] inbound status changed from " + event.getPreviousStatus() + " to " + event.getNextStatus() + " channel=" + sockCh);
                }
            }
            else 
            {
                if(Log.dbgon())
                {
                    Log.debug("OutDialbackConnection[" + _peerID + "] outbound status changed from " + event.getPreviousStatus() + " to " + event.getNextStatus() + " channel=" + sockCh);
                }
            }

            Stream stream = getStream();
            // Both directions disconnected before an answer: the session learns INVALID, then
            // listeners and the channel are released.
            if(stream!=null&&stream.getInboundStatus().equals(Stream.DISCONNECTED)&&stream.getOutboundStatus().equals(Stream.DISCONNECTED))
            {
                //closing both streams
                if (dialbackComplete==false)
                    session.finishDialback(DialbackResult.INVALID);
                disconnected();
            }
        } catch (Exception e)
        {
            Log.printStackTrace(e);
        }
    }    
    
    public boolean authenticated()
    {
        // Always false: this connection only carries a verify request.
        return false;
    }
}
