/*
 * Test helpers and a runnable demo that act as the home screen around the app's widget providers.
 * place creates a widget id bound to a provider. startServices and stopServices turn the app's
 * start and stop requests into Robolectric service lifecycles held in RUNNING. The WidgetHost
 * shadow records every update as drawable names in shown. settle drains the main looper and polls
 * the providers' and services' static flags until background drawing ends, and forget resets those
 * statics between runs; the start test chains these steps for all three widgets and writes PNGs.
 */
package mobi.zalrefen.android.free.flipclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Robolectric stands in for the device; this class does the home screen's and the
 * widget service's part: it places the three widgets (the large one through WidgetSettings),
 * starts the services they ask for, lets a minute pass with ACTION_TIME_TICK, prints the
 * drawables each widget shows and writes pictures under target/. Run: mvn test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreen.WidgetHost.class)
public class HomeScreen {
  /**
   * PROVIDERS[i] and SERVICES[i] belong together; tests and settle pick a widget by that shared
   * index.
   */
  static final Class<?>[] PROVIDERS = {
      FlipWidgetProvider.class, FlipWidgetSmallProvider.class, DateWidgetSmallProvider.class};
  static final Class<?>[] SERVICES = {FlipWidgetProvider.FlipClockService.class,
      FlipWidgetSmallProvider.FlipClockService.class, DateWidgetSmallProvider.FlipClockService.class};
  /**
   * First value of each non-final static field of the providers and services, captured on the
   * first forget call and restored on every later one.
   */
  static final Map<Field, Object> FIRST = new HashMap<>();
  /**
   * Service controllers by class, so a service is created once and later requests only start it
   * again, as on a device.
   */
  static final Map<Class<?>, ServiceController<?>> RUNNING = new HashMap<>();

