/*
 * Drives Android's service lifecycle for Robolectric tests. startService and bindService queue
 * their work in pending, and pump runs it. deliver gives each started intent a rising start id and
 * calls onStartCommand, bindService keeps one binder per service class, and ServiceStops records
 * stopSelf calls in stopRequests. destroyIfStopped compares those records with started and
 * connections to decide when a service is destroyed. pump also waits for AsyncTasks counted in
 * tasksRunning, joins retiring IntentService workers and idles their loopers until a round does no
 * work.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android for the app under Robolectric (registered in robolectric.properties as the shadow
 * of ContextImpl). There is one instance per service class, created on its first start or bind.
 * bindService hands the service's real binder to the ServiceConnection. Started intents, also
 * those from PendingIntent.send and startForegroundService, go to the real service's
 * onStartCommand, so IntentServices run onHandleIntent on their worker thread. A service that
 * stops itself, or a bound-only service that loses its last client, is destroyed. As on a device,
 * started intents and service connections arrive after the step that asked for them: pump() hands
 * them over.
 *
 * <p>Tests call {@link #start()} (or {@link #launch}) first, then {@link #pump()} after each
 * action: it runs the main looper, the services' worker threads and AsyncTasks until all is quiet.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AppHost extends ShadowContextImpl {
  /** Duration that MediaPlayer reports for every source. */
  public static final int TRACK_MILLIS = 10_000;

  /**
   * One controller per service class; removing the entry is how a destroyed service is recorded,
   * and service() then returns null.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * The binder from the first onBind of each class, handed to every later bind; dropped on destroy
   * so a new instance binds afresh.
   */
  private static final Map<Class<?>, IBinder> binders = new HashMap<>();
  /**
   * Start id last given to each class by deliver; it restarts from 1 after the service is
   * destroyed.
   */
  private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
  /**
   * Each bound ServiceConnection and the class it is bound to; any entry for a class keeps that
   * service alive.
   */
  private static final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
  /** Services started and not stopped since; a service that is neither started nor bound goes. */
  private static final Set<Class<?>> started = new HashSet<>();
  /** The start id each service last asked to stop at, -1 for stopSelf(); set on any thread. */
  private static final Map<Service, Integer> stopRequests = new ConcurrentHashMap<>();
  /**
   * AsyncTasks handed to the executor override and not yet finished; changed on pool threads, so
   * it is atomic.
   */
  private static final AtomicInteger tasksRunning = new AtomicInteger();
  /** Service starts and connections, handed over by pump() as Android does after the caller's step. */
  private static final List<Runnable> pending = new ArrayList<>();
  /** Worker threads of destroyed IntentServices, still finishing the request they were running. */
  private static final List<Thread> retiring = new ArrayList<>();
  /**
   * Created once and reused by later start() calls.
   */
  private static ExecutorService taskThreads;
  /**
   * The application the static state belongs to; a different one means a new test has begun.
   */
  private static Object application;

  /**
   * Starts the stand-in media server, gives MediaPlayer a duration for every source and runs
   * AsyncTasks on tracked threads.
   */
  public static void start() {
    forThisTest();
    try {
      StubMediaServer.start();
    } catch (IOException e) {
      throw new AssertionError("the stand-in media server did not start", e);
    }
    // Every source reports TRACK_MILLIS as its duration, with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    if (taskThreads == null) {
      taskThreads = Executors.newCachedThreadPool();
    }
    // The counter rises before the task reaches the pool, so pump never sees zero between
    // submission and the task starting.
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      tasksRunning.incrementAndGet();
      taskThreads.execute(() -> {
        try {
          task.run();
        } finally {
          tasksRunning.decrementAndGet();
        }
      });
    });
  }

  /** Starts the screen through its launcher intent, as a person does, and lets it settle. */
  public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
    return launch(screen, launcherIntent(screen));
  }

  public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
    start();
    // setup() takes the activity through create, start and resume to visible; pump then delivers
    // the service starts and connections it asked for on the way.
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    pump();
    return controller;
  }

  /** The MAIN/LAUNCHER intent that the manifest declares for this screen. */
  public static Intent launcherIntent(Class<? extends Activity> screen) {
    Context app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // Only activities of this package with MAIN and LAUNCHER are listed, and the match is on the
    // fully qualified class name.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        return new Intent(main).setClassName(app, info.activityInfo.name);
      }
    }
    throw new AssertionError(screen.getName() + " has no launcher entry in the manifest");
  }

  /** The running instance of a service class, or null. */
  @SuppressWarnings("unchecked")
  public static <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type);
    // Unchecked cast: the map is keyed by class, so the controller under type holds an instance of
    // that class.
    return controller == null ? null : (T) controller.get();
  }

  /**
   * Hands over the pending service starts and connections and runs the main looper once, without
   * waiting for work on other threads (for work that does not end by itself).
   */
  public static void handOver() {
    List<Runnable> due;
    // The queue is snapshotted and cleared under the lock, so the work runs without holding it;
    // anything it queues waits for the next handOver.
    synchronized (pending) {
      due = new ArrayList<>(pending);
      pending.clear();
    }
    for (Runnable work : due) {
      work.run();
    }
    // Runs only main-looper messages already due; delayed ones wait for advance.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the app's pending work until nothing is left to do. */
  public static void pump() {
    Looper main = Looper.getMainLooper();
    // Capped at 500 rounds, so work that keeps rescheduling itself cannot hang a test; after the
    // cap pump returns without failing.
    for (int round = 0; round < 500; round++) {
      boolean busy;
      synchronized (pending) {
        // Read before handOver: work handed over in this round counts as activity, so one more
        // round follows to catch what it triggered.
        busy = !pending.isEmpty();
      }
      handOver();
      // Each wait is bounded by 20 seconds; a task still running after that is left running and
      // the round counts as busy.
      long deadline = System.currentTimeMillis() + 20_000;
      while (tasksRunning.get() > 0 && System.currentTimeMillis() < deadline) {
        busy = true;
        sleep(2);
      }
      // A copy is iterated because entries are removed inside the loop; a worker not done after 20
      // seconds is dropped from the list anyway.
      for (Thread worker : new ArrayList<>(retiring)) {
        try {
          worker.join(20_000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        retiring.remove(worker);
        busy = true;
      }
      // A snapshot is iterated because destroyIfStopped can remove entries from services.
      for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
        Service service = controller.get();
        if (service instanceof IntentService) {
          // IntentService keeps its worker looper in a private field, read here by reflection;
          // idling it runs the requests queued on that thread.
          Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
          if (worker != null && worker.getThread().isAlive() && !shadowOf(worker).isIdle()) {
            shadowOf(worker).idle();
            busy = true;
          }
        }
        // Picks up stopSelf calls a worker made during this round.
        destroyIfStopped(service.getClass());
      }
      boolean nothingPending;
      synchronized (pending) {
        nothingPending = pending.isEmpty();
      }
      // Quiet means nothing handed over, no task or worker waited for, nothing newly queued and an
      // idle main looper.
      if (!busy && nothingPending && shadowOf(main).isIdle()) {
        return;
      }
    }
  }

  /** Pumps until the condition holds, for work on threads the host does not track. */
  public static void pumpUntil(BooleanSupplier condition) {
    // The deadline also covers the time spent pumping, but it is checked only between pumps.
    long deadline = System.currentTimeMillis() + 20_000;
    pump();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("the app did not get there in time");
      }
      sleep(10);
      pump();
    }
  }

  /** Lets time pass on the main looper (playback, timers), then pumps. */
  public static void advance(long millis) {
    // Moves the main looper's clock forward and runs the delayed messages that come due, such as a
    // track ending after TRACK_MILLIS.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    pump();
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The app's process ends, as when the system reclaims it after the screens closed: its services
   * and receivers go without being told. The app's own static state is the test's to reset.
   */
  public static void endProcess() {
    clearServices();
    // With the singleton field cleared, the next getInstance builds a fresh manager without the
    // receivers registered earlier.
    ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
  }

  /** Static state belongs to one test's application: a new one starts from nothing. */
  private static void forThisTest() {
    Object app = RuntimeEnvironment.getApplication();
    // Compared by reference: Robolectric creates a new application object for each test.
    if (app != application) {
      // its receivers (activities and services of earlier tests) would hear this test's broadcasts
      endProcess();
      application = app;
    }
  }

  private static ServiceController<? extends Service> ensure(Intent intent) {
    forThisTest();
    Class<? extends Service> type = serviceClass(intent);
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      // create() runs onCreate only when the class is first needed; later starts and binds reuse
      // this instance.
      controller = Robolectric.buildService(type, intent).create();
      services.put(type, controller);
    }
    return controller;
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(Intent intent) {
    ComponentName component = intent.getComponent();
    // Only explicit intents work, because the class is loaded from the component name.
    if (component == null) {
      throw new AssertionError("implicit service intent: " + intent);
    }
    try {
      return (Class<? extends Service>) Class.forName(component.getClassName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError("no service " + component.getClassName(), e);
    }
  }

  private static void destroyIfStopped(Class<?> type) {
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      return;
    }
    Integer stopId = stopRequests.remove(controller.get());
    // stopSelf() (-1) always stops, while stopSelf(id) stops only at the latest id: after starts 1
    // and 2, stopSelf(1) keeps the service started. The request is removed either way, so a stale
    // id is never retried.
    if (stopId != null && (stopId == -1 || stopId.equals(lastStartIds.get(type)))) {
      started.remove(type);
    }
    // A service goes only when it is neither started nor bound; containsValue scans every
    // connection.
    if (!started.contains(type) && !connections.containsValue(type)) {
      services.remove(type);
      binders.remove(type);
      lastStartIds.remove(type);
      controller.destroy();
      // Destroying an IntentService quits its looper, but a request already running keeps the
      // thread alive, so pump joins it through retiring.
      if (controller.get() instanceof IntentService) {
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        retiring.add(worker.getThread());
      }
    }
  }

  private static void deliver(Intent intent) {
    ServiceController<? extends Service> controller = ensure(intent);
    Class<?> type = controller.get().getClass();
    // Ids count from 1 for each service instance, so the third start after creation gets 3.
    int startId = lastStartIds.getOrDefault(type, 0) + 1;
    lastStartIds.put(type, startId);
    started.add(type);
    // Called directly on the thread running handOver, with flags 0; the returned restart mode is
    // ignored.
    controller.get().onStartCommand(intent, 0, startId);
    // Catches a stopSelf made synchronously inside onStartCommand.
    destroyIfStopped(type);
  }

  @Implementation
  @Override
  protected ComponentName startService(Intent intent) {
    // Copied so later changes the caller makes to its intent do not reach the delivery.
    Intent copy = new Intent(intent);
    synchronized (pending) {
      pending.add(() -> deliver(copy));
    }
    // Returns at once, as the real call does; the service may not exist yet.
    return intent.getComponent();
  }

  @Implementation
  @Override
  protected ComponentName startForegroundService(Intent intent) {
    // No foreground deadline is tracked; this behaves exactly like startService.
    return startService(intent);
  }

  @Implementation
  @Override
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    // The service is created and bound inside this call, not at handOver; the flags are not looked
    // at.
    ServiceController<? extends Service> controller = ensure(intent);
    Class<?> type = controller.get().getClass();
    IBinder binder = binders.get(type);
    if (binder == null) {
      // onBind runs once per instance, with the first binding intent; later binds with other
      // intents get the same binder.
      binder = controller.get().onBind(intent);
      binders.put(type, binder);
    }
    connections.put(connection, type);
    IBinder handed = binder;
    ComponentName name = intent.getComponent();
    synchronized (pending) {
      pending.add(() -> {
        // Skips the callback if the connection was unbound, or bound to another class, before the
        // handover.
        if (connections.get(connection) == type) {
          connection.onServiceConnected(name, handed);
        }
      });
    }
    return true;
  }

  @Implementation
  @Override
  protected void unbindService(ServiceConnection connection) {
    // An unknown connection is ignored, and onServiceDisconnected is never called.
    Class<?> type = connections.remove(connection);
    if (type != null) {
      destroyIfStopped(type);
    }
  }

  /** Tells the host when a service stops itself. */
  @Implements(Service.class)
  public static class ServiceStops extends ShadowService {
    @RealObject private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
      // Only recorded; the host acts on it at the next destroyIfStopped, from deliver,
      // unbindService or pump.
      stopRequests.put(service, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
      stopRequests.put(service, startId);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
      stopRequests.put(service, startId);
      // Reports whether startId is the latest id; the stop itself still happens later in
      // destroyIfStopped.
      return startId == lastStartIds.getOrDefault(service.getClass(), 0);
    }
  }

  /** The same for IntentServices, whose shadow must also be a ServiceStops. */
  @Implements(IntentService.class)
  public static class IntentServiceStops extends ServiceStops {}

  private static void clearServices() {
    synchronized (pending) {
      pending.clear();
    }
    // Worker threads are forgotten without being joined.
    retiring.clear();
    services.clear();
    binders.clear();
    lastStartIds.clear();
    connections.clear();
    started.clear();
    stopRequests.clear();
  }
}
