// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoIdentity;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.info.DelayedExtension;
import org.jabberstudio.jso.x.info.TimeQuery;
import org.jabberstudio.jso.x.info.VersionQuery;
import org.jabberstudio.jso.x.si.SIProfile;
import org.jabberstudio.jso.x.si.SIQuery;
import org.jabberstudio.jso.x.sift.FileTransferProfile;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * Node classes of discovery, time, version, delay, stream initiation and data forms.
 */
public final class InfoNodes {
    private InfoNodes() {
    }

    /** The legacy stamp format CCYYMMDDThh:mm:ss, in UTC. */
    static SimpleDateFormat legacyStamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static class DiscoInfoNode extends ExtensionNode implements DiscoInfoQuery {
        public DiscoInfoNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getNode() {
            return getAttributeValue("node");
        }

        public void setNode(String n) {
            setAttributeValue("node", n);
        }

        public DiscoIdentity addIdentity(String category, String type, String n) {
            StreamElement e = addElement("identity");
            e.setAttributeValue("category", category);
            e.setAttributeValue("type", type);
            e.setAttributeValue("name", n);
            return (DiscoIdentity) e;
        }

        public void addFeature(String var) {
            addElement("feature").setAttributeValue("var", var);
        }

        public List listIdentities() {
            return listElements("identity");
        }

        public Set getFeatures() {
            Set s = new LinkedHashSet();
            for (Iterator i = listElements("feature").iterator(); i.hasNext();) {
                s.add(((StreamElement) i.next()).getAttributeValue("var"));
            }
            return s;
        }
    }

    public static class DiscoIdentityNode extends ExtensionNode implements DiscoIdentity {
        public DiscoIdentityNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getCategory() {
            return getAttributeValue("category");
        }

        public String getType() {
            return getAttributeValue("type");
        }

        public String getName() {
            return getAttributeValue("name");
        }
    }

    public static class DiscoItemsNode extends ExtensionNode implements DiscoItemsQuery {
        public DiscoItemsNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getNode() {
            return getAttributeValue("node");
        }

        public StreamElement addItem(JID jid, String node) {
            return addItem(jid, node, null);
        }

        public StreamElement addItem(JID jid, String node, String n) {
            StreamElement e = addElement("item");
            e.setAttributeValue("jid", jid == null ? null : jid.toString());
            e.setAttributeValue("node", node);
            e.setAttributeValue("name", n);
            return e;
        }
    }

    public static class DelayNode extends ExtensionNode implements DelayedExtension {
        public DelayNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public Date getStamp() {
            try {
                return legacyStamp().parse(getAttributeValue("stamp"));
            } catch (ParseException | RuntimeException e) {
                return null;
            }
        }

        public void setStamp(Date d) {
            setAttributeValue("stamp", d == null ? null : legacyStamp().format(d));
        }
    }

    public static class TimeNode extends ExtensionNode implements TimeQuery {
        public TimeNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void setTime(Date d) {
            setChildText("utc", d == null ? null : legacyStamp().format(d));
        }

        public void setTimezone(String tz) {
            setChildText("tz", tz);
        }

        public void setDisplay(String d) {
            setChildText("display", d);
        }
    }

    public static class VersionNode extends ExtensionNode implements VersionQuery {
        public VersionNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void setName(String n) {
            setChildText("name", n);
        }

        public void setVersion(String v) {
            setChildText("version", v);
        }

        public void setOS(String os) {
            setChildText("os", os);
        }
    }

    public static class SINode extends ExtensionNode implements SIQuery {
        public SINode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public SIProfile getProfile() {
            for (Iterator i = listElements().iterator(); i.hasNext();) {
                Object e = i.next();
                if (e instanceof SIProfile) {
                    return (SIProfile) e;
                }
            }
            return null;
        }

        public String getPreferredStreamMethod() {
            StreamElement f = getFirstElement("feature", "http://jabber.org/protocol/feature-neg");
            StreamElement x = f == null ? null : f.getFirstElement(XDataForm.NAME);
            return x instanceof XDataForm ? ((XDataForm) x).getFieldValue("stream-method") : null;
        }
    }

    public static class FileTransferNode extends ExtensionNode implements FileTransferProfile {
        public FileTransferNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getName() {
            return getAttributeValue("name");
        }
    }

    public static class XDataFormNode extends ExtensionNode implements XDataForm {
        private static final Type[] TYPES = {FORM, SUBMIT, RESULT, CANCEL};

        public XDataFormNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public Type getType() {
            return (Type) EnumValue.pick(getAttributeValue("type"), TYPES);
        }

        public void setType(Type t) {
            setAttributeValue("type", t == null ? null : t.toString());
        }

        public XDataField addField(String var, XDataField.Type type) {
            XDataField f = (XDataField) addElement("field");
            f.setAttributeValue("var", var);
            f.setAttributeValue("type", type == null ? null : type.toString());
            return f;
        }

        public XDataField getField(String var) {
            for (Iterator i = listElements("field").iterator(); i.hasNext();) {
                StreamElement f = (StreamElement) i.next();
                if (var.equals(f.getAttributeValue("var"))) {
                    return (XDataField) f;
                }
            }
            return null;
        }

        public String getFieldValue(String var) {
            XDataField f = getField(var);
            return f == null ? null : f.getValue();
        }

        public List listFieldValues(String var) {
            XDataField f = getField(var);
            return f == null ? new ArrayList() : f.listValues();
        }

        public List listFields() {
            return listElements("field");
        }
    }

    public static class XDataFieldNode extends ExtensionNode implements XDataField {
        private static final Type[] TYPES =
            {BOOLEAN, HIDDEN, JID_MULTI, JID_SINGLE, LIST_MULTI, LIST_SINGLE, TEXT_SINGLE};

        public XDataFieldNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getVar() {
            return getAttributeValue("var");
        }

        public Type getType() {
            return (Type) EnumValue.pick(getAttributeValue("type"), TYPES);
        }

        public void setLabel(String l) {
            setAttributeValue("label", l);
        }

        public String getValue() {
            return getChildText("value");
        }

        public void setValue(String v) {
            setChildText("value", v);
        }

        public void setBooleanValue(boolean b) {
            setValue(b ? "1" : "0");
        }

        public void addValue(String v) {
            addElement("value").addText(v);
        }

        public void clearValues() {
            clearElements(new NSI("value", null));
        }

        public List listValues() {
            return listChildTexts(this, "value");
        }

        public void addOption(String v) {
            addElement("option").addElement("value").addText(v);
        }

        public void clearOptions() {
            clearElements(new NSI("option", null));
        }
    }
}
