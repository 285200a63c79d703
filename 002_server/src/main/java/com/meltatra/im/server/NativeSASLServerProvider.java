package com.meltatra.im.server;

import com.sun.im.provider.SASLServerProvider;

import org.jabberstudio.jso.Packet;
import org.netbeans.lib.collab.SASLProviderException;

/**
 * A SASL provider that reads the client's SASL stanza and builds the answer stanza itself.
 */
public interface NativeSASLServerProvider extends SASLServerProvider {

    /**
     * @return the Packet to send back, or null when there is nothing to send
     */
    public Object process(Packet request) throws SASLProviderException;
}
