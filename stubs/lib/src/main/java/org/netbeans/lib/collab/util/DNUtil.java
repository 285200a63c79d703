// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

/**
 * LDAP distinguished names.
 */
public class DNUtil {

    /**
     * Escapes a value for use in a DN (RFC 2253): the characters , + " \ &lt; &gt; ; = get a
     * backslash, as do a leading '#' or space and a trailing space.
     */
    public static String escapeDNChars(String value) {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0
                    || (i == 0 && (c == '#' || c == ' '))
                    || (i == value.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
