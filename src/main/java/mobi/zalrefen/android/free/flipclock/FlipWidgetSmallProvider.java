/*
 * Drives a home-screen flip clock whose hour and minute images are RemoteViews frames picked by
 * arithmetic on drawable ids, where each digit value owns six consecutive ids. Adding or updating
 * the widget shows a loading layout and starts FlipClockService, which registers the runtime
 * receiver and, through resetWidget, runs init on a background thread to draw the current time.
 * Each system minute tick then calls onTimeChange, which plays a seven-frame flip on a shared
 * Timer for any digit that changed. All of these parts share the static fields, so sRemoteViews,
 * sCalendar, sHour and sMinute are read and replaced from the receiver, the init thread and the
 * Timer thread.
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

public class FlipWidgetSmallProvider extends AppWidgetProvider{
	public static final String TAG = "FlipWidgetProvider";
	
	public static final String ACTION_UPDATE			= "zalrefen.intent.action.UPDATE";
	public static final String ACTION_TIME_TICK			= "zalrefen.intent.action.TIME_TICK";
	
	static Context sContext						= null;
	static ComponentName sThisWidget			= null;
	static AppWidgetManager sAppWidgetManager	= null;
	
	static RemoteViews sRemoteViews				= null;
	
	static SharedPreferences sSharedPrefs		= null;
	
	static Time sCalendar						= null;
	
	static boolean sSoundOn						= false;
	static boolean s24Hours						= false;
	
	/**
	 * Start at -1 so that if a tick arrives before init has stored the real time, both digits
	 * differ and animate.
	 */
	static int sHour 							= -1;
	static int sMinute 							= -1;
	
	static Timer sAnimTimer			= null;
	static TimerTask sHourTask		= null;
	static TimerTask sMinuteTask	= null;
	
	/**
	 * While false, minute ticks are ignored, so no frames are pushed with the display off; turning
	 * the screen on resets the widget to catch up.
	 */
	private static boolean sScreenOn			= true;
	// Catches time ticks and screen on/off at runtime
	private static final BroadcastReceiver sIntentReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			if (sCalendar == null)
				sCalendar = new Time();
        	sCalendar.setToNow();
        	if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
        		if (sScreenOn)
        			onTimeChange(context);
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

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		sContext = context;
		sAppWidgetManager = appWidgetManager;
		
		// get preferences
		sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		s24Hours = sSharedPrefs.getBoolean(context.getString(R.string.key_24hours), false);
		
		// Set static text
		 RemoteViews rv = new RemoteViews(context.getPackageName(),
                 R.layout.loading_layout);
		
		if (sThisWidget == null)
			sThisWidget = new ComponentName(context, FlipWidgetSmallProvider.class);
		
		if (sAppWidgetManager == null)
			sAppWidgetManager = AppWidgetManager.getInstance(context);
		
		// Pushes the placeholder layout to every instance of this provider at once, because the
		// ComponentName overload is used rather than appWidgetIds.
		sAppWidgetManager.updateAppWidget(sThisWidget, rv);
		
		// Start clock service
		Intent i = new Intent(context, FlipClockService.class);
		// Each startService call reaches FlipClockService.onStart, which triggers another reset
		// even if the service is already running.
		context.startService(i);
	}
	public void onEnabled(Context context) {
		mEnabled = true;
		
		super.onEnabled(context);
	}
	public void onDisabled(Context context) {
		
		
		mEnabled = false;
		// sAnimTimer is null if no tick has ever been handled; the catch absorbs that
		// NullPointerException.
		try {
			sAnimTimer.cancel();
		} catch (Exception e) {
			// Timer may not exist yet
		}
		context.stopService(new Intent(context, FlipClockService.class));
		super.onDisabled(context);
	}
	
	/**
	 * Maps 0 to 23 onto the 12-hour images. For example, hour 15 gives flop_am_01 + 14 * 6 =
	 * flop_am_01 + 84, and hour 3 gives flop_am_01 + 12; midnight and noon have their own images.
	 */
	static int get12HourDrawable(int hour) {
		
		int drawable;
		
		if (hour == 0)
			drawable = R.drawable.flop_am_12;
		else if (hour == 12)
			drawable = R.drawable.flop_pm_12;
		else
			drawable = R.drawable.flop_am_01 + ((hour - 1) * 6);
		
		return drawable;
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		sContext = context;
		// The equals checks below use intent.getAction() with the receiver, so a broadcast without
		// an action fails before reaching super.
		final String action = intent.getAction();
		
		if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			String tz = intent.getStringExtra("time-zone");
			// The default zone is set and the shared Time switched to it before the reset, so
			// setToNow in init reads the new zone.
			TimeZone.setDefault(TimeZone.getTimeZone(tz));
			if (sCalendar != null)
				sCalendar.switchTimezone(tz);
			FlipClockService.resetWidget(context);
		} else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			FlipClockService.resetWidget(context);
		} else if (intent.getAction().equals(ACTION_TIME_TICK)) {
			onTimeChange(context);
		} else if (intent.getAction().equals(ACTION_UPDATE)) {
			FlipClockService.resetWidget(context);
			Toast.makeText(context, context.getString(R.string.reset), Toast.LENGTH_SHORT).show();
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The deleted-widget broadcast is unpacked here rather than in super, and only a
                // valid id reaches onDeleted.
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            // Other broadcasts, such as the standard update, enabled and disabled actions, go to
            // AppWidgetProvider, which dispatches them to onUpdate, onEnabled and onDisabled
            // above.
            super.onReceive(context, intent);
        }
	}
	/**
	 * Builds a layout with no digit images set, so callers must set both views before pushing it.
	 * A tap sends ACTION_UPDATE back to this provider, which resets the clock and shows a toast.
	 */
	static final RemoteViews newRemoteViews(Context context) 
	{
		if (context == null)
			return null;
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.flip_widget_small);
		
		// When user clicks on widget, reset the clock
		Intent active = new Intent(context, FlipWidgetSmallProvider.class);
		active.setAction(FlipWidgetSmallProvider.ACTION_UPDATE);
		// Request code 0 with no flags means each call yields a matching PendingIntent for the
		// same action and component.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		rv.setOnClickPendingIntent(R.id.widget_layout, actionPendingIntent);
		
		return rv;
	}
	
	public static class FlipClockService extends Service {
		static boolean sThreadRunning = false;
		static Object sLock = new Object();
		
		/**
		 * Runs on every startService call, while onCreate only runs once, so the first start
		 * requests two resets; the second is dropped if the first thread is still running.
		 */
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
			// Make this Service a foreground one.
			setForeground(true);
			
			resetWidget(FlipClockService.this);
			
			// Set receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			// Minute ticks are delivered only to receivers registered at runtime, so the clock
			// advances only while this service is alive; onDestroy unregisters the same receiver.
			registerReceiver(sIntentReceiver, filter);
		}
		@Override
		public void onDestroy() {
			unregisterReceiver(sIntentReceiver);
			super.onDestroy();
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		/**
		 * Runs init on a new thread. A reset requested while one is running is skipped with only a
		 * warning, so the most recent context may not be drawn.
		 */
		public static void resetWidget(final Context context) {
			sContext = context;
			if (sThreadRunning) {
				Log.w(TAG, "Reset thread running");
			} else {
				synchronized (sLock) {
					sThreadRunning = true;
					Thread initThread = new Thread() {
						public void run() {
							// Reads sContext when the thread runs, not the context passed to
							// resetWidget.
							init(sContext);
							sThreadRunning = false;
						}
					};
					initThread.start();
				}
			}
		}
		private static void init(Context context) {
			if (context == null) {
				Log.e("Flip++", "init null context");
				return;
			}
			
			// preferences may have changed. 
			sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			s24Hours = sSharedPrefs.getBoolean(context.getString(R.string.key_24hours), false);
			
			// Force loading UI
			sRemoteViews = newRemoteViews(context);
			
			if (sThisWidget == null)
				sThisWidget = new ComponentName(context, FlipWidgetSmallProvider.class);
			if (sAppWidgetManager == null)
				sAppWidgetManager = AppWidgetManager.getInstance(context);
			
			if (sRemoteViews == null) {
				Log.e("Flip++", "init remote views null context");
				return;
			} else if (sThisWidget == null) {
				Log.e("Flip++", "init widget null context");
				return;
			}
			
			if (sCalendar == null)
				sCalendar = new Time();
			sCalendar.setToNow();
			
			// Stops any flip in progress so its frames cannot overwrite the fresh static images
			// drawn below.
			if (sAnimTimer != null)
				sAnimTimer.cancel();
			
			int hour = sCalendar.hour;
			
			if (s24Hours) {
				// Frames start at flip_00 with six ids per value; hour 14 gives 84, and the modulo
				// keeps results within 0 to 143.
				sRemoteViews.setImageViewResource(R.id.hour_view, hour * 6 % 144 + R.drawable.flip_00);
			} else {
				sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
			}
			// Minute 37 gives 222 + flip_00; the last step frame of a minute equals the first
			// frame of the next one.
			sRemoteViews.setImageViewResource(R.id.minute_view, (sCalendar.minute * 6) % 360 + R.drawable.flip_00);

			sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);

			// Storing the drawn time lets the next tick animate only the digits that changed since
			// this reset.
			sHour = sCalendar.hour;
			sMinute = sCalendar.minute;
		}
	}
	
	
	static final void onTimeChange(Context context) {
		if (sAppWidgetManager == null)
			sAppWidgetManager = AppWidgetManager.getInstance(context);
		
		if (sCalendar == null)
			sCalendar = new Time();
		sCalendar.setToNow();
		
				if (sRemoteViews == null)
					sRemoteViews = newRemoteViews(context);
				
				if (sThisWidget == null)
					sThisWidget = new ComponentName(context, FlipWidgetSmallProvider.class);

				// Cancelling the previous Timer drops any unfinished flip; both new tasks share
				// one Timer thread, so their frames never run at the same time.
				if (sAnimTimer != null)
					sAnimTimer.cancel();
				sAnimTimer = new Timer();
				
				// The task reads sCalendar.hour as each frame runs, so it draws the flip into the
				// current hour from the hour before it.
				if (sHour != sCalendar.hour) {
					sHourTask = new TimerTask() {
						int i = 0;
						
						public void run() {
							int hour = sCalendar.hour;
							if (s24Hours) {
								// Steps forward from the previous hour; at hour 0, h is 23, so
								// frames run from 138 to 144, and 144 % 144 wraps to flip_00.
								int h = (hour+23) % 24;
								sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flip_00 + (h * 6 + i) % 144);
							} else {
								if (i == 0) {
									// Frame 0 and frame 6 use the complete images for the previous
									// and current hour; only frames 1 to 5 need the offsets below.
									sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable((hour+23) % 24));
								} else if (i == 6){
									sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
								} else {
									// drawable id's and 12-hour positions do not match. 
									// So, have to make different case now.
									if (hour == 1)
										sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_am_12+i);
									else if (hour == 13)
										sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_pm_12+i);
									else if (hour == 0)
										sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_pm_11+i);
									else
										sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_am_01 + ((hour - 2) * 6) + i);
								}
							}
								
							sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
							
							i++;
							// After the frame with i = 6 the task cancels itself and, unless the
							// minute flip still draws into it, the shared RemoteViews is swapped
							// for a fresh one.
							if (i > 6) {
								// Animation done: start over with a fresh RemoteViews
								if (sMinuteTask == null)
									sRemoteViews = newRemoteViews(sContext);
								cancel();
								sHourTask = null;
								System.gc();
							}
						}
						
					};
					// Frame 0 is drawn at once, then every 100 ms, so the seven frames take about
					// 600 ms before the task cancels itself.
					sAnimTimer.scheduleAtFixedRate(sHourTask, 0, 100);
					
					sHour = sCalendar.hour;
				}  else if (s24Hours) {
					// An unchanged hour is still set because a finished animation may have
					// replaced sRemoteViews with a copy that has no images.
					sRemoteViews.setImageViewResource(R.id.hour_view, sHour * 6 % 144 + R.drawable.flip_00);
				} else {
					sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(sHour));
				}

				if (sMinute != sCalendar.minute) {
					sMinuteTask = new TimerTask() {
						int i = 0;

						public void run() {
							// Minute 0 goes from 354 + i back to 0 at i = 6, so 59 flips into 00;
							// minute 10 runs from 54 to 60.
							int m = ((sCalendar.minute + 59) % 60 * 6 + i) % 360 + R.drawable.flip_00;
							sRemoteViews.setImageViewResource(R.id.minute_view, m);
							sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
							
							i++;
							if (i > 6) {
								// Animation done: start over with a fresh RemoteViews
								if (sHourTask == null)
									sRemoteViews = newRemoteViews(sContext);
								cancel();
								sMinuteTask = null;
								System.gc();
							}
						}
					};
					// The minute flip shares the Timer with any hour flip and starts at the same
					// instant, so both digits flip together.
					sAnimTimer.scheduleAtFixedRate(sMinuteTask, 0, 100);
					sMinute = sCalendar.minute;
				}
	}

}
