/*
 * Keeps a process-wide registry of named counters and logs them as two lines: one with current
 * values and one with accumulated values. A counter must be registered with add before it can be
 * incremented, decremented or reset by name. Calls for unregistered names are ignored.
 */
package com.meltatra.im.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class Counters {

	public static final String CNT_SESSIONS = "sessions";
	public static final String CNT_MESSAGES = "messages";
	public static final String CNT_PRESENCE = "presence";
	public static final String CNT_CHAT_ROOMS = "rooms";
	public static final String CNT_CHAT_SUBSCRIPTIONS = "joins";
	public static final String CNT_SETTINGS = "settings";
	
	/**
	 * Maps each name to its Counter. The shown code replaces entries but never removes them, so
	 * every name in _names has an entry here.
	 */
	private static Hashtable _counters = new Hashtable(19);
	/**
	 * Holds each name once, in registration order. reset() and log() walk this list, so it sets
	 * the order of the logged entries.
	 */
	private static LinkedList _names = new LinkedList();
	
	/**
	 * Adding a name again swaps in a fresh Counter, which loses its old values, but the name keeps
	 * its first position in the list.
	 */
	public static void add(String name) {
		if (!_names.contains(name)) {
			_names.add(name);
		}
		_counters.put(name,new Counter(name));
	}
	
	public static void increment(String name) {
		Counter c = (Counter)_counters.get(name);
		if (c != null)
			c.increment();
	}
	
	public static void increment(String name,int val) {
		Counter c = (Counter)_counters.get(name);
		if (c != null)
			c.increment(val);
	}
	
	public static void decrement(String name) {
		Counter c = (Counter)_counters.get(name);
		if (c != null)
			c.decrement();
	}
	
	public static void reset(String name) {
		Counter c = (Counter)_counters.get(name);
		if (c != null)
			c.reset();
	}
	
	public static void reset() {
		for (Iterator i=_names.iterator(); i.hasNext(); ) {
			Counter c = (Counter)_counters.get((String)i.next());
			c.reset();
		}
	}
	
	/**
	 * Produces lines such as "STATS| sessions 3 messages 10". When reset is true, each counter is
	 * reset only after both of its values have been appended.
	 */
	public static void log(boolean reset) {
		StringBuffer b = new StringBuffer("STATS|");
		StringBuffer bCumul = new StringBuffer("STATS_CUMUL|");
		for (Iterator i=_names.iterator(); i.hasNext(); ) {
			Counter c = (Counter)_counters.get((String)i.next());
			b.append(" ");
			b.append(c.name);
			b.append(" ");
			b.append(c.getCurrent());
			bCumul.append(" ");
			bCumul.append(c.name);
			bCumul.append(" ");
			bCumul.append(c.getAccumulated());
			if (reset)
				c.reset();
		}
		Log.notice(b.toString());
		Log.notice(bCumul.toString());
	}
	
}
