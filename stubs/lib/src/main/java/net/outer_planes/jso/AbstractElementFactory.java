// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.Comparator;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/**
 * Base of factories that add element classes to the registry: constructing one calls
 * registerSupportedElements(), whose prototypes are then copied for their names wherever nodes
 * are created or parsed.
 */
public abstract class AbstractElementFactory {
    protected AbstractElementFactory(Comparator nameComparator) {
        registerSupportedElements();
    }

    protected abstract void registerSupportedElements() throws IllegalArgumentException;

    protected void putSupportedElement(NSI name, StreamElement prototype) {
        DataFactory.register(name, prototype);
    }
}
