/*
 * Runs a task on the main looper every 500 ms through a self-posting runnable; the first run comes
 * one period after start.
 */
package com.pelvitix.henriqueejulianooffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
class BlinkTimer {
  private static final long PERIOD_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;

  private final Runnable tick = new Runnable() {
    public void run() {
      task.run();
      // Posting itself again keeps the chain going until stop removes the posted tick.
      handler.postDelayed(this, PERIOD_MS);
    }
  };

  BlinkTimer(Runnable task) {
    this.task = task;
  }

  /** Does nothing while already running. */
  void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, PERIOD_MS);
    }
  }

  void stop() {
    running = false;
    // Removes only a tick that is still waiting; a run already in progress finishes.
    handler.removeCallbacks(tick);
  }
}
