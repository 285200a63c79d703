/*
 * HashMap whose changes are deferred while any iteration lock is out: put and remove go to
 * _additions and _removals, and reads merge those with the stored entries. Releasing the last lock
 * applies the removals and then the additions. While a lock is held, the inherited views therefore
 * see no changes made through put, remove, putAll or clear.
 */
package com.meltatra.im.server.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class SafeIterationHashMap extends HashMap {

	private HashSet _locks = new HashSet();

	private Map _additions = new HashMap();

	private HashSet _removals = new HashSet();

	public SafeIterationHashMap() {
		super();
	}

	public SafeIterationHashMap(int i) {
		super(i);
	}

	/**
	 * Each call returns a new token, and that token must be handed back to releaseIterationLock.
	 */
	public synchronized Object getIterationLock() {
		Object lock = new Object();
		_locks.add(lock);
		return lock;
	}

	public synchronized void releaseIterationLock(Object lock) {
		_locks.remove(lock);
		if (_locks.size() == 0) {
			// Let all the removes proceed
			for (Iterator removalIterator = _removals.iterator(); removalIterator
					.hasNext();) {
				Object key = removalIterator.next();
				removalIterator.remove();
				super.remove(key);
			}
			// Let all the puts proceed
			for (Iterator additionIterator = _additions.entrySet().iterator(); additionIterator
					.hasNext();) {
				Map.Entry ent = (Map.Entry) additionIterator.next();
				super.put(ent.getKey(), ent.getValue());
				additionIterator.remove();
			}
		}
	}

	public synchronized Object put(Object key, Object value) {
		if (_locks.size() > 0) {
			_additions.put(key, value);
			_removals.remove(key);
			// Returns the applied value for the key, not any pending addition.
			return super.get(key);
		} else {
			return super.put(key, value);
		}
	}

	public synchronized Object remove(Object key) {
		if (_locks.size() > 0) {
			// A pending addition is dropped and returned, and the applied entry, if one exists, is
			// also marked for removal.
			Object o = _additions.remove(key);
			if (o == null) {
				o = super.get(key);
				if (o != null) {
					_removals.add(key);
				}
			} else if (super.containsKey(key)) {
				_removals.add(key);
			}
			return o;
		} else {
			return super.remove(key);
		}
	}

	public synchronized Object get(Object key) {
		if (_locks.size() > 0) {
			Object o = super.get(key);
			if (o == null) {
				o = _additions.get(key);
			} else {
				if (_removals.contains(key)) {
					o = null;
				}
			}
			return o;
		} else {
			return super.get(key);
		}
	}

	public synchronized boolean isEmpty() {
		return size() <= 0;
	}

	public synchronized int size() {
		// Applied entries plus pending additions minus pending removals.
		return super.size() + _additions.size() - _removals.size();
	}

	public synchronized boolean containsKey(Object o) {
		return (super.containsKey(o) && !_removals.contains(o))
				|| (_additions.containsKey(o));
	}

	public synchronized void clear() {
		if (_locks.size() > 0) {
			_additions.clear();
			// With a lock out, clear only marks every applied key for removal.
			_removals.addAll(super.keySet());
		} else {
			super.clear();
		}
	}

	public void putAll(Map m) {
		for (Iterator entries = m.entrySet().iterator(); entries.hasNext();) {
			Map.Entry ent = (Map.Entry) entries.next();
			put(ent.getKey(), ent.getValue());
		}
	}
}
