// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.StreamAttribute;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamNamespace;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.StreamText;

/**
 * The element implementation every typed node extends. Attributes are keyed by NSI; children are
 * elements and text. Lookups by namespace use the namespace inherited from the ancestors when an
 * element was created without one.
 */
public class ElementNode extends AbstractNode implements StreamElement {
    static final NSI XML_LANG = new NSI("lang", Serializer.XML_NS);

    NSI name;
    String prefix;
    LinkedHashMap attrs = new LinkedHashMap();
    ArrayList children = new ArrayList();

    public ElementNode(StreamDataFactory sdf, NSI name) {
        this.name = name;
    }

    /** Deep copy of base whose parent pointer is parent. */
    public ElementNode(StreamElement parent, ElementNode base) {
        this.parent = parent;
        name = base.name;
        prefix = base.prefix;
        attrs.putAll(base.attrs);
        copyChildren(base);
    }

    private void copyChildren(ElementNode base) {
        children = new ArrayList(base.children.size());
        for (Iterator i = base.children.iterator(); i.hasNext();) {
            children.add(((StreamNode) i.next()).copy(this));
        }
    }

    public StreamObject copy(StreamElement parent) {
        ElementNode n = (ElementNode) shallowCopy();
        n.parent = parent;
        n.attrs = new LinkedHashMap(attrs);
        n.copyChildren(this);
        return n;
    }

    public NSI getNSI() {
        return name;
    }

    public String getLocalName() {
        return name.getLocalName();
    }

    public String getNamespaceURI() {
        return name.getNamespaceURI();
    }

    public String getNamespacePrefix() {
        return prefix;
    }

    /** This element's namespace, or the nearest ancestor's when it has none. */
    String effectiveNamespace() {
        for (StreamElement e = this; e instanceof ElementNode; e = e.getParent()) {
            String ns = ((ElementNode) e).name.getNamespaceURI();
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    public StreamNamespace getNamespaceByURI(String uri) {
        if (uri != null && uri.equals(name.getNamespaceURI())) {
            final String p = prefix == null ? "" : prefix;
            return () -> p;
        }
        return parent == null ? null : parent.getNamespaceByURI(uri);
    }

    public String getAttributeValue(String n) {
        return (String) attrs.get(new NSI(n, null));
    }

    public void setAttributeValue(String n, String value) {
        if (value == null) {
            attrs.remove(new NSI(n, null));
        } else {
            attrs.put(new NSI(n, null), value);
        }
    }

    public Map getAttributes() {
        Map m = new LinkedHashMap();
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            final String v = (String) e.getValue();
            m.put(e.getKey(), (StreamAttribute) () -> v);
        }
        return m;
    }

    public String getID() {
        return getAttributeValue("id");
    }

    public Locale getDeclaredLocale() {
        String l = (String) attrs.get(XML_LANG);
        return l == null ? null : Locale.forLanguageTag(l);
    }

    public void add(StreamNode node) {
        if (node == null) {
            return;
        }
        AbstractNode n = (AbstractNode) node;
        if (n.parent == this) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                if (i.next() == n) {
                    return;
                }
            }
        }
        n.parent = this;
        children.add(n);
    }

    public StreamElement addElement(String localName) {
        return addElement(new NSI(localName, effectiveNamespace()));
    }

    public StreamElement addElement(NSI n) {
        StreamElement e = DataFactory.create(n, Extension.class, false);
        add(e);
        return e;
    }

    public StreamText addText(String text) {
        if (text == null) {
            return null;
        }
        TextNode t = new TextNode(text);
        add(t);
        return t;
    }

    public void remove(StreamNode node) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == node) {
                children.remove(i);
                ((AbstractNode) node).parent = null;
                return;
            }
        }
    }

    public void clear() {
        removeIf(null, null, true, true);
    }

    public void clearElements() {
        removeIf(null, null, true, false);
    }

    public void clearElements(NSI n) {
        removeIf(n.getLocalName(), n.getNamespaceURI(), true, false);
    }

    public void clearText() {
        removeIf(null, null, false, true);
    }

    private void removeIf(String local, String ns, boolean elements, boolean text) {
        for (Iterator i = children.iterator(); i.hasNext();) {
            AbstractNode n = (AbstractNode) i.next();
            if ((elements && matches(n, local, ns)) || (text && n instanceof StreamText)) {
                n.parent = null;
                i.remove();
            }
        }
    }

    static boolean matches(Object n, String local, String ns) {
        if (!(n instanceof ElementNode)) {
            return false;
        }
        ElementNode e = (ElementNode) n;
        return (local == null || local.equals(e.name.getLocalName()))
                && (ns == null || ns.equals(e.effectiveNamespace()));
    }

    public StreamElement getFirstElement() {
        return getFirstElement(null, null);
    }

    public StreamElement getFirstElement(String localName) {
        return getFirstElement(localName, null);
    }

    public StreamElement getFirstElement(String localName, String namespaceURI) {
        for (int i = 0; i < children.size(); i++) {
            if (matches(children.get(i), localName, namespaceURI)) {
                return (StreamElement) children.get(i);
            }
        }
        return null;
    }

    public StreamElement getFirstElement(NSI n) {
        return getFirstElement(n.getLocalName(), n.getNamespaceURI());
    }

    public List listElements() {
        return listElements(null, null);
    }

    public List listElements(String localName) {
        return listElements(localName, null);
    }

    public List listElements(String localName, String namespaceURI) {
        List l = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            if (matches(children.get(i), localName, namespaceURI)) {
                l.add(children.get(i));
            }
        }
        return l;
    }

    public List listElements(NSI n) {
        return listElements(n.getLocalName(), n.getNamespaceURI());
    }

    public List listNodes() {
        return new ArrayList(children);
    }

    public String normalizeText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < children.size(); i++) {
            Object n = children.get(i);
            if (n instanceof StreamText && !(n instanceof SerializedNodes)) {
                sb.append(((StreamText) n).getValue());
            }
        }
        return sb.toString();
    }

    public String normalizeTrimText() {
        return normalizeText().trim();
    }

    public String toString() {
        return Serializer.write(this, null);
    }

    // Helpers for the typed nodes.

    /** Text of the first child with this local name, or null. */
    protected String getChildText(String localName) {
        StreamElement e = getFirstElement(localName);
        return e == null ? null : e.normalizeText();
    }

    /** Replaces the children with this local name by one holding text; null only removes them. */
    protected void setChildText(String localName, String text) {
        removeIf(localName, null, true, false);
        if (text != null) {
            addElement(localName).addText(text);
        }
    }

    protected JID getJIDAttribute(String n) {
        String v = getAttributeValue(n);
        return v == null ? null : new JID(v);
    }

    protected void setJIDAttribute(String n, JID j) {
        setAttributeValue(n, j == null ? null : j.toString());
    }

    /** The text values of the children with this local name. */
    protected List listChildTexts(StreamElement e, String localName) {
        List l = new ArrayList();
        for (Iterator i = e.listElements(localName).iterator(); i.hasNext();) {
            l.add(((StreamElement) i.next()).normalizeText());
        }
        return l;
    }
}
