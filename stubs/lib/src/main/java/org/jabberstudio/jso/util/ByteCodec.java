// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.util;

import java.util.Base64;

/**
 * Encodes bytes as text.
 */
public abstract class ByteCodec {
    public abstract String encode(byte[] data);

    /** Base64. */
    public static class Base64Codec extends ByteCodec {
        public String encode(byte[] d) {
            return Base64.getEncoder().encodeToString(d);
        }

        public String encode(byte[] d, int off, int len) {
            byte[] b = new byte[len];
            System.arraycopy(d, off, b, 0, len);
            return encode(b);
        }
    }

    /** Lower-case hexadecimal. */
    public static class HexCodec extends ByteCodec {
        public String encode(byte[] d) {
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return sb.toString();
        }
    }
}
