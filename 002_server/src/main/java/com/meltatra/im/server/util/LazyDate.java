/*
 * Shared clock that a daemon thread replaces about once a second, so getDate and getTime are cheap
 * but can lag by about a second.
 */
package com.meltatra.im.server.util;

import java.util.Date;

public abstract class LazyDate {

	private static Date date = new Date();

	static {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
						date = new Date();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		});
		t.setDaemon(true); // daemonize
		t.start();
	}

	public static Date getDate() {
		return date;
	}

	public static long getTime() {
		return date.getTime();
	}
}
