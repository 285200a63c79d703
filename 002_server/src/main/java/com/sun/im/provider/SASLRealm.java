package com.sun.im.provider;

/**
 * A realm that authenticates through SASL mechanisms.
 */
public interface SASLRealm extends Realm {

    /**
     * @param secureStream whether the stream is encrypted
     * @return the mechanism names offered to clients
     */
    public String[] getSupportedMechanisms(boolean secureStream);

    /**
     * @return a new provider for the mechanism
     */
    public SASLServerProvider getSASLProvider(String mechanism);
}
