/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code). The managed elements are JMX MBeans in an MBean server of their own, shown
 * through a JMX connector at the configured PrivateConnectorServerUrl. The JDK has no JMXMP
 * connector, so a jmxmp URL is served by the JDK's RMI connector on the same host; the HTML
 * adaptor (ENABLE_HTML_ADAPTOR) is not served.
 */
package com.sun.mfwk.instrum.server;

import com.sun.cmm.CMM_Object;
import com.sun.mfwk.instrum.me.CMM_ApplicationSystemInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceAccessURIInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceAccessURIStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_StatisticalRuntimeOverviewInstrum;
import com.sun.mfwk.instrum.relations.MfRelationInstrum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Makes, keeps and publishes the managed elements of a product. Published elements are the MBeans
 * "<ProductPrefix>:type=<type>,name=<name>".
 */
public class MfManagedElementServer {

    private Properties config = new Properties();
    private Hashtable context = new Hashtable();
    private MBeanServer mbs;
    private JMXConnectorServer connector;
    private boolean published;
    private final List<CMM_Object> elements = new ArrayList<>();
    private final List<MfRelationInstrum> relations = new ArrayList<>();

    MfManagedElementServer() {
    }

    /**
     * @param config PrivateConnectorServerUrl: where the JMX connector listens
     * @param context ProductPrefix: the domain of the MBean names
     */
    public void initialize(Properties config, Hashtable context) {
        this.config = config;
        this.context = context;
    }

    public synchronized void start() throws IOException {
        mbs = MBeanServerFactory.newMBeanServer();
        String url = config.getProperty("PrivateConnectorServerUrl");
        if (url != null) {
            JMXServiceURL u = new JMXServiceURL(url);
            if (u.getProtocol().equals("jmxmp")) {
                u = new JMXServiceURL("rmi", u.getHost(), u.getPort());
            }
            connector = JMXConnectorServerFactory.newJMXConnectorServer(u, null, mbs);
            connector.start();
        }
    }

    public MfManagedElementInfo makeManagedElementInfo() {
        return new MfManagedElementInfo();
    }

    public MfRelationInfo makeRelationInfo() {
        return new MfRelationInfo();
    }

    public synchronized CMM_Object createManagedElement(MfManagedElementInfo info) throws JMException {
        CMM_Object o;
        switch (info.type) {
        case CMM_APPLICATION_SYSTEM:
            o = new CMM_ApplicationSystemInstrum();
            break;
        case CMM_STATISTICAL_RUNTIME_OVERVIEW:
            o = new CMM_StatisticalRuntimeOverviewInstrum();
            break;
        case CMM_SERVICE:
            o = new CMM_ServiceInstrum();
            break;
        case CMM_SERVICE_STATS:
            o = new CMM_ServiceStatsInstrum();
            break;
        case CMM_SERVICE_ACCESS_URI:
            o = new CMM_ServiceAccessURIInstrum();
            break;
        default:
            o = new CMM_ServiceAccessURIStatsInstrum();
        }
        o.setAttribute(new Attribute("Name", info.name));
        o.setAttribute(new Attribute("Type", info.type.toString()));
        elements.add(o);
        if (published) {
            register(o);
        }
        return o;
    }

    /**
     * Makes a managed element and its relation from source.
     */
    public synchronized MfRelationInstrum createRelationToNewManagedElement(CMM_Object source, MfRelationInfo rel,
        MfManagedElementInfo info) throws JMException {
        MfRelationInstrum r = new MfRelationInstrum(source, rel.type, createManagedElement(info));
        relations.add(r);
        return r;
    }

    /**
     * Shows the elements made so far, and from now on each new one, through JMX.
     */
    public synchronized void publish() throws JMException {
        published = true;
        for (CMM_Object o : elements) {
            register(o);
        }
    }

    public synchronized void stop() throws IOException, JMException {
        if (connector != null) {
            connector.stop();
            connector = null;
        }
        if (published) {
            for (CMM_Object o : elements) {
                mbs.unregisterMBean(name(o));
            }
            published = false;
        }
    }

    /**
     * The address of the running JMX connector, or null.
     */
    public synchronized String getPrivateConnectorServerUrl() {
        return connector == null ? null : connector.getAddress().toString();
    }

    private void register(CMM_Object o) throws JMException {
        mbs.registerMBean(o, name(o));
    }

    private ObjectName name(CMM_Object o) throws JMException {
        return new ObjectName(context.getOrDefault("ProductPrefix", "mfwk") + ":type=" + o.getAttribute("Type")
            + ",name=" + ObjectName.quote((String) o.getAttribute("Name")));
    }
}
