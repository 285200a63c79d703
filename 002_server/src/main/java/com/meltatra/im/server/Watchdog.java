/*
 * Runs a supervision loop for the server, the multiplexor and the calendar agent, driven by the
 * configuration file named on the command line. main parses -c, -m and -v, initialises
 * ServerConfig and Log, and calls loadConf, which fills the static fields describing pid files,
 * ports and what to watch. Those values build one WatchdogComponent per component, each paired
 * with a WatchdogComponentStatus history. Every cycle sleeps for period ms, reloads the
 * configuration, probes each watched component and restarts it when its history reports failure.
 * The loop ends when the server or multiplexor restart limit is reached or the configuration
 * cannot be reloaded.
 */
package com.meltatra.im.server;

import java.io.File;

import org.netbeans.lib.collab.util.HostPort;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * Monitors the server, the multiplexor and the calendar agent, restarting
 * them when they fail. All state is static: there is a single watchdog per
 * process. The cycle length, the number of retries before failing over and
 * the watched components are reloaded from the configuration every cycle.
 */
public class Watchdog {

	/**
	 * Passed through getMode as the -m value of every imadmin command that WatchdogComponent
	 * builds; set with -m on the command line.
	 */
	private static String _mode = "noncluster";

	/**
	 * Set by -v in any case; while false, myPrint writes nothing.
	 */
	private static boolean _verbose = false;

	private static boolean _watchServer = false;
	private static boolean _watchMux = false;
	private static boolean _watchAgent = false;
	private static boolean _watchCalBot = false;
	private static boolean _useServerPort = false;
	/**
	 * Cleared in main when the framework class cannot be loaded; only the value after the first
	 * loadConf decides whether wdcMFWKServer is created.
	 */
	private static boolean _useMFWK = true;
	private static boolean _useSSL = false;

	// watchdog cycle len: defaulted to 5 minutes, in ms
	private static int period = (5 * 60) * 1000;

	/**
	 * Used unless -c names another file; the path is relative to the working directory.
	 */
	private static String _configFile = ".." + File.separator + "config"
			+ File.separator + "iim.conf";
	private static int _maxRetries = 3;
	private static String _cwd;
	private static String _varDir = "..";
	private static String _logDir;
	private static String _serverPidFile;
	/**
	 * Replaced by loadConf with a path under the configured var dir's log directory.
	 */
	private static String _muxPidFile = ".." + File.separator + "log"
			+ File.separator + "mux.pid";
	private static String _calBotPidFile = ".." + File.separator + "log"
			+ File.separator + "calimbot.pid";
	private static String _serverJmxPortFile;

	private static HostPort _muxHostPort;
	// server hostport can be null (use pid only)
	private static HostPort _serverHostPort = null;

	// conf param keys
	private static final String PERIOD = "iim_wd.period";
	private static final String MAX_RETRIES = "iim_wd.maxretries";
	/**
	 * Number of probe cycles each WatchdogComponentStatus is built with.
	 */
	private static int MAX_CYCLES_HISTORY = 10;

	// Server listens in 5222 by default!
	private static int DEFAULT_SERVER_PORT = 5222;

	/**
	 * getAbsolutePath of "." ends in the dot itself, so dropping the last character leaves the
	 * directory with a trailing separator, e.g. /opt/im/bin/. gives /opt/im/bin/.
	 */
	public static String getCWD() {
		File f = new File(".");
		String cwd = f.getAbsolutePath();
		return cwd.substring(0, cwd.length() - 1);
	}

	public static String getMode() {
		return _mode;
	}

	private static void myPrint(boolean newLine, String stuffToPiout) {
		if (_verbose) {
			if (newLine) {
				System.out.println(stuffToPiout);
			} else {
				System.out.print(stuffToPiout);
			}
		}

	}

	private static void myPrint(String stuffToPiout) {
		myPrint(true, stuffToPiout);
	}

