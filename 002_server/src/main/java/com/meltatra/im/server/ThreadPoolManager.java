/*
 * Holds the server's thread pools. init reads the server config to build one default Worker with
 * its SelectWorker, plus one named pool for each value listed under iim_server.threadpool. start
 * then launches a thread for each SelectWorker, with an InactivityDetector thread beside it. Name
 * lookups fall back through hyphen-separated parent names to the default pool, and a shared daemon
 * Timer runs scheduled tasks. init must run before start and before any lookup, because until then
 * the default references are null and the maps are empty.
 */
package com.meltatra.im.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.netbeans.lib.collab.util.SelectWorker;
import org.netbeans.lib.collab.util.Worker;

public class ThreadPoolManager {

	private static final int MAXTHREAD_DEFAULT = 50;
	private static final int MAXTHREAD_DEFAULT_SECONDARY = 4;
	private static final int CAPACITY_MAXTHREAD_RATIO = 10;

	public static final String HIERARCHY_SEPARATOR = "-";

	public static SelectWorker getSelectWorker() {
		return _defaultSelectWorker;
	}

	/**
	 * Strips the last hyphen segment repeatedly until the map has a hit: for "a-b-c" it tries
	 * "a-b" and then "a". It returns null once no hyphen is left after index 0.
	 */
	private static Object getParent(Map map, String name) {
		int base = name.lastIndexOf(HIERARCHY_SEPARATOR);
		if (base > 0) {
			String pBase = name.substring(0, base);
			Object o = map.get(pBase);
			if (o == null)
				return getParent(map, pBase);
			else
				return o;
		}
		return null;
	}

	/**
	 * Tries the exact name first, then the nearest configured ancestor, then the default pool. So
	 * with only "a" configured, "a-b" resolves to the pool for "a".
	 */
	public static SelectWorker getSelectWorker(String name) {
		SelectWorker sw = (SelectWorker) _selectWorkerMap.get(name);
		if (sw == null) {
			sw = (SelectWorker) getParent(_selectWorkerMap, name);
		}
		if (sw == null) {
			sw = getSelectWorker();
		}
		return sw;
	}

	public static Worker getWorker() {
		return _defaultWorker;
	}

	public static Worker getWorker(String name) {
		Worker w = (Worker) _workerMap.get(name);
		if (w == null) {
			w = (Worker) getParent(_workerMap, name);
		}
		if (w == null) {
			w = getWorker();
		}
		return w;
	}

	static Hashtable _workerMap = new Hashtable();
	static Hashtable _selectWorkerMap = new Hashtable();
	static Worker _defaultWorker;

	static SelectWorker _defaultSelectWorker;

	static void init() {
		try {
			ServerConfig sc = ServerConfig.getServerConfig();
			// The default pool uses 50 for maxthreads and -1 for capacity when the config leaves
			// them unset.
			int maxthreads = sc.getIntegerConfigValue("iim_server.maxthreads",
					MAXTHREAD_DEFAULT);

			int capacity = sc.getIntegerConfigValue(
					"iim_server.threadpool.capacity", -1);

			_defaultWorker = new Worker(MAXTHREAD_DEFAULT_SECONDARY, maxthreads, capacity);

			_defaultSelectWorker = new SelectWorker(_defaultWorker);

			/*
			 * A sample configuration
			 * 
			 * <iim_server> <config
			 * name="iim_server.maxthreads">50</config> <threadpool
			 * name="priority"> <config
			 * name="iim_server.threadpool.priority.maxthreads">20</config>
			 * <config
			 * name="iim_server.threadpool.priority.capacity">20</config>
			 * </threadpool> </iim_server>
			 */

			String[] pool = sc.getValues("iim_server.threadpool");
			if (pool != null) {
				for (int i = 0; i < pool.length; i++) {
					maxthreads = sc.getIntegerConfigValue(
							"iim_server.threadpool." + pool[i] + ".maxthreads",
							MAXTHREAD_DEFAULT_SECONDARY);
					capacity = sc.getIntegerConfigValue(
							"iim_server.threadpool." + pool[i] + ".capacity",
							-1);

					// Each named pool stores its Worker and a SelectWorker wrapping it under the
					// same key, so getWorker and getSelectWorker give matching pools for a name.
					Worker w = new Worker(1, maxthreads, capacity);
					_workerMap.put(pool[i], w);
					_selectWorkerMap.put(pool[i], new SelectWorker(w));
				}
			}

		} catch (Exception e) {
			Log.printStackTrace(e);
			e.printStackTrace();
			Log.error("Failed to init thread pools - " + e);
			// Any failure while reading the config ends the whole process rather than leaving the
			// pools half built.
			System.exit(1);
		}
	}

	// TBD .. shutdown all the thread pools
	static void stop() {
	}

	static void start() {
		try {
			if (_defaultSelectWorker != null) {
				(new Thread(_defaultSelectWorker, "ThreadPoolManager:default"))
						.start();
				(new Thread(new InactivityDetector(_defaultSelectWorker),
						"ThreadPoolManager:default:inactivity")).start();
			}
			// Each named SelectWorker gets its own run thread and its own inactivity thread, both
			// named after the pool.
			Iterator i = _selectWorkerMap.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				SelectWorker sw = (SelectWorker) entry.getValue();
				String name = (String) entry.getKey();
				(new Thread(sw, "ThreadPoolManager:" + name)).start();

				(new Thread(new InactivityDetector(sw),
						"ThreadPoolManager:" + name + ":inactivity")).start();
			}

		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.error("Failed to start thread pools");
			System.exit(1);
		}
	}

	/*
	 * Common timer task scheduler.
	 */

	private static Timer _timer = new Timer(true);

	/**
	 * Both overloads share one daemon Timer, so tasks run one after another on its single thread
	 * and do not keep the JVM alive.
	 */
	static void schedule(TimerTask task, long delay) {
		_timer.schedule(task, delay);
	}

	static void schedule(TimerTask task, long delay, long period) {
		_timer.schedule(task, delay, period);
	}

}
