/*
 * Factory for the identity SSO token mechanism: it advertises the single name
 * "SUN-IDENTITY-SSO-TOKEN" and builds a provider only for that exact name, returning null for any
 * other.
 */
package com.meltatra.im.server.sasl;

import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.SASLServerProviderFactory;

public class IdentitySSOSASLProviderFactory implements SASLServerProviderFactory {
    public String[] getSupportedMechanisms() {
        return new String[] { "SUN-IDENTITY-SSO-TOKEN" };
    }

    public SASLServerProvider createInstance(String mechanism) {
        return (null != mechanism && mechanism.equals("SUN-IDENTITY-SSO-TOKEN")) ? new IdentitySSOSASLProvider()
                : null;
    }
}
