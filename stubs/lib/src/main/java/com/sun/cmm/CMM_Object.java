/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.cmm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/**
 * A managed element: it keeps the values set on it (Name and Type, the values its setters set,
 * counters), and shows them as the attributes of a JMX MBean, so that they can be read back in
 * the process or through the framework's JMX connector.
 */
public class CMM_Object implements DynamicMBean {

    private final Map<String, Object> values = new TreeMap<>();

    /**
     * Sets OperationalStatus: the names of the given com.sun.cmm.cim.OperationalStatus values.
     */
    public void setOperationalStatus(java.util.Set status) {
        List<String> names = new ArrayList<>();
        for (Object s : status) {
            names.add(s.toString());
        }
        put("OperationalStatus", names.toArray(new String[0]));
    }

    protected synchronized void put(String name, Object value) {
        values.put(name, value);
    }

    /** Adds to a counter. */
    protected synchronized void add(String name, long delta) {
        values.merge(name, delta, (a, b) -> (Long) a + (Long) b);
    }

    public synchronized Object getAttribute(String name) {
        return values.get(name);
    }

    public void setAttribute(Attribute a) {
        put(a.getName(), a.getValue());
    }

    public synchronized AttributeList getAttributes(String[] names) {
        AttributeList l = new AttributeList();
        for (String n : names) {
            if (values.containsKey(n)) {
                l.add(new Attribute(n, values.get(n)));
            }
        }
        return l;
    }

    public AttributeList setAttributes(AttributeList list) {
        for (Attribute a : list.asList()) {
            setAttribute(a);
        }
        return list;
    }

    public Object invoke(String action, Object[] params, String[] signature) {
        throw new UnsupportedOperationException(action);
    }

    public synchronized MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> l = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            l.add(new MBeanAttributeInfo(e.getKey(), e.getValue().getClass().getName(), e.getKey(), true, true, false));
        }
        return new MBeanInfo(getClass().getName(), "managed element", l.toArray(new MBeanAttributeInfo[0]), null, null, null);
    }
}
