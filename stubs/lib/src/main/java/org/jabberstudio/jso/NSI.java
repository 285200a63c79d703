// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import java.util.Comparator;
import java.util.Objects;

/**
 * A qualified name: local name and namespace URI (either may be null).
 */
public final class NSI {
    /** Orders by namespace, then local name, exactly. */
    public static final Comparator STRICT_COMPARATOR = new Comparator() {
        public int compare(Object a, Object b) {
            NSI x = (NSI) a, y = (NSI) b;
            int c = cmp(x.ns, y.ns);
            return c != 0 ? c : cmp(x.local, y.local);
        }

        private int cmp(String s, String t) {
            return s == null ? (t == null ? 0 : -1) : (t == null ? 1 : s.compareTo(t));
        }
    };

    private final String local;
    private final String ns;

    public NSI(String localName, String namespaceURI) {
        local = localName;
        ns = namespaceURI;
    }

    public String getLocalName() {
        return local;
    }

    public String getNamespaceURI() {
        return ns;
    }

    public boolean equals(Object o) {
        return o instanceof NSI && Objects.equals(local, ((NSI) o).local)
                && Objects.equals(ns, ((NSI) o).ns);
    }

    public int hashCode() {
        return Objects.hashCode(local) * 31 + Objects.hashCode(ns);
    }

    public String toString() {
        return ns == null ? local : "{" + ns + "}" + local;
    }
}
