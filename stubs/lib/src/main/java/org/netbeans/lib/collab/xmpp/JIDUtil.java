// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * JIDs whose node (and resource, which may carry an LDAP DN) hold characters a JID cannot: they
 * are escaped as StringUtility.quoteSpecialCharacters does ("a b" gives "a\20b").
 */
public class JIDUtil {

    /** "node@domain/resource" with its node and resource escaped. */
    public static JID encodedJID(String jid) {
        String[] p = split(jid);
        return encodedJID(p[0], p[1], p[2]);
    }

    /** A JID of these parts, node and resource escaped; null or "" parts are absent. */
    public static JID encodedJID(String node, String domain, String resource) {
        return new JID(StringUtility.quoteSpecialCharacters(node), domain,
                StringUtility.quoteSpecialCharacters(resource));
    }

    /** A node escaped. */
    public static String encodedString(String node) {
        return StringUtility.quoteSpecialCharacters(node);
    }

    /** "node@domain/resource" with node and resource unescaped. */
    public static String decodedJID(String jid) {
        String[] p = split(jid);
        return join(unquote(p[0]), p[1], unquote(p[2]));
    }

    public static String decodedJID(JID jid) {
        return join(decodedNode(jid), jid.getDomain(), decodedResource(jid));
    }

    public static String decodedNode(JID jid) {
        return unquote(jid.getNode());
    }

    public static String decodedResource(JID jid) {
        return unquote(jid.getResource());
    }

    private static String unquote(String s) {
        return StringUtility.unquoteSpecialCharacters(s);
    }

    /**
     * Node, domain and resource of "node@domain/resource": the resource starts at the first '/'
     * after the domain's '@', which is the last '@' before the first '/'.
     */
    private static String[] split(String jid) {
        int slash = jid.indexOf('/');
        int at = jid.lastIndexOf('@', (slash < 0) ? jid.length() : slash);
        String node = (at < 0) ? null : jid.substring(0, at);
        String rest = jid.substring(at + 1);
        slash = rest.indexOf('/');
        return new String[] {node, (slash < 0) ? rest : rest.substring(0, slash),
                (slash < 0) ? null : rest.substring(slash + 1)};
    }

    private static String join(String node, String domain, String resource) {
        StringBuffer sb = new StringBuffer();
        if (node != null && node.length() > 0) sb.append(node).append('@');
        sb.append(domain);
        if (resource != null && resource.length() > 0) sb.append('/').append(resource);
        return sb.toString();
    }
}
