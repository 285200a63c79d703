package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * A class that implements the EndPointListener interface can be added as a listener to an
 * EndPoint object. When the EndPoint is notified of a new message, the send() method on the
 * EndPointListener object is called.
 */
public interface EndPointListener
{
    /**
     * Send a Packet to a target
     *
     * @param p the Packet
     */
    public void send(final Packet p);
    /**
     * Takes a monitor transaction along with the packet.
     */
    public void send(final Packet p, MonitorTransaction monitor);
    public JID getJID();
    public boolean isAvailable();

    /**
     * EndPoint calls this once per listener so each listener gets its own copy; a null result
     * skips that listener.
     */
    public Packet duplicate(Packet packet, Object sender);
    /**
     * Return this listener's version of a packet to be sent to it.
     */
    public Packet seal(Packet packet);

    public void addSubscribedUser(BaseUser user);

    public void processSunAttachPacket(Packet packet, JID from, String sid);
    public void processIBBPacket(Packet packet, JID from, StreamElement element);
    /**
     * Called before the open packet is sent to the listener, so it must get ready for data on
     * stream id.
     */
    public void processIBBOpenPacket(JID from, String id);

    public boolean interestedIn(String interest);
}
