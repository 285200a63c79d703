// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * An in-scope namespace declaration.
 */
public interface StreamNamespace {
    /** The prefix; "" for the default namespace. */
    String getPrefix();
}
