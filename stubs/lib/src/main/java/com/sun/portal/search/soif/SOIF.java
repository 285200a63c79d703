/*
 * Stand-in for the portal search server's SOIF document API (the portal server is an outside
 * product; this is not its code). It writes and reads the text form of SOIF:
 *
 *   @SCHEMA { url
 *   Attribute{n}:<TAB>value of n bytes (UTF-8)
 *   Multi-0{n}:<TAB>first value of a multi-valued attribute
 *   Multi-1{n}:<TAB>second value
 *   }
 */
package com.sun.portal.search.soif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One SOIF object: a schema name, a URL and attributes, each with values by index. Attribute
 * names ignore case.
 */
public class SOIF {

    private final String schema;
    private final String url;
    private final Map<String, TreeMap<Integer, String>> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SOIF(String schema, String url) {
        this.schema = schema;
        this.url = url;
    }

    /**
     * Sets the value of the attribute (its value at index 0).
     */
    public void insert(String attr, String value) {
        insert(attr, value, 0);
    }

    /**
     * Sets the value at the index of a multi-valued attribute.
     */
    public void insert(String attr, String value, int index) {
        attrs.computeIfAbsent(attr, k -> new TreeMap<>()).put(index, value);
    }

    /**
     * The value at index 0, or null.
     */
    public String getValue(String attr) {
        return getValue(attr, 0);
    }

    /**
     * The value at the index, or null.
     */
    public String getValue(String attr, int index) {
        TreeMap<Integer, String> v = attrs.get(attr);
        return v == null ? null : v.get(index);
    }

    /**
     * The attribute names.
     */
    public Set<String> getAttributes() {
        return attrs.keySet();
    }

    public boolean contains(String attr) {
        return attrs.containsKey(attr);
    }

    public String getURL() {
        return url;
    }

    public String getSchemaName() {
        return schema;
    }

    /**
     * The text form, in UTF-8.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("@" + schema + " { " + url + "\n").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, TreeMap<Integer, String>> a : attrs.entrySet()) {
            boolean multi = a.getValue().size() > 1 || a.getValue().firstKey() != 0;
            for (Map.Entry<Integer, String> v : a.getValue().entrySet()) {
                byte[] b = v.getValue().getBytes(StandardCharsets.UTF_8);
                String name = multi ? a.getKey() + "-" + v.getKey() : a.getKey();
                out.write((name + "{" + b.length + "}:\t").getBytes(StandardCharsets.UTF_8));
                out.write(b);
                out.write('\n');
            }
        }
        out.write("}\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public String toString() {
        try {
            return new String(toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "@" + schema + " { " + url;
        }
    }
}
