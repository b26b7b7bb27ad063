/*
 * A blocking FIFO queue shared by producer and consumer threads, guarded by one fair lock and one
 * condition. push and pushAllFront add items and wake one waiting consumer. pop takes one item and
 * popMany takes a batch. terminate wakes every waiter, after which both pop methods return null,
 * either at once or, with flushOnTerminate, once the remaining items are drained. Each pop also
 * checks the size against warnQueueSize for logging.
 */
package com.ixvovex.pro.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizedQueue<T> {
	private static final Logger logger = LoggerFactory.getLogger(SynchronizedQueue.class);

	private final LinkedList<T> elements = new LinkedList<T>();
	/**
	 * Fair mode gives the lock to the longest-waiting thread, so producers and consumers are
	 * served in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	private final Condition cond = lock.newCondition();
	private boolean bTerminate = false;

	private final boolean flushOnTerminate;

	private final int warnQueueSize;

	/**
	 * Records whether the high-water warning is outstanding, so a log line is written once per
	 * crossing and not on every pop.
	 */
	private final AtomicBoolean warnedAboutQueueLength = new AtomicBoolean(false);

	public SynchronizedQueue(boolean flushOnTerminate, int warnQueueSize) {
		this.flushOnTerminate = flushOnTerminate;
		this.warnQueueSize = warnQueueSize;
	}

	public int size() {
		lock.lock();
		try {
			return elements.size();
		} finally {
			lock.unlock();
		}
	}

	public void push(Collection<T> logEvent) {
		lock.lock();
		try {
			elements.addAll(logEvent);
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	public void push(T logEvent) {
		lock.lock();
		try {
			elements.add(logEvent);
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The loop re-checks after every wakeup, and awaitUninterruptibly keeps waiting through
	 * interrupts. After termination it returns null, at once without flushOnTerminate, otherwise
	 * once the queue is empty.
	 */
	public T pop() {
		checkQueueLength();
		if (!flushOnTerminate && bTerminate) {
			return null;
		}
		lock.lock();
		try {
			// Only wait if we haven't been terminated
			while (!bTerminate && elements.isEmpty()) {
				cond.awaitUninterruptibly();
			}
			// When terminated check if the queue has to be flushed
			if (bTerminate && (!flushOnTerminate || elements.isEmpty())) {
				return null;
			}
			return elements.remove();
		} finally {
			lock.unlock();
		}
	}

	public List<T> popMany(int msGather, int nMax) {
		checkQueueLength();
		if (!flushOnTerminate && bTerminate) {
			return null;
		}
		final List<T> logEvents = new ArrayList<T>();
		lock.lock();
		try {
			// Wait for queue to fill up
			final Date deadline = new Date(System.currentTimeMillis() + msGather);
			try {
				// awaitUntil returns true when signalled before the deadline, so each push only
				// loops back and the wait normally lasts the full msGather. With msGather 500, an
				// item pushed at 100 ms is still collected at about 500 ms. Only terminate or an
				// interrupt ends the wait early.
				while (!bTerminate && cond.awaitUntil(deadline)) {
					// Keep waiting until timeout or until terminated
				}
			} catch (InterruptedException e) {
			}
			// When terminated check if the queue has to be flushed
			if (bTerminate && (!flushOnTerminate || elements.isEmpty())) {
				return null;
			}
			// Transfer many (or many as possible) in one lock
			for (int i = 0; !elements.isEmpty() && (nMax == 0 || i < nMax); ++i) {
				logEvents.add(elements.remove());
			}
		} finally {
			lock.unlock();
		}
		return logEvents;
	}

	public void terminate() {
		lock.lock();
		try {
			bTerminate = true;
			cond.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public void pushAllFront(List<T> logEvents) {
		lock.lock();
		try {
			// The items are inserted at the head in list order, so the next pop returns
			// logEvents.get(0) before any older item.
			elements.addAll(0, logEvents);
			cond.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * With warnQueueSize 1000, a size of 1001 logs one warning, 1500 logs nothing more, and 900
	 * logs one info line. compareAndSet lets only one thread log each transition.
	 */
	private void checkQueueLength() {
		final int size = size();
		if (size > warnQueueSize) {
			if (warnedAboutQueueLength.compareAndSet(false, true)) {
				logger.warn("queue size {} exceeds high water mark {}", size, warnQueueSize);
			}
		} else {
			if (warnedAboutQueueLength.compareAndSet(true, false)) {
				logger.info("queue size {} is within high watermark {} again", size, warnQueueSize);
			}
		}
	}
}
