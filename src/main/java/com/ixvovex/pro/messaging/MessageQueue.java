/*
 * Lets producer threads hand messages to a single consumer. push appends and wakes one waiter, and
 * pop blocks until a message arrives or the queue is terminated. After terminate, every current
 * and later pop returns null, even with messages left.
 */
package com.ixvovex.pro.messaging;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Blocking FIFO queue. The fair lock hands the lock to waiting threads in
 * arrival order.
 */
class MessageQueue {
  private final Queue<IPROMessage> queue;
  private final ReentrantLock lock = new ReentrantLock(true); // fair lock
  private final Condition cond = lock.newCondition();
  private boolean bTerminate = false;

  public MessageQueue() {
    this.queue = new LinkedList<IPROMessage>();
  }

  int size() {
    lock.lock();
    try {
      return this.queue.size();
    } finally {
      lock.unlock();
    }
  }

  void push(IPROMessage msg) {
    lock.lock();
    try {
      this.queue.add(msg);
      cond.signal();
    } finally {
      lock.unlock();
    }
  }

  /**
   * The unlocked check is a shortcut; the flag is checked again under the lock after waiting,
   * since terminate may have run meanwhile. Waiting ignores interrupts, so only push or terminate
   * wakes it.
   */
  IPROMessage pop() {
    if (bTerminate)
      return null;

    lock.lock();
    try {
      while (!bTerminate && queue.isEmpty()) {
        cond.awaitUninterruptibly();
      }
      if (bTerminate)
        return null;

      return this.queue.remove();
    } finally {
      lock.unlock();
    }
  }

  void terminate() {
    lock.lock();
    try {
      bTerminate = true;
      cond.signalAll();
    } finally {
      lock.unlock();
    }
  }
}
