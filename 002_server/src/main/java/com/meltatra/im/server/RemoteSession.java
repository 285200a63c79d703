package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

/**
 * A route to another server or to an external component, kept in the NMS registry under its
 * domain and chosen when a packet's destination is not hosted here.
 */
public interface RemoteSession {

    /**
     * Sends a packet out on this route; from is the sender's endpoint, or null.
     */
    public void send(StreamEndPoint from, Packet p) throws StreamException;

    public JID getJID();

    public StreamDataFactory getDataFactory();

    /**
     * The endpoint standing for jid on this route, made when create is set and none exists.
     */
    public StreamEndPoint getEndPoint(JID jid, boolean create);

    public BaseUser getPrincipal(JID jid);
}