  /**
   * The home screen's side of updateAppWidget(ComponentName, views), which Robolectric drops:
   * every id bound to that provider shows the views, and each drawing is kept in {@link #shown}.
   */
  @Implements(AppWidgetManager.class)
  public static class WidgetHost extends ShadowAppWidgetManager {
    /**
     * Drawings per widget id, oldest first; shows returns the last. Updates may come from the
     * services' redraw threads, so every access locks this map.
     */
    static final Map<Integer, List<String>> shown = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      synchronized (shown) {
        // Forwards to the per-id update so the host rebuilds the view for each bound id, then
        // records what that view now draws; every update adds an entry, even an unchanged one.
        for (int id : getAppWidgetIds(provider)) {
          updateAppWidget(id, views);
          shown.computeIfAbsent(id, k -> new ArrayList<>()).add(digits(getViewFor(id)));
        }
      }
    }
  }

  static WidgetHost host() {
    // The extracted shadow is a WidgetHost because each test class registers it through @Config
    // shadows.
    return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
  }

  /** "hour minute" drawable names of a widget's view, or "loading". */
  static String digits(View view) {
    // The loading layout has no hour_view, which is how a widget not yet drawn is told apart.
    ImageView hour = view.findViewById(R.id.hour_view);
    if (hour == null) {
      return "loading";
    }
    return name(hour) + " " + name(view.findViewById(R.id.minute_view));
  }

  static String name(ImageView view) {
    // Reads ImageView's private mResource field by reflection; 0 is reported as none, any other id
    // by its resource entry name, e.g. flip_45.
    int res = ReflectionHelpers.getField(view, "mResource");
    return res == 0 ? "none" : view.getResources().getResourceEntryName(res);
  }

  static String shows(int id) {
    synchronized (WidgetHost.shown) {
      List<String> list = WidgetHost.shown.get(id);
      // null when the id has had no drawing yet, otherwise the most recent one.
      return list == null ? null : list.get(list.size() - 1);
    }
  }

  /** Places a widget as a home screen does; getAppWidgetInfo then answers for its id. */
  static int place(Class<? extends AppWidgetProvider> provider) {
    Application app = RuntimeEnvironment.getApplication();
    // The widget starts on the loading layout, as a freshly placed one would.
    int id = host().createWidget(provider, R.layout.loading_layout);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(app, provider);
    // The info, with only its provider filled in, is written into the shadow's private per-id
    // record by reflection.
    Object widget = ReflectionHelpers.<Map<Integer, Object>>getField(host(), "widgetInfos").get(id);
    ReflectionHelpers.setField(widget, "info", info);
    return id;
  }

  /**
   * Opens WidgetSettings with the configure action and the widget id, runs it through setup, and
   * returns it for clicks and result checks.
   */
  static Activity configure(int id) {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    return Robolectric.buildActivity(WidgetSettings.class, intent).setup().get();
  }

  /** Starts each service the providers asked for, as Android does: create once, then start. */
  @SuppressWarnings("unchecked")
  static void startServices() throws Exception {
    Intent intent;
    // Drains the queue of started-service requests; each getNextStartedService call removes one.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      Class<? extends Service> c =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      // Effectively final copy for the lambda, since the loop reassigns intent.
      Intent start = intent;
      // create runs only the first time a class is seen; every request then gets startCommand with
      // flags 0 and start id 1.
      RUNNING.computeIfAbsent(c, k -> Robolectric.buildService(c, start).create()).startCommand(0, 1);
    }
  }

  /** Destroys each running service that was asked to stop, as Android does. */
  static void stopServices() throws Exception {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
      // A stop for a service that was never started finds no controller and is ignored.
      ServiceController<?> service = RUNNING.remove(Class.forName(intent.getComponent().getClassName()));
      if (service != null) {
        service.destroy();
      }
    }
  }

  /** Delivers queued broadcasts, then waits for the redraw threads and the flip timers. */
  static void settle() throws Exception {
    // Runs everything queued on the main looper, broadcast delivery included.
    shadowOf(Looper.getMainLooper()).idle();
    // Gives up after ten seconds so a stuck thread or timer cannot hang the run.
    long end = System.nanoTime() + 10_000_000_000L;
    boolean busy = true;
    while (busy && System.nanoTime() < end) {
      // Sleeps 50 ms before every check, including the first.
      Thread.sleep(50);
      busy = false;
      for (int i = 0; i < 3; i++) {
        // Busy while any service reports sThreadRunning or any provider still holds a pending hour
        // or minute task.
        busy |= ReflectionHelpers.<Boolean>getStaticField(SERVICES[i], "sThreadRunning")
            || ReflectionHelpers.getStaticField(PROVIDERS[i], "sHourTask") != null
            || ReflectionHelpers.getStaticField(PROVIDERS[i], "sMinuteTask") != null;
      }
    }
  }

  /** Gives the providers' statics back their first values, as a new process would have them. */
  static void forget() throws Exception {
    for (Class<?> c : PROVIDERS) {
      // Cancels any live flip timer before its field is reset, so its thread stops rather than run
      // on unreferenced.
      Timer timer = ReflectionHelpers.getStaticField(c, "sAnimTimer");
      if (timer != null) {
        timer.cancel();
      }
    }
    for (Class<?>[] classes : new Class<?>[][] {PROVIDERS, SERVICES}) {
      for (Class<?> c : classes) {
        for (Field f : c.getDeclaredFields()) {
          // Only static non-final fields are touched; finals keep their initial values.
          if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
            f.setAccessible(true);
            // The first call records whatever the statics hold at that moment; every later call
            // writes those values back.
            if (FIRST.containsKey(f)) {
              f.set(null, FIRST.get(f));
            } else {
              FIRST.put(f, f.get(null));
            }
          }
        }
      }
    }
    // Clears the recorded drawings and service controllers too, so ids and services start fresh.
    WidgetHost.shown.clear();
    RUNNING.clear();
  }

  /**
   * Lays the view out at exactly width by height pixels and writes it as a PNG under target/,
   * which must already exist.
   */
  static void picture(View view, int width, int height, String file) throws Exception {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/" + file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    forget();
    // Uses the real current time, so the printed times and pictures differ from run to run.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    int[] ids = new int[3];
    for (int i = 0; i < 3; i++) {
      ids[i] = place((Class<? extends AppWidgetProvider>) PROVIDERS[i]);
    }
    // Only the large widget goes through WidgetSettings; Done should answer RESULT_OK.
    Activity config = configure(ids[0]);
    config.findViewById(R.id.btn_done).performClick();
    System.out.println("WidgetSettings: Done answers " + shadowOf(config).getResultCode()
        + " (RESULT_OK) for widget " + ids[0]);
    startServices();
    settle();
    print(ids);
    // Advances one minute, then ticks, to show each widget after a flip.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    settle();
    print(ids);
    // 294 by 72 matches the large widget's minWidth and minHeight checked in ScreensTest; the two
    // small widgets use 146 by 72.
    picture(host().getViewFor(ids[0]), 294, 72, "flip_widget.png");
    picture(host().getViewFor(ids[1]), 146, 72, "flip_widget_small.png");
    picture(host().getViewFor(ids[2]), 146, 72, "date_widget_small.png");
    Activity settings = Robolectric.buildActivity(ClockSettings.class).setup().get();
    View decor = settings.getWindow().getDecorView();
    // The settings screen is pictured from its decor view at the size its window laid out.
    picture(decor, decor.getWidth(), decor.getHeight(), "clock_settings.png");
    System.out.println("Pictures: target/flip_widget.png, flip_widget_small.png,"
        + " date_widget_small.png, clock_settings.png");
  }

  static void print(int[] ids) {
    Time now = new Time();
    now.setToNow();
    // %H:%M gives 24-hour hours and minutes, e.g. 13:46.
    String time = now.format("%H:%M");
    for (int i = 0; i < 3; i++) {
      System.out.println(PROVIDERS[i].getSimpleName() + " at " + time + " shows " + shows(ids[i]));
    }
  }
}
