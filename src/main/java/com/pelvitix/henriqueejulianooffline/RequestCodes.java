/*
 * Hands out increasing request codes from one process-wide atomic counter, starting at 1, callable
 * from any thread without locking.
 */
package com.pelvitix.henriqueejulianooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: one per call, so intents that differ only in their extras are
 * not merged.
 */
final class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger();

  /**
   * After Integer.MAX_VALUE calls, incrementAndGet wraps to Integer.MIN_VALUE.
   */
  static int next() {
    return last.incrementAndGet();
  }
}
