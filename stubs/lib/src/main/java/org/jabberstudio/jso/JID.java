// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * An address node@domain/resource. Node and domain are kept in lower case; empty parts are
 * absent. equals() also accepts the string form.
 */
public final class JID {
    private static final String BAD = "\"&'/:<>@";

    private final String node;
    private final String domain;
    private final String resource;
    private final String str;

    public JID(String jid) {
        this(nodeOf(jid), domainOf(jid), resourceOf(jid));
    }

    public JID(String node, String domain, String resource) {
        this.node = (node == null || node.length() == 0) ? null : node.toLowerCase();
        this.domain = domain == null ? "" : domain.toLowerCase();
        this.resource = (resource == null || resource.length() == 0) ? null : resource;
        if (!isValidDomain(this.domain) || (this.node != null && !valid(this.node))) {
            throw new JIDFormatException("Invalid JID: " + node + "@" + domain);
        }
        str = (this.node == null ? "" : this.node + "@") + this.domain
                + (this.resource == null ? "" : "/" + this.resource);
    }

    private static String bare(String jid) {
        if (jid == null) {
            throw new JIDFormatException("null JID");
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String nodeOf(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? null : b.substring(0, at);
    }

    private static String domainOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    private static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    private static boolean valid(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || BAD.indexOf(c) >= 0) {
                return false;
            }
        }
        return s.length() <= 1023;
    }

    /** Syntactic check of a domain part. */
    public static boolean isValidDomain(String d) {
        return d != null && d.length() > 0 && valid(d);
    }

    public String getNode() {
        return node;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public boolean hasNode() {
        return node != null;
    }

    public boolean hasResource() {
        return resource != null;
    }

    public JID toBareJID() {
        return resource == null ? this : new JID(node, domain, null);
    }

    /** True when other has this node and domain, and this resource if this has one. */
    public boolean match(JID other) {
        return other != null && str.equals(resource == null ? other.toBareJID().str : other.str);
    }

    public boolean equals(Object o) {
        if (o instanceof JID) {
            return str.equals(((JID) o).str);
        }
        if (o instanceof String) {
            try {
                return str.equals(new JID((String) o).str);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        return str.hashCode();
    }

    public String toString() {
        return str;
    }
}
