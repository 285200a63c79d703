/*
 * Reentrant read/write lock built on the object's monitor. Readers wait while any thread holds the
 * write lock; a writer waits while another thread writes or any read hold exists, including its
 * own. Read holds are counted per thread in roThreads, and the write holder and its depth are kept
 * in wThread and wCount. Each acquire must be matched by a release from the same thread.
 */
package com.meltatra.im.server.util;

import com.meltatra.im.server.Log;

import java.util.HashMap;
import java.util.Map;

public class RWLock {

	private Thread wThread = null;

	private Map roThreads = new HashMap(); // Thread -> Integer

	private int wCount = 0;

	/**
	 * Sum of all counts in roThreads, so it is zero exactly when no thread has a read hold.
	 */
	private int roThreadsSize = 0; // optimization

	/**
	 * assert write locked, thread must be holding lock
	 */
	public synchronized void assertWriteLocked() {
		assert isWriteLocked();
	}

	private synchronized boolean isWriteLocked() {
		// wCount is zero exactly when wThread is null.
		assert (0 == wCount || null != wThread);
		assert (0 != wCount || null == wThread);
		return Thread.currentThread().equals(wThread) && wCount > 0;
	}

	private synchronized boolean isReadLocked() {
		Integer val = (Integer)roThreads.get(Thread.currentThread());
		assert(null == val || val.intValue() > 0);
		return null != val && val.intValue() > 0;
	}

	/**
	 * assert is locked, thread must be holding lock
	 */
	public synchronized void assertLocked() {
		assert isWriteLocked() || isReadLocked();
	}

	/**
	 * returns true if this thread is currently holding lock this function does
	 * not tell which thread is currently holding lock
	 */
	public synchronized boolean isThreadLocked() {
		return isWriteLocked() || isReadLocked();
	}

	/**
	 * get a readlock
	 */
	public synchronized void getReadLock() {
		// This also blocks the write holder itself, so a thread holding the write lock must not
		// ask for a read lock.
		while (wThread != null) {
			if (Log.dbgon())
				Log.debug("[RWLock:" + hashCode()
					+ "] waiting on rwlock held by " + wThread.getName());
			try {
				wait();
			} catch (Exception ex) {
				//ignore
			}
		}
		assert (0 == wCount);
		Integer val = (Integer)roThreads.get(Thread.currentThread());
		if(null == val) {
			val =  new Integer(1);
		} else {
			val = new Integer(val.intValue() + 1);
		}
		roThreadsSize++;
		roThreads.put(Thread.currentThread(), val);
		if (Log.dbgon())
			Log.debug("[RWLock:" + hashCode() + "] rolock obtained by "
					+ Thread.currentThread().getName() + " , count : "+val);
	}

	/**
	 * get a writelock
	 */
	public synchronized void getWriteLock() {
		if (Thread.currentThread().equals(wThread)) {
			wCount++;
			return;
		}
		// A thread's own read holds count here, so it must drop them before asking for the write
		// lock or it waits forever.
		while (wThread != null || roThreadsSize > 0) {
			if (Log.dbgon()) {
				if (wThread != null)
					Log.debug("[RWLock:" + hashCode()
						+ "] waiting on rw lock held by " + wThread.getName());
				else
					Log.debug("[RWLock:" + hashCode() + "] waiting on "
							+ roThreads.size() + " ro locks.");
			}
			try {
				wait();
			} catch (Exception ex) {
				// ignore
			}
		}
		assert (0 == roThreads.size());
		assert (0 == wCount);
		wThread = Thread.currentThread();
		wCount++;
		if (Log.dbgon())
			Log.debug("[RWLock:" + hashCode() + "] rwlock obtained by "
					+ wThread.getName());
	}

	/**
	 * release a read lock
	 */
	public synchronized void releaseReadLock() {
		Integer val = (Integer)roThreads.get(Thread.currentThread());
		boolean released = false;
		if(null != val) {
			int v = val.intValue();
			// Removing the entry at zero keeps every stored count positive, as isReadLocked
			// asserts.
			if(1 == v) {
				roThreads.remove(Thread.currentThread());
			} else {
				roThreads.put(Thread.currentThread(), new Integer(v - 1));
			}
			roThreadsSize--;
			released = true;
		}
		// Waiters are only woken once the last read hold is gone, since only then can a writer
		// proceed.
		if (released && roThreadsSize == 0)
			notify();
	}

	private String wThreadName() {
		return null == wThread ? "null" : wThread.getName();
	}

	/**
	 * release a write lock
	 */
	public synchronized void releaseWriteLock() {
		if (Log.dbgon())
			Log.debug("[RWLock:" + hashCode() + "] rwlock released by "
					+ wThreadName());
		if (!Thread.currentThread().equals(wThread)) {
			Log
					.error("[RWLock:" + hashCode()
							+ "] rwlock being illegally released : "
							+ wThreadName() + " , continuing anywayy");
			// The exception is thrown and caught only to log a stack trace; the release still goes
			// ahead.
			try {
                throw new IllegalStateException("illegal release");
            } catch(IllegalStateException ex) {
                Log.printStackTrace(ex);
            }
		}
		wCount--;
		if (0 == wCount) {
			wThread = null;
			notifyAll();
		} else if (wCount < 0) {
			wCount = 0;
		}
	}
	
	public synchronized void release() {
		Thread curThread=Thread.currentThread();
		// Releases one level of what this thread holds: the write lock if it owns it, otherwise
		// one read hold. When another thread is writing, only an error is logged.
		if (wThread!=null){
			if (! wThread.equals(curThread)) {
				Log.error("[RWLock] releasing lock from a different thread!");
			} else {
				releaseWriteLock();
			}
		}else{
			if (roThreads.size()>0 && roThreads.containsKey(curThread)){
				releaseReadLock();
			}
		}
	}
	
	public synchronized int getRefCount() {
		return roThreadsSize + wCount;
	}
}
