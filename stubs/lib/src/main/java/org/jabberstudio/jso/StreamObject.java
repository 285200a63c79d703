// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Root of every node of the element model.
 */
public interface StreamObject extends Cloneable {
    /** Deep, detached copy that keeps the concrete class. */
    StreamObject copy();

    /** Deep copy whose parent pointer is the given element; it is not inserted into it. */
    StreamObject copy(StreamElement parent);

    /** Same as copy(). */
    Object clone();

    /** Removes this node from its parent. */
    void detach();

    StreamElement getParent();
}
