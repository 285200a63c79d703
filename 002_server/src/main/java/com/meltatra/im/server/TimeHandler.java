package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.provider.RealmException;

import java.util.Date;
import java.util.TimeZone;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.info.TimeQuery;

public class TimeHandler extends AbstractHandler {
	/**
	 * Captured once at class load; later changes to the default time zone are not seen.
	 */
	static TimeZone tz = TimeZone.getDefault();

	public void process(StreamEndPoint session, Packet packet) {
		if (Log.dbgon())
			Log.debug("[Time] new packet received");

		// Nothing is sent when validation fails.
		if (!session.validate(packet))
			return;

		/*
		 * If I am sending to a node@domain I cannot answer since I do not have
		 * a list of nodes.
		 */
		JID to = packet.getTo();
		// With a node present the packet is forwarded to that user. An empty node is treated like
		// none, as is a missing to, and the server answers itself.
		if (to != null && to.getNode() != null && to.getNode().length() != 0) {
			try {
				BaseUser u = getUser(packet.getTo().toBareJID());
				if (u != null) {
					super.deliver(session, packet, u);
				}
				else {
					// An unknown user gets item-not-found instead of the server's time.
					session.sendError(
						packet, 
						PacketError.CANCEL, 
						"item-not-found", 
						to.toString() + " not found"
					);
				}
				
			} catch (RealmException re) {
				Log.printStackTrace(re);
				session.sendError(packet, PacketError.CANCEL,
						"internal-server-error", re.getMessage());
			}

		} else {
			/*
			 * Return the time to the sender.
			 */

			/*
			 * Form the response query
			 */
			StreamDataFactory sdf = session.getDataFactory();
			TimeQuery responseQuery = (TimeQuery) sdf.createElementNode(
					new NSI("query", "jabber:iq:time"), null);
			Date d = LazyDate.getDate();
			// The display text comes from Date.toString, which formats in the JVM default zone.
			responseQuery.setDisplay(d.toString());
			responseQuery.setTimezone(tz.getDisplayName());
			responseQuery.setTime(d);
			/*
			 * Return result to sender
			 */
			session.sendResult(packet, responseQuery);
		}

	}

}
