/*
 * Checks and controls one component through its pid file and the imadmin script. checkShutDown
 * reads the pid, checkRunning adds the imadmin status command, and checkOperationalStatus adds
 * checkOpStatus, each storing its findings in _shutdown, _running and _opStatus. isShutDown,
 * isRunning and getOperationalStatus return those stored values without a new check. restart stops
 * the component when a pid is present and then starts it.
 */
package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * Watches one component through its pid file and the imadmin command,
 * and restarts it on demand.
 */

public class WatchdogComponent {
	/**
	 * Set to 0 (healthy) or 100 (down or failing) by the checks here.
	 */
	protected int _opStatus;
	protected boolean _running;
	protected boolean _shutdown;

	private File _pidFile;
	private String _module;
	private String _configFile;

	WatchdogComponent(String configFile, String pidFileName, String module) {
		_configFile = configFile;
		_pidFile = new File(pidFileName);
		_module = module;
	}

	/**
	 * Reads the pid from the given file; 0 when the file is missing or
	 * cannot be parsed.
	 */
	private int getPid(File myFile) {
		// A present but empty file makes readLine return null, so trim throws and the result stays
		// 0; only the first line is read.
		int myPid = 0;
		String tmp = "0";
		try {
			if (myFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(
						myFile));
				tmp = reader.readLine();
				reader.close();
			} else {
				Log.debug("pid file not found: " + myFile.getAbsolutePath());
			}

			myPid = Integer.parseInt(tmp.trim());
		} catch (Exception e) {
			Log.printStackTrace(e);
		}

		return myPid;
	}

	private int getPid() {
		return getPid(_pidFile);
	}

	protected String getModule() {
		return _module;
	}

	public boolean checkShutDown() {
		// TODO: determination of the status of the
		// JVM
		if (getPid() == 0) {
			// A pid of 0 is taken as a stopped component, which also rules out running and forces
			// status 100.
			_shutdown = true;
			_running = false;
			_opStatus = 100;
		} else {
			_shutdown = false;
		}
		return _shutdown;
	}

	public boolean checkRunning() {
		_running = false;
		try {
			// if the process is shutdown, skip on checking
			if (!checkShutDown()) {

				// Only an exit code of 0 or below counts as running; the command's output is not
				// echoed.
				_running = (runCmd(getCommandString(_module, "status",
						_configFile), false) <= 0);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		if (!_running) {
			_opStatus = 100;
		}
		return _running;

	}

	public int checkOperationalStatus() {
		// A component that is not running keeps the 100 set by checkRunning.
		if (checkRunning()) {
			checkOpStatus();
		}
		return _opStatus;
	}

	protected int checkOpStatus() {
		if (_running) {
			_opStatus = 0;

		} else {
			_opStatus = 100;
		}
		return _opStatus;

	}

	public int getOperationalStatus() {
		return _opStatus;
	}

	public boolean isRunning() {
		return _running;
	}

	public boolean isShutDown() {
		return _shutdown;
	}

	protected int runCmd(String myCmd, boolean output) {
		int rv = -1;

		try {
			// With output on, two threads copy the process's stdout and stderr to System.out while
			// waitFor blocks; the result is the exit code, or -1 if starting or waiting fails.
			Process p = Runtime.getRuntime().exec(myCmd);
			if (output) {
				BufferedReader stdInput = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				new Thread(new ConsoleOutputRunnable(stdInput)).start();
				BufferedReader stdErr = new BufferedReader(
						new InputStreamReader(p.getErrorStream()));
				new Thread(new ConsoleOutputRunnable(stdErr)).start();
			}
			rv = p.waitFor();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		return rv;

	}

	protected int runCmd(String myCmd) {
		return runCmd(myCmd, true);
	}

	public int restart() {
		if (!checkShutDown()) {
			runCmd(getCommandString(_module, "stop", _configFile));
		}
		// The start command's exit code is returned; the stop command's code is ignored.
		return runCmd(getCommandString(_module, "start", _configFile));
	}

	private static String getCommandString(String module, String action,
			String configFile) {

		String _adminStatusCmd = "status";
		String _adminStartCmd = "start";
		String _adminStopCmd = "stop";
		String _adminRestartCmd = "refresh";
		String _adminServerSuffix = "server";
		String _adminMuxSuffix = "multiplexor";
		String _adminCalBotSuffix = "agent-calendar";
		String _adminAllSuffix = "legacy";

		String _serverLabel = "server";
		String _muxLabel = "mux";
		String _calbotLabel = "calbot";
		String _startLabel = "start";
		String _stopLabel = "stop";
		String _restartLabel = "restart";
		String _statusLabel = "status";

		// E.g. module mux, action status, the default config and mode noncluster give sh imadmin
		// -c ../config/iim.conf -m noncluster status multiplexor; matching is case-insensitive.
		String rv = "sh imadmin -c " + configFile + " -m " + Watchdog.getMode();

		if ((module.equalsIgnoreCase(_serverLabel)
				|| module.equalsIgnoreCase(_muxLabel)
				|| module.equalsIgnoreCase(_calbotLabel) || module
				.equalsIgnoreCase("all"))
				&& (action.equalsIgnoreCase(_startLabel)
						|| action.equalsIgnoreCase(_stopLabel)
						|| action.equalsIgnoreCase(_statusLabel) || action
						.equalsIgnoreCase(_restartLabel))) {
			rv += " ";

			if (action.equalsIgnoreCase(_startLabel)) {
				rv += _adminStartCmd;
			} else if (action.equalsIgnoreCase(_stopLabel)) {
				rv += _adminStopCmd;
			} else if (action.equalsIgnoreCase(_statusLabel)) {
				rv += _adminStatusCmd;
			} else {
				// The restart action maps to imadmin refresh.
				rv += _adminRestartCmd;
			}

			rv += " ";

			if (module.equalsIgnoreCase(_serverLabel)) {
				rv += _adminServerSuffix;
			} else if (module.equalsIgnoreCase(_muxLabel)) {
				rv += _adminMuxSuffix;
			} else if (module.equalsIgnoreCase(_calbotLabel)) {
				rv += _adminCalBotSuffix;
			} else {
				// Module all maps to legacy.
				rv += _adminAllSuffix;
			}
		} else {
			// Any other module or action yields an empty command.
			rv = "";

		}

		return rv;

	}

	static class ConsoleOutputRunnable implements Runnable {

		BufferedReader stdInput;

		ConsoleOutputRunnable(BufferedReader stdInput) {
			this.stdInput = stdInput;
		}

		public void run() {
			String s = null;

			try {
				// Copies lines until end of stream; a read error ends the copy silently.
				while ((s = stdInput.readLine()) != null) {
					System.out.println(s);
				}
			} catch (Exception e) {
			}
		}
	}
}
