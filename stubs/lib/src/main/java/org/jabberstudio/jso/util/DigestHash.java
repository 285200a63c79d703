// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A digest algorithm; hash() gives the lower-case hex digest of the UTF-8 bytes.
 */
public class DigestHash {
    public static final DigestHash SHA1 = new DigestHash("SHA-1");

    private final String algorithm;

    private DigestHash(String algorithm) {
        this.algorithm = algorithm;
    }

    public String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return new ByteCodec.HexCodec().encode(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
