/*
 * Answers jabber:iq:agents requests. A GET receives a result holding an empty agents query. Any
 * other IQ type receives a cancel-type bad-request error. A packet that fails the session's
 * validate check gets no further handling here.
 */
package com.meltatra.im.server;

import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * The handler for jabber:iq:agents requests.
 */
public class AgentsHandler extends AbstractHandler {
    public static final String NAMESPACE = "jabber:iq:agents";
    public static final NSI NAME = new NSI("query",NAMESPACE);
    

    /**
     * Process new packet.
     */
    public void process(StreamEndPoint session, Packet packet) {
        String errorText = null;
        PacketError.Type errorType = null;

        if(Log.dbgon()) {
            Log.debug("[Private] new packet");
        }

        if(!session.validate(packet)) return;

        List queryNodes = packet.listElements("query");
        StreamElement query= (StreamElement) queryNodes.get(0);
        if (packet.getType().equals(InfoQuery.GET)  )
        {
            if(Log.dbgon()) {
                Log.debug("[Agents] get");
            }
            StreamDataFactory sdf = session.getDataFactory();
            // The reply query has no children, so the requester learns of no agents.
            StreamElement responseQuery = sdf.createElementNode(AgentsHandler.NAME,null);

            // execute operation
            if (errorType == null) session.sendResult(packet,responseQuery);
            else session.sendError(packet,errorType,"internal-server-error",errorText);
        } else {
            session.sendError(packet,PacketError.CANCEL,"bad-request","IQ request types are set or get, period.");
        }
     }
 }
