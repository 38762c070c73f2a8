/*
 * Runs the same widget scenarios once for each of the three providers, picked by an index into
 * HomeScreen.PROVIDERS and SERVICES. Each test first calls placeAt. It sets the simulated clock
 * and stores the 24-hour preference, then places the widget. It checks that the widget shows the
 * loading layout and asked for its own service, then starts that service and waits. Broadcasts
 * then drive redraws, and the assertions compare the drawable names that WidgetHost recorded for
 * the widget's id. setUp and tearDown reset the providers' statics through HomeScreen.forget so
 * tests share no state.
 */
package mobi.zalrefen.android.free.flipclock;

import static mobi.zalrefen.android.free.flipclock.HomeScreen.PROVIDERS;
import static mobi.zalrefen.android.free.flipclock.HomeScreen.SERVICES;
import static mobi.zalrefen.android.free.flipclock.HomeScreen.settle;
import static mobi.zalrefen.android.free.flipclock.HomeScreen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs every widget does, run for the large, the small and the date small widget. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetHost.class)
public class ClockWidgetsTest {
  /**
   * Every time in these tests is an offset from this instant, and hours past 23 run on into the
   * following day.
   */
  static final long DAY = 1796860800000L; // 2026-12-10T00:00Z

  /**
   * Each row gives a label for the test name and the index into PROVIDERS and SERVICES.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> widgets() {
    return Arrays.asList(new Object[][] {{"large", 0}, {"small", 1}, {"date small", 2}});
  }

  /**
   * Index 0, 1 or 2 into HomeScreen.PROVIDERS and SERVICES for the widget under test.
   */
  final int widget;
  Application app;
  /**
   * App-widget id returned by HomeScreen.place in placeAt; tick and every shows call read the
   * drawings recorded under it.
   */
  int id;

  public ClockWidgetsTest(String name, int widget) {
    this.widget = widget;
  }

  @Before
  public void setUp() throws Exception {
    // Restores the providers' and services' statics and clears the recorded drawings, so timers or
    // state from an earlier test cannot leak in.
    HomeScreen.forget();
    // Pins the default zone so the hours passed to at() are the hours the widget is expected to
    // draw.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    app = RuntimeEnvironment.getApplication();
    // A home screen shows what the last update carries, as after a restart of its own.
    HomeScreen.host().setAlwaysRecreateViewsDuringUpdate(true);
  }

  @After
  public void tearDown() throws Exception {
    // Waits for redraw threads and flip timers before forgetting, so no background work writes
    // into the next test's state.
    settle();
    HomeScreen.forget();
  }

  /**
   * Sets the simulated wall clock to hour:minute after DAY; hour may exceed 23, e.g. at(25, 0) is
   * DAY + 1500 min × 60,000 = DAY + 90,000,000 ms, 01:00 the next day.
   */
  static void at(int hour, int minute) {
    SystemClock.setCurrentTimeMillis(DAY + (hour * 60L + minute) * 60_000L);
  }

  @SuppressWarnings("unchecked")
  void placeAt(int hour, int minute, boolean hours24) throws Exception {
    at(hour, minute);
    // Stores the 12/24-hour choice before the service starts, so its first drawing already uses
    // it.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.key_24hours), hours24).commit();
    // The unchecked cast is needed because PROVIDERS is typed Class<?>[].
    id = HomeScreen.place((Class<? extends AppWidgetProvider>) PROVIDERS[widget]);
    // Until the service draws, the widget only has the loading layout, which digits reports as
    // loading.
    assertEquals("loading", shows(id));
    // Placing must have made the provider ask for its own service class; peek leaves the intent
    // queued for startServices below.
    assertEquals(SERVICES[widget].getName(),
        shadowOf(app).peekNextStartedService().getComponent().getClassName());
    // The first time drawing appears only after the service is created and started and settle has
    // waited for its thread.
    HomeScreen.startServices();
    settle();
  }

  void broadcast(Intent intent) throws Exception {
    // sendBroadcast only queues the intent; settle runs the main looper to deliver it and then
    // waits out the redraw.
    app.sendBroadcast(intent);
    settle();
  }

