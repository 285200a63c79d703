package com.meltatra.im.server;

import org.jabberstudio.jso.Packet;

/**
 * A user of another server's domain. Its sessions are RemoteEndPoints; what cannot go to one of
 * them, and presence probes, go through the link to its server.
 */
class RemoteUser extends BaseUser {
    private S2SSession _server;

    RemoteUser(String node, String domain, S2SSession server) {
        super(node, domain);
        _server = server;
    }

    public S2SSession getServer() {
        return _server;
    }

    void probe() {
        _server.probe(getJID());
    }

    /**
     * Hands the packet to the user's server, which delivers or stores it.
     */
    int forward(Packet p, BaseUser sender) {
        OutServerConnection out = _server.getOutbound();
        Packet copy = out.duplicate(p, null);
        if (copy == null)
            return 0;
        out.send(copy);
        return 3;
    }
}
