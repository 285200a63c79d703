/*
 * Builds a JMX management tree for the server and reports its lifecycle through it. The
 * constructor starts a managed element server, creates a root application-system element with an
 * overview-statistics child, and adds a service element and a stats element for each service name.
 * It then publishes the tree and writes a port file that holds the private connector URL. Each
 * element is kept in managedElementMap under its name, and its stats element under name +
 * "_stats"; getService and getAccessPoint wrap these pairs, and access points are created on first
 * lookup. The lifecycle methods set operational status on the root (running also sets it on every
 * service), and stopped also stops the element server.
 */
package com.meltatra.im.server;

import com.sun.cmm.cim.Distribution;
import com.sun.cmm.cim.OperationalStatus;
import com.sun.mfwk.instrum.me.CMM_ApplicationSystemInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceAccessURIInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceAccessURIStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_StatisticalRuntimeOverviewInstrum;
import com.sun.mfwk.instrum.relations.MfRelationInstrum;
import com.sun.mfwk.instrum.server.MfManagedElementInfo;
import com.sun.mfwk.instrum.server.MfManagedElementServer;
import com.sun.mfwk.instrum.server.MfManagedElementServerFactory;
import com.sun.mfwk.instrum.server.MfManagedElementType;
import com.sun.mfwk.instrum.server.MfRelationInfo;
import com.sun.mfwk.instrum.server.MfRelationType;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

public class MonitorImpl implements MonitorInterface
{

	// server setting holding the port of the optional HTML adaptor
	public static final String JMX_DEBUG_PORT = "iim_server.monitor.htmlport";
	/**
	 * Both values are copied into the framework context in the constructor, so reassigning these
	 * public statics afterwards does not change an already initialized element server.
	 */
	public static String PRODUCT_CODE_NAME = "im";
	public static String PRODUCT_NAME = "Instant Messaging";

	/**
	 * Sent as ProductCollectionId; the constructor replaces this default whenever instanceDir is
	 * non-null.
	 */
	private String PRODUCT_COLLECTIONID = "/opt/SUNWiim";

	/**
	 * The node name from the constructor. It is the product prefix in the context, the name of the
	 * root element, and the CONTEXT_KEY line of the port file.
	 */
	private String SERVER_APPLI_NAME = null;

	// Adding CMM Instrumentation
	private CMM_ApplicationSystemInstrum serverSystem = null;

	// A mapping betwen the managed element search keys and managed element
	// instrumentations
	private HashMap managedElementMap = new HashMap(64);

	// created the handle for the managedelements created for this product:
	private MfManagedElementServer mfMEServer;

