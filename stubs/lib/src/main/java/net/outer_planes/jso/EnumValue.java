// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

/**
 * Base of the enum-like constants: toString() is the XML value, and equals() is true for an
 * instance of the same class with that value or for that value as a String.
 */
public abstract class EnumValue {
    private final String value;

    protected EnumValue(String value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        if (o instanceof String) {
            return value.equals(o);
        }
        return o != null && o.getClass() == getClass() && value.equals(((EnumValue) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }

    /** The constant among values whose XML value is v, or null. */
    public static EnumValue pick(String v, EnumValue[] values) {
        for (int i = 0; v != null && i < values.length; i++) {
            if (values[i].value.equals(v)) {
                return values[i];
            }
        }
        return null;
    }
}
