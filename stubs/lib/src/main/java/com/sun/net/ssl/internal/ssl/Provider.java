/*
 * Stand-in for the old JSSE security provider class, which Java 17 no longer has (it is the
 * JDK's, an outside product; this is not its code). It offers every service of the JDK's own TLS
 * provider (SunJSSE) and hands each request on to it.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

public final class Provider extends java.security.Provider {

    public Provider() {
        // Named SunJSSE-handoff, where the JDK's class gives SunJSSE.
        super("SunJSSE-handoff", "17", "TLS of the JDK's SunJSSE provider");
        for (final Service s : Security.getProvider("SunJSSE").getServices()) {
            putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null) {
                public Object newInstance(Object param) throws NoSuchAlgorithmException {
                    return s.newInstance(param);
                }
            });
        }
    }
}
