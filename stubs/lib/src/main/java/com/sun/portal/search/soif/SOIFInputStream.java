/*
 * Stand-in for the portal search server's SOIF document API (the portal server is an outside
 * product; this is not its code).
 */
package com.sun.portal.search.soif;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads SOIF objects from their text form (see SOIF), one after another.
 */
public class SOIFInputStream {

    private final InputStream in;

    public SOIFInputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    public SOIFInputStream(String file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * The next SOIF, or null at the end of the input.
     */
    public SOIF readSOIF() throws IOException {
        int c;
        while ((c = in.read()) != '@') {
            if (c < 0) {
                return null;
            }
        }
        String schema = until('{').trim();
        String url = until('\n').trim();
        SOIF soif = new SOIF(schema, url);
        while (true) {
            in.mark(1);
            c = in.read();
            if (c < 0 || c == '}') {
                return soif;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            in.reset();
            String name = until('{').trim();
            int len = Integer.parseInt(until('}').trim());
            if (in.read() != ':') {
                throw new IOException("SOIF: ':' expected after " + name);
            }
            in.mark(1);
            if (in.read() != '\t') {
                in.reset();
            }
            byte[] b = in.readNBytes(len);
            if (b.length < len) {
                throw new IOException("SOIF: value of " + name + " cut short");
            }
            int index = 0;
            int dash = name.lastIndexOf('-');
            if (dash > 0 && name.substring(dash + 1).matches("\\d+")) {
                index = Integer.parseInt(name.substring(dash + 1));
                name = name.substring(0, dash);
            }
            soif.insert(name, new String(b, StandardCharsets.UTF_8), index);
        }
    }

    public void close() throws IOException {
        in.close();
    }

    /** The bytes up to the delimiter (consumed), as UTF-8 text. */
    private String until(int delim) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != delim) {
            if (c < 0) {
                throw new IOException("SOIF: input ends inside an object");
            }
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}
