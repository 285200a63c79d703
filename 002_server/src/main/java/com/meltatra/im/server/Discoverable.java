/*
 * Contract for objects registered with the discovery handler under a key: they answer disco#info,
 * disco#items, agents and browse requests for the addresses they cover, and decide for each
 * requester whether they are listed. Methods that return a PacketError use null for success.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

/***************************************************************************
 *
 * Discoverable is implemented to receive IQs on namespaces disco#items,
 * disco#info or browse, and be called and react.
 *
 * register/unregister
 ***************************************************************************/

public interface Discoverable
{
  
  /**
   * A sentinel meaning the packet was forwarded and needs no reply. Callers compare by reference,
   * so implementations must return this instance, not an equal error.
   */
  public static final PacketError RELAYED = NMS.getDataFactory().createPacketError(PacketError.CANCEL, "undefined-condition");
  
  public PacketError fillInfo(Packet packet, DiscoInfoQuery queryNode, JID jid, String node, StreamEndPoint session);
  public PacketError fillItems(Packet packet, DiscoItemsQuery queryNode, JID jid, String node, StreamEndPoint session);
  public PacketError updateItems(Packet packet, DiscoItemsQuery queryNode, JID jid, StreamEndPoint session);
  
  public String getName();
  public String getCategory();
  public String getType();
  public String[] getNamespaces();
  
  public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session);
  public PacketError fillBrowseInfo(JID jid, StreamElement queryElement, StreamEndPoint session);
  
  public boolean discoverableBy(StreamEndPoint session, JID from, String domain);
  
}
