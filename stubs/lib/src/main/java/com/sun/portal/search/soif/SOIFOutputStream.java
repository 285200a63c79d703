/*
 * Stand-in for the portal search server's SOIF document API (the portal server is an outside
 * product; this is not its code).
 */
package com.sun.portal.search.soif;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes SOIF objects in their text form.
 */
public class SOIFOutputStream {

    private final OutputStream out;

    public SOIFOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(SOIF soif) throws IOException {
        out.write(soif.toByteArray());
    }

    public void close() throws IOException {
        out.close();
    }
}
