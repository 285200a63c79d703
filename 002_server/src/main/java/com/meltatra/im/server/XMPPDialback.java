/*
 * Holds the receiving server's id and the key of a dialback exchange, and offers two static checks
 * on elements and packets.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamNamespace;

public class XMPPDialback {
    String idFromReceivingServer;
    String dialbackKey;

    // getters and setters for the two strings
    public String getIdFromReceivingServer(){
        return idFromReceivingServer;
    }
    public void setIdFromReceivingServer(String k){
        idFromReceivingServer = k;
    }
    public String getDialbackKey(){
        return dialbackKey;
    }
    public void setDialbackKey(String k){
        dialbackKey = k;
    }

    public static boolean dialbackNamespacePresent(StreamElement el){
        // True only when the dialback namespace is declared with the prefix db; any other prefix,
        // or no declaration, gives false.
        StreamNamespace sn = el.getNamespaceByURI("jabber:server:dialback");
        if ( (sn != null) && (sn.getPrefix().equals("db")) ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns p when its local name equals localName and namespace is null or matches its
     * namespace URI; otherwise it returns null.
     */
    public static Packet checkPacketByName(Packet p, String localName, String namespace) {
        Packet rPacket = null;
        NSI n = (NSI)p.getNSI();
        String name = n.getLocalName();
        String nsp = n.getNamespaceURI();

        if ( name != null ) {
                if (name.equals(localName)) {
                    if ( (namespace == null) || namespace.equals(nsp)) {
                        rPacket=p;
                    }
                }
        }

        return rPacket;
    }
}
