// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import net.outer_planes.jso.ContextNode;
import net.outer_planes.jso.DataFactory;
import net.outer_planes.jso.Importer;
import net.outer_planes.jso.Serializer;
import net.outer_planes.jso.StreamImpl;

import org.jabberstudio.jso.io.DOMImporter;
import org.jabberstudio.jso.io.XMLExporter;
import org.jabberstudio.jso.io.XMLImporter;

/**
 * Entry point: data factories, streams, and XML importers and exporters bound to a context.
 */
public class JSOImplementation {
    private static final JSOImplementation INSTANCE = new JSOImplementation();

    private final StreamDataFactory factory = new DataFactory();

    private JSOImplementation() {
    }

    public static JSOImplementation getInstance() {
        return INSTANCE;
    }

    /** The shared factory. */
    public StreamDataFactory getDataFactory() {
        return factory;
    }

    public StreamDataFactory createDataFactory() {
        return new DataFactory();
    }

    /** A new unconnected stream whose outbound content namespace is defaultNamespace. */
    public Stream createStream(String defaultNamespace) {
        return new StreamImpl(defaultNamespace, factory);
    }

    /** A standalone context without declarations. */
    public StreamContext createStreamContext() {
        return new ContextNode(false);
    }

    /** Reads XML in the scope of ctx's declarations; unprefixed names take its default. */
    public XMLImporter createXMLImporter(StreamContext ctx) {
        return xml -> Importer.read(xml, ((ContextNode) ctx).scope());
    }

    /** Writes elements as they appear inside a stream with ctx's declarations. */
    public XMLExporter createXMLExporter(StreamContext ctx) {
        return el -> Serializer.write(el, ((ContextNode) ctx).scope());
    }

    public DOMImporter createDOMImporter(StreamContext ctx) {
        return el -> Importer.read(el, ((ContextNode) ctx).scope(), true);
    }
}
