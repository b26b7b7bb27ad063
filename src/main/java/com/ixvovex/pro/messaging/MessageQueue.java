package com.ixvovex.pro.messaging;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Blocking FIFO queue despite the field's name. The fair lock hands the lock to waiting threads in
 * arrival order.
 */
class MessageQueue {
  private final Queue<IPROMessage> prioQueue;
  private final ReentrantLock lock = new ReentrantLock(true); // fair lock
  private final Condition cond = lock.newCondition();
  private boolean bTerminate = false;

  public MessageQueue() {
    this.prioQueue = new LinkedList<IPROMessage>();
  }

  int size() {
    lock.lock();
    try {
      return this.prioQueue.size();
    } finally {
      lock.unlock();
    }
  }

  void push(IPROMessage msg) {
    lock.lock();
    try {
      this.prioQueue.add(msg);
      cond.signal();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Blocks until a message exists or terminate is called. After termination it returns null even
   * if messages remain.
   */
  IPROMessage pop() {
    if (bTerminate)
      return null;

    lock.lock();
    try {
      while (!bTerminate && prioQueue.isEmpty()) {
        // Interrupts do not wake this wait; only push or terminate do.
        cond.awaitUninterruptibly();
      }
      if (bTerminate)
        return null;

      return this.prioQueue.remove();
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