	/**
	 * Any exception in the setup is logged and swallowed, so a partly built monitor can still be
	 * returned. In that case serverSystem or map entries may be null, and later calls hit the
	 * catch blocks or wrap null elements.
	 */
	public MonitorImpl(String instanceDir, String defaultDomain, String nodeName)
	{
		// A null instanceDir keeps the default collection id.
		if (instanceDir != null)
		{
			PRODUCT_COLLECTIONID = instanceDir;
		}
		// nodeName is not checked; a null here later makes writeJMXPortFile skip the file and only
		// log a warning.
		SERVER_APPLI_NAME = nodeName;
		Log
				.info("[Monitor] initializing instance "
						+ SERVER_APPLI_NAME);

		try
		{
			// Every element and relation created later comes from this one server instance, so the
			// field must be set before createServices or createAccessPoint run.
			mfMEServer = MfManagedElementServerFactory
					.makeManagedElementServer();
			Properties configProperties = new Properties();

			// The HTML adaptor is enabled only when the setting exists; the value is trimmed and
			// passed on as a string, e.g. " 8089 " becomes "8089".
			String sHTMLPort = ServerConfig.getServerConfig()
					.getSetting(
							JMX_DEBUG_PORT,
							null);
			if (sHTMLPort != null)
			{
				sHTMLPort = sHTMLPort.trim();
				configProperties.setProperty("ENABLE_HTML_ADAPTOR", "true");
				configProperties.setProperty("HTML_ADAPTOR_PORT", sHTMLPort);
			}

			// The connector URL names only the JMXMP protocol. The URL actually in use is read
			// back with getPrivateConnectorServerUrl after start and written to the port file.
			configProperties.setProperty("ENABLE_LOGGING", "true");
			configProperties.setProperty("PrivateConnectorServerUrl",
					"service:jmx:jmxmp://");

			Hashtable context = new Hashtable();
			context.put("ProductPrefix", SERVER_APPLI_NAME);
			context.put("ProductCodeName", PRODUCT_CODE_NAME);
			context.put("ProductName", PRODUCT_NAME);
			context.put("ProductCollectionId", PRODUCT_COLLECTIONID);
			
			// The dbgon guard avoids building the long debug string when debug logging is off.
			if (Log.dbgon())
				Log.debug("[Monitor] PRODUCT_PREFIX_CTX_KEY = "
								+ SERVER_APPLI_NAME
								+ ", "
								+ "PRODUCT_CODE_NAME_CTX_KEY = "
								+ PRODUCT_CODE_NAME
								+ ", "
								+ "PRODUCT_NAME_CTX_KEY = "
								+ PRODUCT_NAME
								+ ", "
								+ "PRODUCT_COLLECTIONID_CTX_KEY = "
								+ PRODUCT_COLLECTIONID);
			
			// The server is initialized with the properties and the product context, then started,
			// before any element info or element is made from it.
			mfMEServer.initialize(configProperties, context);
			mfMEServer.start();

			// meInfo and relInfo are reused below: each setType and setName overwrites the earlier
			// value, so every create call uses whatever was set last.
			MfManagedElementInfo meInfo = mfMEServer
					.makeManagedElementInfo();
			MfRelationInfo relInfo = mfMEServer.makeRelationInfo();

			// Setting up JMX instrumentation:
			meInfo.setType(MfManagedElementType.CMM_APPLICATION_SYSTEM);
			// The root element is named after the node; every service and access point is attached
			// to it through a relation.
			meInfo.setName(SERVER_APPLI_NAME);
			this.serverSystem = (CMM_ApplicationSystemInstrum) mfMEServer
					.createManagedElement(meInfo);

			// creating overview statistics:
			meInfo.setType(MfManagedElementType.CMM_STATISTICAL_RUNTIME_OVERVIEW);
			meInfo.setName("OverviewStats");
			relInfo.setType(MfRelationType.CMM_ASSOCIATED_APPSYSTEM_OVERVIEW_STATISTICS);
			// createRelationToNewManagedElement makes both the new element and the relation from
			// its source, and getDestination returns the new element, which is cast to its
			// instrumentation type.
			MfRelationInstrum relSysOverviewStats = mfMEServer
					.createRelationToNewManagedElement(serverSystem, relInfo,
							meInfo);
			CMM_StatisticalRuntimeOverviewInstrum sysOverviewStats = (CMM_StatisticalRuntimeOverviewInstrum) relSysOverviewStats
					.getDestination();

			// If createServices throws, publish, the root attributes and the port file are all
			// skipped, because control jumps to the catch below.
			createServices();
			mfMEServer.publish();

			// The descriptive attributes of the root are set only after publish has been called.
			serverSystem.setDistribution(Distribution.LOCAL);
			serverSystem.setCaption("IM Server Instance");
			serverSystem.setDescription("IM Server Instance");
			serverSystem.setElementName("Server");
			// The port file is written last, so it appears only when every earlier step succeeded.
			writeJMXPortFile(mfMEServer.getPrivateConnectorServerUrl(),
					SERVER_APPLI_NAME);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * Writes <instance var dir>/log/xmppd.jmx with three lines: the text after the last colon of
	 * the connector URL, the CONTEXT_KEY line and the full URL. Failures are logged and not
	 * rethrown, so monitoring setup still completes without the file.
	 */
	private void writeJMXPortFile(String connectorURL, String contextKey)
	{
		String portFileName = NMS.getInstanceVarDir() + File.separator + "log"
				+ File.separator + "xmppd.jmx";
		try
		{
			File portFile = new File(portFileName);
			// A stale file is removed before the null check, so a null URL or key leaves no file
			// rather than an outdated one.
			if (portFile.exists())
			{
				portFile.delete();
			}
			if ((connectorURL == null) || (contextKey == null))
			{
				Log
						.warning("Private Connector Server URL is null: JMK port file is not written");
				return;
			}
			// deleteOnExit removes the file when the JVM exits normally, so it exists only while
			// this process runs.
			portFile.createNewFile();
			portFile.deleteOnExit();
			// Auto-flush is on, and close below flushes and releases the file.
			PrintWriter portOutput = new PrintWriter(new FileWriter(portFile),
					true);
			String portLine = connectorURL.substring(connectorURL
					.lastIndexOf(":") + 1);
			portOutput.println(portLine);
			// Writes the field rather than the contextKey parameter; the constructor passes the
			// same value for both.
			portOutput.println("CONTEXT_KEY:" + SERVER_APPLI_NAME);
			portOutput.println("JMX_CONNECTOR_URL:" + connectorURL);
			portOutput.close();
			if (Log.dbgon())
				Log.debug("[Monitor] created JMX port file: "
								+ portFileName + " containing "
								+ connectorURL);
		}
		catch (Exception e)
		{
			Log
					.error("[Monitor] could not open JMX port file: "
							+ portFileName);
			Log.printStackTrace(e);
		}
	}

	/**
	 * Creates an access-point element under the root with status OK, plus a stats element linked
	 * to it, and stores them under name and name + "_stats". It needs a fully constructed monitor
	 * and passes any framework exception to the caller. The access point is stored before its
	 * stats element is created, so a failure in between leaves the name mapped without stats. The
	 * next lookup then finds the access point and pairs it with a null stats element.
	 */
	private CMM_ServiceAccessURIInstrum createAccessPoint(String name)
			throws Exception
	{
		MfRelationInstrum relSysSAP = null;
		CMM_ServiceAccessURIInstrum sap = null;
		MfRelationInstrum relSAPStats = null;

		MfManagedElementInfo meInfo = mfMEServer
				.makeManagedElementInfo();
		MfRelationInfo relInfo = mfMEServer.makeRelationInfo();
		MfManagedElementInfo statsMeInfo = mfMEServer
				.makeManagedElementInfo();
		MfRelationInfo statsRelInfo = mfMEServer.makeRelationInfo();

		// Types are set on separate info objects for the element and its stats, so the two create
		// calls below do not overwrite each other's settings.
		meInfo.setType(MfManagedElementType.CMM_SERVICE_ACCESS_URI);
		relInfo.setType(MfRelationType.CMM_HOSTED_ACCESS_POINT);
		statsMeInfo.setType(MfManagedElementType.CMM_SERVICE_ACCESS_URI_STATS);
		statsRelInfo.setType(MfRelationType.CMM_ELEMENT_STATISTICAL_DATA);

		meInfo.setName(name);
		statsMeInfo.setName(name + "_stats");

		relSysSAP = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		sap = (CMM_ServiceAccessURIInstrum) relSysSAP.getDestination();
		managedElementMap.put(name, sap);

		Log
				.info("[Monitor] Setting operational status of SAP: "
						+ name + " to OK");

		// Operational status is passed as a set; here it holds only OK, so a new access point
		// reports OK straight away, before running is called.
		HashSet opStatus = new HashSet();
		opStatus.add(OperationalStatus.OK);
		sap.setOperationalStatus(opStatus);

		relSAPStats = mfMEServer
				.createRelationToNewManagedElement(sap, statsRelInfo, statsMeInfo);
		managedElementMap.put(name + "_stats", relSAPStats.getDestination());

		return sap;
	}

	/**
	 * Registers each service of the server in the same way. Each one gets a service element under
	 * the root through a hosted-service relation and a stats element through a statistical-data
	 * relation, and both go into managedElementMap. The four info objects keep their types for
	 * every service; only the names change between blocks. The list of names here and in running
	 * must match. A name that appears only in running gives a null lookup; its method call throws,
	 * and the rest of running is skipped.
	 */
	private void createServices() throws Exception
	{
		MfRelationInstrum relSysService = null;
		CMM_ServiceInstrum service = null;
		MfRelationInstrum relServiceStats = null;

		MfManagedElementInfo meInfo = mfMEServer
				.makeManagedElementInfo();
		MfRelationInfo relInfo = mfMEServer.makeRelationInfo();
		MfManagedElementInfo statsMeInfo = mfMEServer
				.makeManagedElementInfo();
		MfRelationInfo statsRelInfo = mfMEServer.makeRelationInfo();

		meInfo.setType(MfManagedElementType.CMM_SERVICE);
		relInfo.setType(MfRelationType.CMM_HOSTED_SERVICE);
		statsMeInfo.setType(MfManagedElementType.CMM_SERVICE_STATS);
		statsRelInfo.setType(MfRelationType.CMM_ELEMENT_STATISTICAL_DATA);

		// Each block sets the element and stats names first, because the create calls read
		// whatever name is currently set on the shared info objects.
		meInfo.setName(MonitorElementName.AUTHENTICATION_SERVICE);
		statsMeInfo.setName(MonitorElementName.AUTHENTICATION_SERVICE + "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		// Stored under the bare name so getService and running can find it; the stats element goes
		// under the same key plus "_stats".
		managedElementMap.put(MonitorElementName.AUTHENTICATION_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.AUTHENTICATION_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.SEARCH_SERVICE);
		statsMeInfo.setName(MonitorElementName.SEARCH_SERVICE + "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.SEARCH_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.SEARCH_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.DISCOVERY_SERVICE);
		statsMeInfo.setName(MonitorElementName.DISCOVERY_SERVICE + "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.DISCOVERY_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.DISCOVERY_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.MESSAGE_SERVICE);
		statsMeInfo.setName(MonitorElementName.MESSAGE_SERVICE + "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.MESSAGE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.MESSAGE_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRESENCE_UPDATE_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRESENCE_UPDATE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRESENCE_UPDATE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRESENCE_UPDATE_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE,
				service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRESENCE_PROBE_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRESENCE_PROBE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRESENCE_PROBE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRESENCE_PROBE_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE,
				service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.ROSTER_RETRIEVAL_SERVICE);
		statsMeInfo.setName(MonitorElementName.ROSTER_RETRIEVAL_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.ROSTER_RETRIEVAL_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.ROSTER_RETRIEVAL_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.ROSTER_UPDATE_SERVICE);
		statsMeInfo.setName(MonitorElementName.ROSTER_UPDATE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.ROSTER_UPDATE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.ROSTER_UPDATE_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PRIVACY_UPDATE_SERVICE);
		statsMeInfo.setName(MonitorElementName.PRIVACY_UPDATE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PRIVACY_UPDATE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PRIVACY_UPDATE_SERVICE + "_stats",
				relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE);
		statsMeInfo.setName(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.PROPERTIES_UPDATE_SERVICE);
		statsMeInfo.setName(MonitorElementName.PROPERTIES_UPDATE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.PROPERTIES_UPDATE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.PROPERTIES_UPDATE_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.CONFERENCE_ADMIN_SERVICE);
		statsMeInfo.setName(MonitorElementName.CONFERENCE_ADMIN_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.CONFERENCE_ADMIN_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.CONFERENCE_ADMIN_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE);
		statsMeInfo.setName(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE,
				service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.CONFERENCE_MESSAGE_SERVICE);
		statsMeInfo.setName(MonitorElementName.CONFERENCE_MESSAGE_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.CONFERENCE_MESSAGE_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		managedElementMap.put(MonitorElementName.CONFERENCE_MESSAGE_SERVICE
				+ "_stats", relServiceStats.getDestination());

		meInfo.setName(MonitorElementName.REGISTRATION_SERVICE);
		statsMeInfo.setName(MonitorElementName.REGISTRATION_SERVICE
				+ "_stats");
		relSysService = mfMEServer
				.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
		service = (CMM_ServiceInstrum) relSysService.getDestination();
		managedElementMap.put(MonitorElementName.REGISTRATION_SERVICE, service);
		relServiceStats = mfMEServer
				.createRelationToNewManagedElement(service, statsRelInfo, statsMeInfo);
		// The last service; from here on the map holds eighteen service entries and their eighteen
		// stats entries.
		managedElementMap.put(MonitorElementName.REGISTRATION_SERVICE
				+ "_stats", relServiceStats.getDestination());

	}

	/**
	 * Sets only the root element's status; service elements keep their earlier status. A null root
	 * from a failed constructor raises an exception, which the catch logs.
	 */
	public void starting()
	{
		Log.info("[Monitor] Setting operational status to STARTING");
		try
		{
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STARTING);
			serverSystem.setOperationalStatus(opStatus);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * As with starting, only the root status changes; services still report the status last set on
	 * them.
	 */
	public void stopping()
	{
		Log.info("[Monitor] Setting operational status to STOPPING");

		try
		{
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STOPPING);
			serverSystem.setOperationalStatus(opStatus);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * The STOPPED status is set before the element server is stopped, while it is still running.
	 * If setting the status throws, stop is skipped.
	 */
	public void stopped()
	{
		Log.info("[Monitor] Setting operational status to STOPPED");

		try
		{
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STOPPED);
			serverSystem.setOperationalStatus(opStatus);
			mfMEServer.stop();
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * Marks every registered service OK, and then the root. Services are set first and the root
	 * last, so an exception from any service (such as a missing map entry) leaves the later
	 * services and the root unchanged. The same one-element set is passed to all of these calls.
	 */
	public void running()
	{
		Log.info("[Monitor] Setting operational status to OK");

		try
		{
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.OK);

			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.AUTHENTICATION_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.SEARCH_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.DISCOVERY_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.MESSAGE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRESENCE_UPDATE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRESENCE_PROBE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.ROSTER_RETRIEVAL_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.ROSTER_UPDATE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PRIVACY_UPDATE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.PROPERTIES_UPDATE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.CONFERENCE_ADMIN_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.CONFERENCE_MESSAGE_SERVICE))
					.setOperationalStatus(opStatus);
			((CMM_ServiceInstrum) managedElementMap
					.get(MonitorElementName.REGISTRATION_SERVICE))
					.setOperationalStatus(opStatus);

			serverSystem.setOperationalStatus(opStatus);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * Pauses the calling thread for t milliseconds; an interrupt ends the pause early, and the
	 * exception is dropped without being rethrown.
	 */
	private static void sleep(int t)
	{
		try
		{
			Thread.sleep(t);
		}
		catch (InterruptedException e)
		{ /* eat it */
		}
	}

	public MonitorCache getCache(String name)
	{

		return null;
	}

	/**
	 * Lazily creates an access point the first time a name is requested, and returns a new wrapper
	 * on every call. Later calls reuse the stored elements. If creation fails, the error is logged
	 * and null is returned. Access-point names share one map with the service names and their
	 * "_stats" keys.
	 */
	public MonitorAccessPoint getAccessPoint(String name)
	{
		CMM_ServiceAccessURIInstrum accessPoint = (CMM_ServiceAccessURIInstrum) managedElementMap
				.get(name);
		if (accessPoint == null)
		{
			try
			{
				// Nothing was stored under this name yet, so both the access point and its stats
				// element are created and cached here.
				accessPoint = createAccessPoint(name);
			}
			catch (Exception e)
			{
				Log.printStackTrace(e);
				return null;
			}
		}
		// The stats element is looked up separately by name + "_stats". It is normally stored
		// together with the access point in createAccessPoint.
		return new MonitorAccessPointImpl(accessPoint,
				(CMM_ServiceAccessURIStatsInstrum) managedElementMap
						.get(name + "_stats"));
	}

	/**
	 * Does not create anything. Only names registered in createServices resolve, and an unknown
	 * name produces a wrapper around two nulls, because HashMap.get returns null and casting null
	 * succeeds. A new wrapper is returned on each call.
	 */
	public MonitorService getService(String name)
	{
		return new MonitorServiceImpl(
				(CMM_ServiceInstrum) managedElementMap.get(name),
				(CMM_ServiceStatsInstrum) managedElementMap.get(name
						+ "_stats"));
	}
}
