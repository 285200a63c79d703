// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * String helpers: addresses ("node@domain/resource"), booleans, replacing, and the escaping of
 * the characters a JID node cannot hold.
 */
public class StringUtility {

    /** Characters a JID node cannot hold, escaped as a backslash and two hex digits. */
    private static final String SPECIAL = " \"&'/:<>@\\";

    /** "a@b/c" gives "a"; an address without '@' is returned whole. */
    public static String getLocalPartFromAddress(String address) {
        if (address == null) return null;
        int at = address.indexOf('@');
        return (at < 0) ? address : address.substring(0, at);
    }

    /** "a@b/c" gives "b"; an address without '@' gives defaultDomain. */
    public static String getDomainFromAddress(String address, String defaultDomain) {
        if (address == null) return defaultDomain;
        int at = address.indexOf('@');
        if (at < 0) return defaultDomain;
        String domain = address.substring(at + 1);
        int slash = domain.indexOf('/');
        return (slash < 0) ? domain : domain.substring(0, slash);
    }

    /** Appends "@domain" unless the address has a domain already (or domain is null). */
    public static String appendDomainToAddress(String address, String domain) {
        if (address == null || domain == null || hasDomain(address)) return address;
        return address + "@" + domain;
    }

    public static boolean hasDomain(String address) {
        return address != null && address.indexOf('@') >= 0;
    }

    /** The part after the first '/', or null when there is none. */
    public static String getResource(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return (slash < 0) ? null : jid.substring(slash + 1);
    }

    /** The part before the first '/'. */
    public static String removeResource(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return (slash < 0) ? jid : jid.substring(0, slash);
    }

    /**
     * True for "true" or "allow", false for "false" or "deny" (any case, blanks ignored), and
     * false for null or blanks; any other value throws IllegalArgumentException.
     */
    public static boolean getBoolean(String s) {
        boolean b = getBoolean(s, false);
        if (b != getBoolean(s, true) && s != null && s.trim().length() > 0) {
            throw new IllegalArgumentException("not a boolean: " + s);
        }
        return b;
    }

    /**
     * True for "true" or "allow", false for "false" or "deny" (any case, blanks ignored), else
     * defaultValue.
     */
    public static boolean getBoolean(String s, boolean defaultValue) {
        if (s != null) {
            s = s.trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("allow")) return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("deny")) return false;
        }
        return defaultValue;
    }

    /** Replaces every find in "in" by replace. */
    public static String replaceString(String find, String replace, String in) {
        if (in == null || find == null || find.length() == 0) return in;
        return in.replace(find, replace == null ? "" : replace);
    }

    /** Replaces every find in "in" by replace (the arguments of replaceString in another order). */
    public static String substitute(String in, String find, String replace) {
        return replaceString(find, replace, in);
    }

    /**
     * Escapes the characters a JID node cannot hold (space " &amp; ' / : &lt; &gt; @ and the
     * backslash) as a backslash and their two hex digits, e.g. "a b" gives "a\20b".
     */
    public static String quoteSpecialCharacters(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SPECIAL.indexOf(c) >= 0) {
                sb.append('\\').append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes quoteSpecialCharacters; other backslashes stay as they are. */
    public static String unquoteSpecialCharacters(String s) {
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 <= s.length()) {
                try {
                    char e = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    if (SPECIAL.indexOf(e) >= 0) {
                        sb.append(e);
                        i += 2;
                        continue;
                    }
                } catch (NumberFormatException ex) {
                    // not an escape
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The first value of a collection of attribute values as a String; a String is returned as is. */
    public static String getFirstAttr(Object values) {
        if (values instanceof Collection) {
            Iterator i = ((Collection) values).iterator();
            return i.hasNext() ? String.valueOf(i.next()) : null;
        }
        return (values == null) ? null : values.toString();
    }
}
