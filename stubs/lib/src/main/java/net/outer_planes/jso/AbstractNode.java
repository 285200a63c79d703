// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.StreamObject;

/**
 * Parent pointer, detach and the copy/clone entry points shared by all nodes.
 */
public abstract class AbstractNode implements StreamNode {
    StreamElement parent;

    public StreamElement getParent() {
        return parent;
    }

    public StreamObject copy() {
        return copy(null);
    }

    public Object clone() {
        return copy(null);
    }

    public void detach() {
        StreamElement p = parent;
        if (p != null) {
            p.remove(this);
        }
        parent = null;
    }

    /** Field-by-field copy of this object (same class). */
    protected final AbstractNode shallowCopy() {
        try {
            return (AbstractNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