	private static boolean loadConf() {
		boolean rv = false;
		try {
			ServerConfig sc = ServerConfig.getFreshServerConfig();
			try {
				// The setting is in seconds: iim_wd.period=60 gives 60 here and 60000 ms after the
				// multiplication below; an unparsable value falls back to 300, i.e. 300000 ms.
				period = Integer.parseInt(sc.getSetting(PERIOD, "300"));
			} catch (Exception e) {
				Log.error("unable to parse watchdog period value from config file. Defaulting to 5 minutes");
				Log.printStackTrace(e);
				period = 300;
			}
			period *= 1000;

			// watched components
			_watchServer = (StringUtility.getBoolean(sc.getSetting(
					"iim_server.enable", "true"), true));
			_watchMux = (StringUtility.getBoolean(sc.getSetting(
					"iim_mux.enable", "true"), true));
			_watchAgent = (StringUtility.getBoolean(sc.getSetting(
					"iim_agent.enable", "false"), false));
			// The calendar agent is watched only when agents as a whole are enabled and the
			// calendar agent is enabled too.
			if (_watchAgent)
				_watchCalBot = (StringUtility.getBoolean(sc.getSetting(
						"iim_agent.agent-calendar.enable", "false"), false));
			// A non-numeric retry count throws past this block to the outer catch, so loadConf
			// returns false and main stops its loop.
			_maxRetries = Integer.parseInt(sc.getSetting(MAX_RETRIES, "3"));

			// pid files
			_varDir = sc.getSetting("iim.instancevardir", "..")
					+ File.separator;
			// Every pid file and the JMX port file sit in the log directory under the instance var
			// dir, e.g. var dir /var/im gives /var/im/log/xmppd.pid for the default server pid
			// file.
			_logDir = _varDir + "log" + File.separator;

			_serverPidFile = _logDir
					+ sc.getSetting("iim.pidfile", "xmppd.pid");
			_muxPidFile = _logDir + "mux.pid";
			_calBotPidFile = _logDir + "agent-calendar.pid";
			_serverJmxPortFile = _logDir + "xmppd.jmx";

			_muxHostPort = new HostPort(sc.getSetting("iim_mux.listenport",
					"5222"), DEFAULT_SERVER_PORT);

			_useServerPort = (StringUtility.getBoolean(sc.getSetting(
					"iim_server.useport", "true"), true));
			if (_useServerPort) {
				String serverPort = sc.getSetting("iim_server.port",
						Integer.toString(DEFAULT_SERVER_PORT));
				// the port setting is a list split on commas, spaces and tabs
				String[] serverPorts = serverPort.split("[, \t]+");
				// only the first entry of the list is probed
				String serverIface = sc.getSetting("iim_server.port."
						+ serverPorts[0] + ".interface", null);

				// With iim_server.port set to "5222, 5223", setting iim_server.port.5222.interface
				// to myhost makes the probe target myhost:5222; without it the target is just
				// 5222, with DEFAULT_SERVER_PORT as fallback.
				if (serverIface != null) {
					_serverHostPort = new HostPort(serverIface + ":"
							+ serverPorts[0], DEFAULT_SERVER_PORT);
				} else {
					_serverHostPort = new HostPort(serverPorts[0],
							DEFAULT_SERVER_PORT);
				}
			}
			// rv turns true once paths, ports and flags are set; an exception in the remaining
			// steps is still caught below but the method then returns true.
			rv = true;
			_useSSL = (StringUtility.getBoolean(sc.getSetting(
					"iim_mux.usessl", "off"), false));
			Log.info("Watchdog using [" + _configFile
					+ "] as configuration file");
			if (Log.dbgon()) {
				Log.debug("watchdog main parameters: monitoring server?["
						+ _watchServer + "] monitoring multiplexor?["
						+ _watchMux + "] monitoring agent-calendar?["
						+ _watchCalBot + "] period [" + period
						+ "] fail over after [" + _maxRetries + "] retries var dir ["
						+ _varDir + "] log dir[" + _logDir + "]");
			}
			if (Log.dbgon()) {
				Log.debug("server main parameters:"
						+ (_useServerPort ? ("server hostport ["
								+ _serverHostPort.toString()) : "")
						+ "] server jmx file [" + _serverJmxPortFile + "]"
						+ " server pid file [" + _serverPidFile + "]");
			}
			if (Log.dbgon()) {
				Log.debug("multiplexor main parameters: multiplexor hostport ["
						+ _muxHostPort + "] SSL on?[" + _useSSL
						+ "] multiplexor pid file[" + _muxPidFile + "]");
			}

			if (Log.dbgon()) {
				Log
						.debug("agents main parameters: calendar agent pid file ["
								+ _calBotPidFile + "]");
			}
			
			_useMFWK =  (StringUtility.getBoolean(sc.getSetting("iim_server.monitor.enable"), false));

		} catch (Exception e) {
			// A failure before rv is set is printed and reported as false, which makes the main
			// loop stop.
			e.printStackTrace();
		}

		return rv;
	}