  /** Ticks at the given time and gives the frames of one card (0 hour, 1 minute) since then. */
  List<String> tick(int hour, int minute, int card) throws Exception {
    // Live list of every drawing for this widget; it grows while the tick below is handled.
    List<String> shown = HomeScreen.WidgetHost.shown.get(id);
    // Starting from the last drawing before the tick makes the result begin with the frame shown
    // before the flip.
    int from = shown.size() - 1;
    at(hour, minute);
    broadcast(new Intent(Intent.ACTION_TIME_TICK));
    List<String> frames = new ArrayList<>();
    // E.g. drawings flip_45, flip_45_46_1 … flip_45_46_5, flip_46, with the hour card redrawn
    // unchanged in between, collapse to exactly flip("flip_45", "flip_45_46_", "flip_46").
    for (String both : shown.subList(from, shown.size())) {
      // Index 0 picks the hour drawable name and 1 the minute one from digits' "hour minute"
      // string.
      String frame = both.split(" ")[card];
      // Drops consecutive repeats, since redraws of the other card leave this card's name
      // unchanged.
      if (frames.isEmpty() || !frames.get(frames.size() - 1).equals(frame)) {
        frames.add(frame);
      }
    }
    return frames;
  }

  /**
   * Expected frames: the start, five in-between frames numbered 1 to 5 after the between prefix,
   * then the end; flip("a", "a_b_", "b") gives a, a_b_1 … a_b_5, b, seven entries.
   */
  static List<String> flip(String from, String between, String to) {
    List<String> frames = new ArrayList<>(Arrays.asList(from));
    for (int i = 1; i <= 5; i++) {
      frames.add(between + i);
    }
    frames.add(to);
    return frames;
  }

  @Test
  public void placedWidgetDrawsCurrentTime() throws Exception {
    placeAt(13, 45, false);
    assertEquals("flop_pm_01 flip_45", shows(id));
  }

  @Test
  public void firstDrawingFollowsSwitchAtMidnightAndNoon() throws Exception {
    // Covers both ends of the 12-hour switch: 00:07 is drawn as am 12 and 12:30 as pm 12.
    placeAt(0, 7, false);
    assertEquals("flop_am_12 flip_07", shows(id));
    at(12, 30);
    broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    assertEquals("flop_pm_12 flip_30", shows(id));
    // The preference changes without a broadcast of its own; the next ACTION_TIME_CHANGED redraw
    // picks it up.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.key_24hours), true).commit();
    at(23, 59);
    broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    assertEquals("flip_23 flip_59", shows(id));
  }

  @Test
  public void tickFlipsMinuteAndHourOnTheHour() throws Exception {
    placeAt(13, 45, false);
    assertEquals(flip("flip_45", "flip_45_46_", "flip_46"), tick(13, 46, 1));
    assertEquals("flop_pm_01 flip_46", shows(id));
    // On the hour both cards change; this call checks only the hour card's flip.
    assertEquals(flip("flop_pm_01", "flop_pm_01_pm_02_", "flop_pm_02"), tick(14, 0, 0));
    assertEquals("flop_pm_02 flip_00", shows(id));
    tick(14, 1, 1);
    assertEquals("flop_pm_02 flip_01", shows(id));
  }

  @Test
  public void hourFlipsIn12HourModeAtMidnightOneNoonAndOne() throws Exception {
    // Hours 24 to 37 run into the next day through at(), so the day boundary is crossed without
    // resetting anything.
    placeAt(23, 59, false);
    assertEquals(flip("flop_pm_11", "flop_pm_11_am_12_", "flop_am_12"), tick(24, 0, 0));
    // Ticks one minute before each checked hour so that the next tick starts from the previous
    // hour's drawing.
    tick(24, 59, 0);
    assertEquals(flip("flop_am_12", "flop_am_12_am_01_", "flop_am_01"), tick(25, 0, 0));
    tick(35, 59, 0);
    assertEquals(flip("flop_am_11", "flop_am_11_pm_12_", "flop_pm_12"), tick(36, 0, 0));
    tick(36, 59, 0);
    assertEquals(flip("flop_pm_12", "flop_pm_12_pm_01_", "flop_pm_01"), tick(37, 0, 0));
  }

  @Test
  public void hourFlipsIn24HourModeAtMidnightAndOne() throws Exception {
    placeAt(23, 59, true);
    assertEquals(flip("flip_23", widget == 0 ? "flpp_23_00_" : "flip_23_24_", "flip_00"),
        tick(24, 0, 0));
    tick(24, 59, 0);
    assertEquals(flip("flip_00", "flip_00_01_", "flip_01"), tick(25, 0, 0));
  }

