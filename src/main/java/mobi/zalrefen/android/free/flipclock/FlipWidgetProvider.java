/*
 * Draws a flip-clock home-screen widget. Each hour and minute change is animated by stepping an
 * image through consecutive drawable frames. The provider shows a loading layout and starts the
 * nested service, which registers a receiver for screen, tick and configuration broadcasts and
 * redraws the whole clock on a background thread. On each minute tick, onTimeChange compares the
 * current time with the last drawn hour and minute. For each value that changed, it schedules a
 * seven-frame TimerTask on one shared Timer. The provider, receiver, timer tasks and service all
 * share static state: the views being drawn into, the Time instance, the widget manager and
 * component, and the last drawn hour and minute.
 */
package mobi.zalrefen.android.free.flipclock;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class FlipWidgetProvider extends AppWidgetProvider {
  /**
   * Last context passed in; the timer tasks use it to build fresh views after a flip ends.
   */
  static Context sContext = null;
  static SharedPreferences sSharedPrefs = null;
  static Timer sAnimTimer = null;
  static TimerTask sHourTask = null;
  static TimerTask sMinuteTask = null;
  static Time sCalendar = null;
  static ComponentName sThisWidget = null;
  static AppWidgetManager sAppWidgetManager = null;
  static RemoteViews sRemoteViews = null;
  static boolean sSoundOn = false;
  static boolean s24Hours = false;
  /**
   * A value of -1 never equals a real hour or minute, so a tick before any full redraw animates
   * both hour and minute.
   */
  static int sHour = -1;
  static int sMinute = -1;
  /**
   * While false, ticks are ignored; turning the screen on triggers a full redraw so minutes missed
   * while it was off are caught up.
   */
  private static boolean sScreenOn = true;
  public final static String TAG = "FlipWidgetProvider";
  public final static String ACTION_UPDATE = "zalrefen.intent.action.UPDATE";
  public final static String ACTION_TIME_TICK = "zalrefen.intent.action.TIME_TICK";

  /**
   * Registered at runtime by the service, because ACTION_TIME_TICK is only delivered to receivers
   * registered in code.
   */
  private static final BroadcastReceiver sIntentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      if (sCalendar == null) {
        sCalendar = new Time();
      }
      // Refreshes the shared time before any branch, so the flip tasks read the current hour and
      // minute.
      sCalendar.setToNow();
      if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
        if (sScreenOn) {
          onTimeChange(context);
        }
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        sScreenOn = false;
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        sScreenOn = true;
        FlipClockService.resetWidget(context);
      } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
        FlipClockService.resetWidget(context);
      }
    }
  };
  boolean mEnabled = false;

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    sContext = context;
    sAppWidgetManager = appWidgetManager;
    sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // This loading layout stays up until the service's reset thread pushes the full clock.
    RemoteViews updateViews = new RemoteViews(context.getPackageName(),
        R.layout.loading_layout);
    if (sThisWidget == null) {
      sThisWidget = new ComponentName(context, FlipWidgetProvider.class);
    }
    if (sAppWidgetManager == null) {
      sAppWidgetManager = AppWidgetManager.getInstance(context);
    }
    sAppWidgetManager.updateAppWidget(sThisWidget, updateViews);
    context.startService(new Intent(context, FlipClockService.class));
  }

  @Override
  public void onEnabled(Context context) {
    mEnabled = true;
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    mEnabled = false;
    try {
      // If no tick has run yet, sAnimTimer is still null, and the empty catch absorbs that.
      sAnimTimer.cancel();
    } catch (Exception e) {
    }
    context.stopService(new Intent(context, FlipClockService.class));
    super.onDisabled(context);
  }

  // Flip frames are consecutive drawable ids, six frames per step.
  static int get12HourDrawable(int hour) {
    // Returns the still frame for an hour from 0 to 23. For example, hour 3 gives flop_am_01 + 12,
    // two six-frame steps past the 1 o'clock image.
    if (hour == 0) {
      return R.drawable.flop_am_12;
    } else if (hour == 12) {
      return R.drawable.flop_pm_12;
    } else {
      return R.drawable.flop_am_01 + (hour - 1) * 6;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    sContext = context;
    final String action = intent.getAction();
    // The default zone and the shared Time are switched first, so the redraw and later setToNow
    // calls read local time in the new zone.
    if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
      String tz = intent.getStringExtra("time-zone");
      TimeZone.setDefault(TimeZone.getTimeZone(tz));
      if (sCalendar != null) {
        sCalendar.switchTimezone(tz);
      }
      FlipClockService.resetWidget(context);
    } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
      FlipClockService.resetWidget(context);
    } else if (intent.getAction().equals(ACTION_TIME_TICK)) {
      onTimeChange(context);
    } else if (intent.getAction().equals(ACTION_UPDATE)) {
      FlipClockService.resetWidget(context);
      Toast.makeText(context, context.getString(R.string.reset),
          Toast.LENGTH_SHORT).show();
    } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
      // Handles deletion directly, passing the single id from the extras to onDeleted.
      final int appWidgetId = intent.getExtras().getInt(
          AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        this.onDeleted(context, new int[] { appWidgetId });
      }
    } else {
      super.onReceive(context, intent);
    }
  }

  /**
   * Builds blank flip_widget views wired so a tap broadcasts ACTION_UPDATE; returns null without a
   * context.
   */
  final static RemoteViews newRemoteViews(Context context) {
    if (context == null) {
      return null;
    }
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flip_widget);
    Intent active = new Intent(context, FlipWidgetProvider.class);
    active.setAction(ACTION_UPDATE);
    PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
    views.setOnClickPendingIntent(R.id.widget_layout, actionPendingIntent);
    return views;
  }

  /**
   * Animates only the parts of the clock that changed since the last draw, then records the new
   * hour and minute.
   */
  final static void onTimeChange(Context context) {
    if (sAppWidgetManager == null) {
      sAppWidgetManager = AppWidgetManager.getInstance(context);
    }
    if (sCalendar == null) {
      sCalendar = new Time();
    }
    sCalendar.setToNow();
    if (sRemoteViews == null) {
      sRemoteViews = newRemoteViews(context);
    }
    if (sThisWidget == null) {
      sThisWidget = new ComponentName(context, FlipWidgetProvider.class);
    }
    // Stops any flip still running from the previous tick; both tasks for this tick share the new
    // timer.
    if (sAnimTimer != null) {
      sAnimTimer.cancel();
    }
    sAnimTimer = new Timer();
    if (sHour != sCalendar.hour) {
      sHourTask = new TimerTask() {
        int i = 0;

        @Override
        public void run() {
          int hour = sCalendar.hour;
          if (s24Hours) {
            // Going from 23 to 00 has no consecutive frames, so frames 1 to 5 come from the
            // separate flpp_23_00 transition set.
            if (hour == 0) {
              if (i == 0) {
                sRemoteViews.setImageViewResource(R.id.hour_view,R.drawable.flip_23);
              } else if (i == 6) {
                sRemoteViews.setImageViewResource(R.id.hour_view,R.drawable.flip_00);
              } else {
                sRemoteViews.setImageViewResource(R.id.hour_view,R.drawable.flpp_23_00_1 + i - 1);
              }
            } else {
              // s is the previous hour. For hour 14, s is 13 and frames run from flip_00 + 78 to
              // flip_00 + 84, which is 14 × 6, the still image for 14.
              int s = (hour + 23) % 24;
              sRemoteViews.setImageViewResource(R.id.hour_view,
                  R.drawable.flip_00 + ((s * 6 + i) % 144));
            }
          } else {
            if (i == 0) {
              sRemoteViews.setImageViewResource(R.id.hour_view,
                  get12HourDrawable((hour + 23) % 24));
            } else if (i == 6) {
              sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
            } else {
              // Transitions into 1 and 13 start from the 12 images, and into 0 from flop_pm_11.
              // Other hours are offset from flop_am_01; for example, hour 5 at frame 3 gives
              // flop_am_01 + 21.
              if (hour == 1) {
                sRemoteViews.setImageViewResource(R.id.hour_view,
                    R.drawable.flop_am_12 + i);
              } else if (hour == 13) {
                sRemoteViews.setImageViewResource(R.id.hour_view,
                    R.drawable.flop_pm_12 + i);
              } else if (hour == 0) {
                sRemoteViews.setImageViewResource(R.id.hour_view,
                    R.drawable.flop_pm_11 + i);
              } else {
                sRemoteViews.setImageViewResource(R.id.hour_view,
                    R.drawable.flop_am_01 + (hour - 2) * 6 + i);
              }
            }
          }
          sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
          i++;
          // Each flip runs seven times, i 0 through 6, 100 ms apart. It then cancels itself and,
          // unless the minute flip still draws into them, swaps in fresh views.
          if (i > 6) {
            if (sMinuteTask == null) {
              sRemoteViews = newRemoteViews(sContext);
            }
            cancel();
            sHourTask = null;
            System.gc();
          }
        }
      };
      // The first frame draws immediately, then one every 100 ms.
      sAnimTimer.scheduleAtFixedRate(sHourTask, 0, 100);
      sHour = sCalendar.hour;
    } else if (s24Hours) {
      sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flip_00
          + (sHour * 6) % 144);
    } else {
      sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(sHour));
    }
    if (sMinute != sCalendar.minute) {
      sMinuteTask = new TimerTask() {
        int i = 0;

        @Override
        public void run() {
          // Starts from the previous minute's still frame. For minute 0 the frames go from 354 to
          // 360, and 360 % 360 gives flip_00 at frame 6.
          int s = R.drawable.flip_00 + (((sCalendar.minute + 59) % 60) * 6 + i) % 360;
          sRemoteViews.setImageViewResource(R.id.minute_view, s);
          sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
          i++;
          if (i > 6) {
            // Views are swapped only once no hour flip is drawing into them.
            if (sHourTask == null) {
              sRemoteViews = newRemoteViews(sContext);
            }
            cancel();
            sMinuteTask = null;
            System.gc();
          }
        }
      };
      sAnimTimer.scheduleAtFixedRate(sMinuteTask, 0, 100);
      sMinute = sCalendar.minute;
    }
  }

  /**
   * Keeps the tick receiver registered while the widget exists and performs full redraws off the
   * main thread.
   */
  public static class FlipClockService extends Service {
    /**
     * While a reset thread runs, further resetWidget calls return without starting another.
     */
    static boolean sThreadRunning = false;
    static Object sLock = new Object();

    @Override
    public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);
      resetWidget(this);
    }

    @Override
    public void onCreate() {
      super.onCreate();
      preSet();
    }

    private void preSet() {
      setForeground(true);
      resetWidget(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_TIME_TICK);
      filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
      // The receiver lives as long as the service; onDestroy unregisters it.
      registerReceiver(sIntentReceiver, filter);
    }

    @Override
    public void onDestroy() {
      unregisterReceiver(sIntentReceiver);
      super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
      // Started only, never bound.
      return null;
    }

    public static void resetWidget(Context context) {
      sContext = context;
      if (sThreadRunning) {
        Log.w(TAG, "Reset thread running");
        return;
      }
      synchronized (sLock) {
        sThreadRunning = true;
        new Thread() {
          @Override
          public void run() {
            // Reads the static sContext, so a later resetWidget call can change which context this
            // thread uses.
            init(sContext);
            sThreadRunning = false;
          }
        }.start();
      }
    }

    /**
     * Draws still images for the current time with no animation, then records the hour and minute
     * so the next tick animates only what changes.
     */
    private static void init(Context context) {
      if (context == null) {
        Log.e("Flip++", "init null context");
        return;
      }
      sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      s24Hours = sSharedPrefs.getBoolean(context.getString(R.string.key_24hours),
          false);
      sRemoteViews = newRemoteViews(context);
      if (sThisWidget == null) {
        sThisWidget = new ComponentName(context, FlipWidgetProvider.class);
      }
      if (sAppWidgetManager == null) {
        sAppWidgetManager = AppWidgetManager.getInstance(context);
      }
      if (sRemoteViews == null) {
        Log.e("Flip++", "init remote views null context");
        return;
      }
      if (sThisWidget == null) {
        Log.e("Flip++", "init widget null context");
        return;
      }
      if (sCalendar == null) {
        sCalendar = new Time();
      }
      sCalendar.setToNow();
      // Cancels running flips so they don't overwrite the fresh views with stale frames.
      if (sAnimTimer != null) {
        sAnimTimer.cancel();
      }
      int hour = sCalendar.hour;
      if (s24Hours) {
        // Every sixth frame is a still image; for example, hour 23 gives flip_00 + 138.
        sRemoteViews.setImageViewResource(R.id.hour_view,
            R.drawable.flip_00 + (hour * 6) % 144);
      } else {
        sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
      }
      // Minute 59 gives flip_00 + 354, the last still image in the 360-frame minute set.
      sRemoteViews.setImageViewResource(R.id.minute_view,
          R.drawable.flip_00 + (sCalendar.minute * 6) % 360);
      sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
      sHour = sCalendar.hour;
      sMinute = sCalendar.minute;
    }
  }
}
