package com.sun.im.provider;

/**
 * Creates SASL server providers for the mechanisms it supports. Loaded by class name.
 */
public interface SASLServerProviderFactory {

    public String[] getSupportedMechanisms();

    /**
     * Makes a provider for one exchange with the named mechanism.
     */
    public SASLServerProvider createInstance(String mechanism);
}
