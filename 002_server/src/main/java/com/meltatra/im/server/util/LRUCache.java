/*
 * Map capped at _maxSize entries (16 by default): once a put exceeds the cap, the eldest entry in
 * insertion order is removed.
 */
package com.meltatra.im.server.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache extends LinkedHashMap {
	int _maxSize = 16;

	public LRUCache() {
		super(32);
	}

	public LRUCache(int size) {
		super(size + size);
		_maxSize = size;
	}

	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > _maxSize;
	}
}
