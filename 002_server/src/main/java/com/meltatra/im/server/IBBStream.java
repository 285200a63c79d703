package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

/**
 * IBBStream maintains the state of an in-band bytestream
 * 
 */

class IBBStream {
    // holds the name of the creator
    JID from = null;

    /**
     * Packets gathered while content filters are on, to be delivered as one message at close.
     */
    List packets;

    /**
     * Starts false.
     */
    boolean accepted = false;

    // reference to the open packet which created the stream
    Packet mainMsgPacket;

    // Constructor
    IBBStream(JID from) {
        this.from = from;
        packets = new ArrayList();
    }

    // table use to build up packets in case we used content filters so we can
    // deliver them back as a single message during stream close

    void setAccepted(boolean value) {
        accepted = value;
    }

    boolean isAccepted() {
        return accepted;
    }

    // Add the incoming packet to the stack
    void addPackets(Packet packet) {
        packets.add(packet);
    }

    // Returns all the packets
    List listPackets() {
        // Returns the live list, not a copy.
        return packets;
    }

    // Drop the packet list
    void clearPackets() {
        // After this call, listPackets returns null and addPackets throws NullPointerException.
        packets = null;
    }

    // Returns the creator
    JID getFrom() {
        return from;
    }

    // Save the reference for the open packet
    void setMainMsgPacket(Packet packet) {
        mainMsgPacket = packet;
    }

    // Returns the open packet. This is used at the time of close
    // to construct the new message
    Packet getMainMsgPacket() {
        return mainMsgPacket;
    }

}
