// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Failure of a stream operation.
 */
public class StreamException extends Exception {
    public StreamException() {
    }

    public StreamException(String m) {
        super(m);
    }

    public StreamException(String m, Throwable t) {
        super(m, t);
    }

    public StreamException(Throwable t) {
        super(t);
    }
}