	private static void usage() {

		// This is run through the command line
		myPrint("Usage: config file must be specified");

	}

	/**
	 * Exits the JVM with 0 when the loop ends and with 1 when an exception escapes.
	 */
	public static void main(String[] args) {
		boolean keepLooping = true;

		_cwd = getCWD();
		try {
			// Get the config file.

			for (int i = 0; i < args.length; i++) {
				// -c and -m consume the next argument; when it is missing only the usage line is
				// printed and the current value stays.
				if (args[i].equals("-c")) {
					if (i + 1 < args.length) {
						_configFile = args[++i];
					} else {
						Watchdog.usage();
					}
				}

				if (args[i].equals("-m")) {
					if (i + 1 < args.length) {
						_mode = args[++i];
					} else {
						Watchdog.usage();
					}
				}

				if (args[i].equalsIgnoreCase("-v")) {
					_verbose = true;
				}
			}

			// Load the configuration.
			ServerConfig.init(_configFile);
			Log.init("iim_wd");

			Log.notice("Loading configuration from " + _configFile);
			// The result of this first load is not checked; a failure leaves the defaults, or
			// whatever was set before it, in the static fields.
			loadConf();

			// Component under watch

			WatchdogComponent wdcServer = null;
			WatchdogComponentMFWK wdcMFWKServer = null;
			WatchdogComponentStatus serverStatus = new WatchdogComponentStatus(
					MAX_CYCLES_HISTORY);
			if (_useMFWK) {
				try {
					// Loading the framework class through the system class loader decides whether
					// the framework-based probe can be used at all.
					ClassLoader cl = ClassLoader.getSystemClassLoader();
					cl.loadClass("com.sun.cmm.CMM_Object");
				} catch (Exception e) {
					Log.info("Monitoring framework not found");
					_useMFWK = false;
				}
			}

			if (_useMFWK) {
				wdcMFWKServer = new WatchdogComponentMFWK(_configFile,
						_serverPidFile, "server", _serverJmxPortFile);
				Log.info("Using Monitoring framework");
			} else {
				Log.info("Not using Monitoring framework");
			}

			// The components are built once from the paths and ports of this first load; later
			// reloads do not change the values already passed in.
			if (_useServerPort) {
				wdcServer = new WatchdogComponentJSO(_configFile,
						_serverPidFile, "server", _serverHostPort);
			} else {
				wdcServer = new WatchdogComponent(_configFile, _serverPidFile,
						"server");
			}
			// The multiplexor always uses the WatchdogComponentJSO variant, given the SSL flag and
			// the mux host-port.
			WatchdogComponent wdcMux = new WatchdogComponentJSO(_useSSL,
					_configFile, _muxPidFile, "mux", _muxHostPort);
			WatchdogComponentStatus muxStatus = new WatchdogComponentStatus(
					MAX_CYCLES_HISTORY);

			WatchdogComponent wdcCalBot = new WatchdogComponent(_configFile,
					_calBotPidFile, "calbot");
			WatchdogComponentStatus calStatus = new WatchdogComponentStatus(
					MAX_CYCLES_HISTORY);

			// Before the first sleep, any watched component that is not running is restarted at
			// once.
			if (_watchServer) {
				if (!wdcServer.checkRunning()) {
					wdcServer.restart();
					Log.info("Server is started");
				} else {
					Log.info("Server is running");
				}
			}
			if (_watchMux) {
				if (!wdcMux.checkRunning()) {
					wdcMux.restart();
					Log.info("Multiplexor is started");
				} else {
					Log.info("Multiplexor is running");
				}
			}

			if (_watchCalBot) {
				if (!wdcCalBot.checkRunning()) {
					wdcCalBot.restart();
					Log.info("Agent:Calendar is started");
				} else {
					Log.info("Agent:Calendar is running");
				}
			}

			// end of iteration: wakeup from sleep, reload config and move
			// on
			boolean calbotUnconfigured = false;
			while (keepLooping) {
				if (Log.dbgon()) {
					Log.debug("Will check again in " + period + " ms");
				}

				try {
					Thread.sleep(period);
				} catch (InterruptedException ie) {
					Log.warning(ie.toString());
				}

				// Stays true unless this cycle's server probe reports a problem; the multiplexor
				// check below reads it.
				boolean isServerOperational = true;
				if (loadConf()) {

					// Server Handling

					if (_watchServer) {
						// A missing or unreadable server pid file counts as a deliberate stop: the
						// history is cleared and nothing is probed.
						if (wdcServer.checkShutDown()) {
							serverStatus.reset();
						} else {
							// Server is not shutdown
							boolean concurrentStop = false;
							Log
									.info("Server is restarted "
											+ serverStatus.getRestartCount()
											+ " times in the last "
											+ serverStatus.getNumberOfCycles()
											+ " cycles and max is set to "
											+ _maxRetries);
							Log.info("Server probe begin");
							int opStatus = -1;
							// Operational status 0 means healthy and a positive value a problem;
							// the framework probe is tried first and a negative result falls back
							// to the component's own probe.
							if (wdcMFWKServer != null) {
								opStatus = wdcMFWKServer
										.checkOperationalStatus();
							}

							// defaulting to JSO based check
							if (opStatus < 0) {
								opStatus = wdcServer.checkOperationalStatus();
							}

							// any error leads to failover
							if (opStatus < 0) {
								opStatus = 100;
							}

							// Handling concurrent stop
							if (opStatus > 0) {
								// A failing probe followed by a vanished pid file means the server
								// was stopped while being probed, so the history is cleared and
								// the failure is not recorded.
								if (wdcServer.checkShutDown()) {
									Log.info("Server is shutdown");
									Log.info("Server probe end");
									serverStatus.reset();
									concurrentStop = true;
								}
							}

							if (!concurrentStop) {
								serverStatus.addProbeStatus(opStatus);
								Log.info("Server operational status is "
										+ opStatus);
								Log.info("Server probe end");
								// WatchdogComponentStatus decides from what has been recorded
								// whether to restart, and restarted() is reported to it
								// afterwards.
								if (serverStatus.isFailure()) {
									wdcServer.restart();
									Log.info("Server is restarted");
									serverStatus.restarted();
								}

								// need to make note whether it is operational
								if (opStatus > 0) {
									isServerOperational = false;
								}

								// Reaching the retry limit ends the loop, and main then exits with
								// status 0.
								if ((serverStatus.getRestartCount() >= _maxRetries)) {
									Log
											.error("Failing over as watchdog restarted server "
													+ serverStatus
															.getRestartCount()
													+ " times within "
													+ serverStatus
															.getNumberOfCycles()
													+ " cycles");

									keepLooping = false;
								}
							}
						}
					}

					// Mux Handling
					if (_watchMux) {
						if (wdcMux.checkShutDown()) {
							muxStatus.reset();
						} else {

							boolean concurrentStop = false;
							Log
									.info("Multiplexor is restarted "
											+ muxStatus.getRestartCount()
											+ " times in the last "
											+ muxStatus.getNumberOfCycles()
											+ " cycles and max is set to "
											+ _maxRetries);
							Log.info("Multiplexor probe begin");
							int opStatus = 0;
							// see if the Server is running to decide if
							// JSO to the mux
							if (!_watchServer || !isServerOperational
									|| wdcServer.isShutDown()) {
								// In this branch the multiplexor is judged only by the imadmin
								// status command: running gives 0, a vanished pid file is a
								// concurrent stop, anything else 100.
								if (wdcMux.checkRunning()) {
									// consider the Mux healthy
									opStatus = 0;
								} else {
									if (wdcMux.checkShutDown()) {
										Log.info("Multiplexor is shutdown");
										Log.info("Multiplexor probe end");
										muxStatus.reset();
										concurrentStop = true;
									} else {
										// consider as fail
										opStatus = 100;
									}
								}
							} else {
								// With the server operational the multiplexor gets a full probe,
								// handled like the server's: negative becomes 100, and a failure
								// with the pid file gone is a concurrent stop.
								opStatus = wdcMux.checkOperationalStatus();

								// any error leads to failover
								if (opStatus < 0) {
									opStatus = 100;
								}

								// Handling concurrent stop
								if (opStatus > 0) {
									if (wdcMux.checkShutDown()) {
										Log.info("Multiplexor is shutdown");
										Log.info("Multiplexor probe end");
										muxStatus.reset();
										concurrentStop = true;
									}
								}
							}

							if (!concurrentStop) {
								muxStatus.addProbeStatus(opStatus);
								Log.info("Multiplexor operational status is "
										+ opStatus);
								Log.info("Multiplexor probe end");
								if (muxStatus.isFailure()) {
									wdcMux.restart();

									Log.info("Multiplexor is restarted");
									muxStatus.restarted();
								}

								// A restart count of 3 ends the loop, regardless of
								// iim_wd.maxretries.
								if ((muxStatus.getRestartCount() >= 3)) {
									Log
											.error("Failing over as watchdog restarted multiplexor "
													+ muxStatus
															.getRestartCount()
													+ " times within "
													+ muxStatus
															.getNumberOfCycles()
													+ " cycles");

									keepLooping = false;
								}
							}
						}
					}

					// agent:calendar handling
					if (_watchCalBot && !calbotUnconfigured) {
						// Once calbotUnconfigured is set the calendar agent is no longer probed or
						// restarted for the rest of the run, though the loop keeps going.
						if (wdcCalBot.checkShutDown()) {
							calStatus.reset();
						} else {

							Log.info("Agent:Calendar is restarted "
									+ calStatus.getRestartCount()
									+ " times in the last "
									+ calStatus.getNumberOfCycles()
									+ " cycles and max is set to "
									+ _maxRetries);
							Log.info("Agent:Calendar probe start");
							int opStatus = wdcCalBot.checkOperationalStatus();
							// any error leads to failover
							if (opStatus < 0) {
								opStatus = 100;
							}
							calStatus.addProbeStatus(opStatus);

							Log.info("Agent:Calendar operational status is "
									+ opStatus);
							Log.info("Agent:Calendar probe end");
							if (calStatus.isFailure()) {
								wdcCalBot.restart();
								Log.info("Agent:Calendar is restarted");
								calStatus.restarted();
							}
						}

						// Reaching 3 calendar agent restarts only stops watching that agent; this
						// check also runs when the agent was found shut down.
						if (((calStatus.getRestartCount()) >= 3)) {
							Log
									.error("Restarted Agent:Calendar "
											+ _maxRetries + " times in "
											+ calStatus.getNumberOfCycles()
											+ " cycles - Disabling Agent:Calendar watching");
							calbotUnconfigured = true;

						}
					}
				} else {
					// could not reload conf file. cannot continue;
					keepLooping = false;
					// Reached when loadConf returned false, e.g. for an unparsable
					// iim_wd.maxretries; the loop ends and main exits with status 0.
					String msg = "Could not reload configuration file";
					Log.fatal(msg);
					myPrint(msg);
				}

			}
			// main while loop ends
		} catch (Exception e) {
			Log.printStackTrace(e);
			System.exit(1);
		}

		System.exit(0);

	}
}