  @Test
  public void screenOffIgnoresTicksAndScreenOnOrNewConfigurationRedraws() throws Exception {
    placeAt(13, 45, false);
    // While the screen is off, the tick below must leave the drawing at 13:45.
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    tick(13, 46, 1);
    assertEquals("flop_pm_01 flip_45", shows(id));
    // Screen on redraws at once with the current 13:46, without waiting for a tick.
    broadcast(new Intent(Intent.ACTION_SCREEN_ON));
    assertEquals("flop_pm_01 flip_46", shows(id));
    at(13, 47);
    broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    assertEquals("flop_pm_01 flip_47", shows(id));
  }

  @Test
  public void zoneChangeAndTimeSetRedrawAtNewTime() throws Exception {
    placeAt(14, 0, true);
    assertEquals("flip_14 flip_00", shows(id));
    // The zone name travels in the time-zone extra; 14:00 UTC shown in Tokyo, nine hours ahead, is
    // 23:00.
    broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
    assertEquals("flip_23 flip_00", shows(id));
    at(16, 10);
    // 16:10 UTC drawn as 01:10 shows that the new zone is kept for later redraws.
    broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    assertEquals("flip_01 flip_10", shows(id));
  }

  @Test
  public void tapResetsWidgetAndShowsToast() throws Exception {
    placeAt(13, 45, false);
    at(15, 20);
    // Clicks the root view of the host's inflated copy of the widget; this must redraw at the
    // current 15:20 and raise the reset toast.
    HomeScreen.host().getViewFor(id).findViewById(R.id.widget_layout).performClick();
    settle();
    assertEquals("flop_pm_03 flip_20", shows(id));
    assertEquals(app.getString(R.string.reset), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void deletionPassesOnlyAValidId() throws Exception {
    // One-element holder, so the anonymous subclasses can record what onDeleted received.
    int[][] deleted = new int[1][];
    // Each subclass overrides only onDeleted, so the provider's own onReceive handling of
    // ACTION_APPWIDGET_DELETED decides whether it is called.
    AppWidgetProvider provider = widget == 0 ? new FlipWidgetProvider() {
      @Override public void onDeleted(Context context, int[] ids) { deleted[0] = ids; }
    } : widget == 1 ? new FlipWidgetSmallProvider() {
      @Override public void onDeleted(Context context, int[] ids) { deleted[0] = ids; }
    } : new DateWidgetSmallProvider() {
      @Override public void onDeleted(Context context, int[] ids) { deleted[0] = ids; }
    };
    Intent delete = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
    provider.onReceive(app, delete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID));
    assertNull(deleted[0]);
    // putExtra replaces the invalid id on the same intent, so this time id 7 must arrive as the
    // first element.
    provider.onReceive(app, delete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
    assertEquals(7, deleted[0][0]);
  }

  @Test
  public void lastRemovalCancelsFlipAndStopsService() throws Exception {
    placeAt(13, 45, false);
    at(13, 46);
    // A tick at 13:46 starts a flip, so sAnimTimer exists before the widget is disabled.
    broadcast(new Intent(Intent.ACTION_TIME_TICK));
    Timer timer = ReflectionHelpers.getStaticField(PROVIDERS[widget], "sAnimTimer");
    // ACTION_APPWIDGET_DISABLED is sent straight to the provider instance the host bound to this
    // id.
    AppWidgetProvider provider = HomeScreen.host().getAppWidgetProviderFor(id);
    provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    // java.util.Timer throws IllegalStateException from schedule once cancelled, which proves that
    // disabling cancelled it.
    assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
      @Override public void run() {}
    }, 0));
    // Delivers the stop requests made by the provider; the service's controller must then be gone
    // from RUNNING.
    HomeScreen.stopServices();
    assertNull(HomeScreen.RUNNING.get(SERVICES[widget]));
    // With the service destroyed, a later tick must add no drawing.
    int drawn = HomeScreen.WidgetHost.shown.get(id).size();
    tick(13, 47, 1);
    assertEquals(drawn, HomeScreen.WidgetHost.shown.get(id).size());
  }
}
