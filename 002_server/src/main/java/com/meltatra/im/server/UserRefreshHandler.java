/*
 * Propagates a user refresh to peer servers. broadcastReload sends a private packet that carries a
 * user_refresh element from the user's JID, and processBroadcast reloads the given user through
 * RealmManager. Direct process calls are rejected.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamElement;

public class UserRefreshHandler extends AbstractHandler {
    public static final NSI name = new NSI("user_refresh", "sun:xmpp:pool:broadcast:refresh_user");
    public void process(StreamEndPoint session, Packet packet) {
        throw new UnsupportedOperationException("unsupported");
    }

    protected void processBroadcast(LocalUser user, Packet packet) {
        try {
            RealmManager.refreshUser(user, user.getUID());
        } catch(RealmException rex) {
            // A failed reload is only logged, and only when debug logging is on, so the user's
            // data may stay stale.
            if(Log.dbgon())
                Log.printStackTrace("Unable to reload properties , pool could go out of sync",rex);
        }

    }

    public static void broadcastReload(BaseUser user, boolean all) {
        StreamFilter filter = null;
        // When all is false, the filter drops the streams on which the user accepts the packet.
        if(!all)
            filter = new StreamFilter() {
                public boolean accept(Packet packet, Stream stream) {
                    return !user.accept(packet, stream);
                }
            };
        Packet packet = (Packet) NMS.getDataFactory().createPacketNode(S2SPacketDispatcher.SUN_PRIVATE_NSI);
        StreamElement element = NMS.getDataFactory().createElementNode(name);
        packet.add(element);
        packet.setFrom(user.getJID());
        PeerServer.broadcast(packet, filter);

    }


}
