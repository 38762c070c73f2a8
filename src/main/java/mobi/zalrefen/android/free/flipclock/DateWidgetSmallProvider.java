/*
 * Drives a home-screen clock widget that shows the hour and minute as flip-card images, picked by
 * adding offsets to drawable resource ids. onUpdate shows a loading layout and starts
 * FlipClockService. The service registers a receiver for screen, tick and configuration
 * broadcasts, and redraws the current time on a background thread through resetWidget and init. On
 * each tick while the screen is on, onTimeChange plays a seven-step flip for whichever of hour and
 * minute changed, using TimerTasks on one shared Timer. All state sits in static fields shared by
 * the provider, the service, the receiver and the tasks.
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

public class DateWidgetSmallProvider extends AppWidgetProvider {
    public static final String TAG = "FlipWidgetProvider";
    
    static boolean sSoundOn = false;
    static boolean s24Hours = false;
    /**
     * Last hour and minute drawn; -1 means nothing has been drawn yet, so the next onTimeChange
     * animates both.
     */
    static int sHour = -1;
    static int sMinute = -1;
    
    static AppWidgetManager sAppWidgetManager;
    static ComponentName sThisWidget;
    static Time sCalendar;
    static Timer sAnimTimer;
    static TimerTask sHourTask;
    static TimerTask sMinuteTask;
	static RemoteViews sRemoteViews;
    static Context sContext;
    static SharedPreferences sSharedPrefs;
    
    /**
     * Cleared on SCREEN_OFF and set on SCREEN_ON by sIntentReceiver; system ticks are ignored
     * while it is false, and turning the screen back on triggers a full redraw.
     */
    private static boolean sScreenOn = true;
    
    /**
     * ACTION_UPDATE is sent by tapping the widget and makes onReceive redraw and show a toast;
     * ACTION_TIME_TICK is a separate custom action that onReceive answers with onTimeChange.
     */
    public static final String ACTION_UPDATE = "zalrefen.intent.action.UPDATE";
    public static final String ACTION_TIME_TICK = "zalrefen.intent.action.TIME_TICK";

    boolean mEnabled = false;

    // Called when the widget needs to be updated
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // To prevent any ANR timeouts, we perform the update in a service
    	sContext = context;
    	sAppWidgetManager = appWidgetManager;
        sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	s24Hours = sSharedPrefs.getBoolean(context.getString(R.string.key_24hours), false);

    	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.loading_layout);
    	if (sThisWidget == null){
            sThisWidget = new ComponentName(context, DateWidgetSmallProvider.class);
    	}
    	if (sAppWidgetManager == null){
    		sAppWidgetManager = AppWidgetManager.getInstance(context);    	
    	}
        // The loading layout stays on screen until the service's init replaces it with the clock
        // views.
        sAppWidgetManager.updateAppWidget(sThisWidget, rv);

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
    	try{
            // sAnimTimer is null if onTimeChange never ran; the resulting exception is swallowed
            // so the service still gets stopped.
            sAnimTimer.cancel();    		
    	} catch (Exception e) {    		
    	} 
    	context.stopService(new Intent(context, FlipClockService.class));
       	super.onDisabled(context);
    }

    // Flip drawables are laid out in runs of six animation frames per digit change
    static int get12HourDrawable(int hour){
    	// Midnight and noon have their own images; any other hour h maps to flop_am_01 + 6 * (h -
    	// 1), e.g. 3 gives flop_am_01 + 12 and 15 gives flop_am_01 + 84, which relies on the ids
    	// being consecutive.
    	if (hour == 0)
    		return R.drawable.flop_am_12;
    	if (hour == 12)
    		return R.drawable.flop_pm_12;
    	return R.drawable.flop_am_01 + 6 * (hour - 1);
    }
   
    /**
     * Keeps the widget drawn: creation registers sIntentReceiver once, and every start, such as
     * the one from onUpdate, redraws through resetWidget.
     */
    public static class FlipClockService extends Service{
        /**
         * Set while an init thread runs, so overlapping resets are dropped rather than queued.
         */
        static boolean sThreadRunning = false;
        static Object sLock = new Object();

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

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
		
		private void preSet(){
			// preSet runs once, on create, so the receiver is registered once; every start resets
			// the widget.
			setForeground(true);
	    	resetWidget(this);

	        IntentFilter filter = new IntentFilter();
	        
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction(Intent.ACTION_TIME_TICK);
	        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
	        // The receiver is static and registered with this service's context, so it lives until
	        // onDestroy unregisters it; the system TIME_TICK broadcast reaches only receivers
	        // registered in code like this.
	        registerReceiver(sIntentReceiver, filter);
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(sIntentReceiver);
			super.onDestroy();
		}
		
        /**
         * Stores the context for the thread and runs init on a new thread, off the caller's
         * thread; if a previous reset is still running, this one is skipped.
         */
        public static void resetWidget(Context context){
        	sContext = context;
        	if (sThreadRunning){ 
        		Log.w(TAG, "Reset thread running");
        		return; // It is OK to return without waiting
           	}
       		synchronized(sLock){
            	// The flag is set before the thread starts, so a reset arriving during init sees
            	// it and returns.
            	sThreadRunning = true;
       			
            	(new Thread(){
       			public void run(){
       				init(sContext);
               		// Cleared only after init returns, including its early returns on null.
               		sThreadRunning = false;
       			}
            	}	
            	).start();    
       		}
        }

        private static void init(Context context){
        	if (context == null){
        		Log.e("Flip++","init null context");
        		return;
        	}
            sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        	s24Hours = sSharedPrefs.getBoolean(context.getString(R.string.key_24hours), false);
        	// A fresh RemoteViews replaces any partly animated one.
        	sRemoteViews = newRemoteViews(context);
        	if (sThisWidget == null){
	            sThisWidget = new ComponentName(context, DateWidgetSmallProvider.class);
        	}
        	if (sAppWidgetManager == null){
        		sAppWidgetManager = AppWidgetManager.getInstance(context);    	
        	}
	        if (sRemoteViews == null){
        		Log.e("Flip++","init remote views null context");
        		return;
	        }
	        if (sThisWidget == null){
        		Log.e("Flip++","init widget null context");
        		return;
	        }
        	if (sCalendar == null){
        		sCalendar = new Time();
        	}
    		sCalendar.setToNow();

    		// Stops any flip in progress so its tasks cannot overwrite the static images drawn
    		// next.
    		if (sAnimTimer != null){
    			sAnimTimer.cancel();
    		}
    		
    		int hour = sCalendar.hour;
    		if (s24Hours) {
    			// 24-hour images lie six frames apart from flip_00, so hour 15 shows flip_00 + 90;
    			// the % 144 keeps the offset within 24 × 6 frames.
    			sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flip_00 + (hour * 6) % 144 );
    		}
    		else{
    			sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
    		}
    		// Minute m shows flip_00 + 6m, e.g. 07 gives flip_00 + 42, within 60 × 6 = 360 frames.
    		sRemoteViews.setImageViewResource(R.id.minute_view, R.drawable.flip_00 + (sCalendar.minute * 6) % 360 );
            
            sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);

    		// Marks this time as drawn, so the next tick animates only a changed hour or minute.
    		sHour = sCalendar.hour;
    		sMinute = sCalendar.minute;
        }
        
    }
    
    /**
     * Time zone changes, clock changes and widget taps redraw through the service's reset path,
     * and the custom tick animates. Deletions are passed to onDeleted with the single id taken
     * from the extras.
     */
    public void onReceive(Context context, Intent intent) {        
    	sContext = context;
        final String action = intent.getAction();
    	if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
    		String tz = intent.getStringExtra("time-zone");
    		// Updates the process default zone so Time objects created later use it, and moves
    		// sCalendar to it before the redraw.
    		TimeZone.setDefault(TimeZone.getTimeZone(tz));
    		if (sCalendar != null){
    			sCalendar.switchTimezone(tz);
    		}
    		FlipClockService.resetWidget(context);
    	} else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
    		FlipClockService.resetWidget(context);
    	} else if (intent.getAction().equals(ACTION_TIME_TICK)) {
    		onTimeChange(context);
    	} else if (intent.getAction().equals(ACTION_UPDATE)) {
    		FlipClockService.resetWidget(context);
    		Toast.makeText(context, context.getString(R.string.reset), Toast.LENGTH_SHORT).show(); 
    	} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
    		// All other broadcasts, including widget update requests, go to AppWidgetProvider,
    		// which dispatches them to onUpdate, onEnabled and onDisabled.
    		super.onReceive(context, intent);
        }
    }
    
    /**
     * Returns null for a null context; otherwise builds the clock layout with a tap target on
     * widget_layout that broadcasts ACTION_UPDATE to this provider.
     */
    final static RemoteViews newRemoteViews(Context context){
    	RemoteViews rv;
    	if (context == null){
    		return null;
    	}
    	rv = new RemoteViews(context.getPackageName(), R.layout.flip_widget_small);
    	Intent active = new Intent(context,DateWidgetSmallProvider.class);
        active.setAction(ACTION_UPDATE);
        // Request code 0 and no flags, so repeated calls resolve to the same PendingIntent.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active,0);
    	rv.setOnClickPendingIntent(R.id.widget_layout, actionPendingIntent);
    	return rv;
    }
    
    private static final BroadcastReceiver sIntentReceiver = new BroadcastReceiver() {
        
        public void onReceive(Context context, Intent intent) {
        	// Refreshes sCalendar on every broadcast, screen events included.
        	if (sCalendar == null){
        		sCalendar = new Time();
        	}
        	sCalendar.setToNow();
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            	// Skips drawing while the screen is off; the missed changes are caught up by the
            	// reset on SCREEN_ON.
            	if (sScreenOn) onTimeChange(context);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	sScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            	sScreenOn = true;
            	FlipClockService.resetWidget(context);
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            	// Configuration changes redraw the widget from scratch.
            	FlipClockService.resetWidget(context);
            }
        }
    };                             

    /**
     * Fills in each shared handle it needs, since a tick can arrive before init has run. It then
     * replaces the Timer so that one thread runs this tick's tasks.
     */
    final static void onTimeChange(Context context){
		if (sAppWidgetManager == null){
			sAppWidgetManager = AppWidgetManager.getInstance(context);    	
    	}
    	if (sCalendar == null){
    		sCalendar = new Time();
    	}
		sCalendar.setToNow();
    	if (sRemoteViews == null){
    		sRemoteViews = newRemoteViews(context);    		
    	}
    	if (sThisWidget == null){
            sThisWidget = new ComponentName(context, DateWidgetSmallProvider.class);
    	}
		// Cancelling the old Timer drops any unfinished flip left from the previous tick.
		if (sAnimTimer != null){
			sAnimTimer.cancel();
		}
		sAnimTimer = new Timer();
		
		// sHour starts at -1, so the first tick before any init always animates the hour.
		// Afterwards only a changed hour flips; else the hour is set again, since sRemoteViews may
		// be fresh views rebuilt after a finished flip.
		if (sHour != sCalendar.hour ){
			// Steps the hour image through seven frames, from the previous hour's image to the new
			// one.
			sHourTask = new TimerTask(){
				int i = 0;
				public void run(){
					int hour = sCalendar.hour;
	 				if (s24Hours) {
						// The previous hour's frames run forward into the current hour's image: at
						// hour 15 the index goes 84..90, and at hour 0 it goes 138..143 and then
						// wraps to 0 (flip_00), the static image for hour 0.
						int index = ((hour + 23) % 24 * 6 + i) % 144;
	 	    			sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flip_00 + index );
	 				}
	 				else{
						// In 12-hour mode frame 0 is the previous hour's image and frame 6 the new
						// hour's. Frames 1 to 5 come from named runs for hours 1, 13 and 0, and
						// from the offset formula for every other hour.
						if (i == 0){
			    			sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable((hour + 23) % 24));
						}else{ 
							if (i == 6){
				    			sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(hour));
							} else{
								if (hour == 1){
									sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_am_12 + i);
								} else{
									if (hour == 13){
										sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_pm_12 + i);
									} else{
										if (hour == 0){
											sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_pm_11 + i);
										}else{
											// E.g. hour 5: the previous hour 4 sits at flop_am_01
											// + 18, so frames 1 to 5 are flop_am_01 + 19..23.
											sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flop_am_01 + ((hour - 2) * 6) + i);
										}
									}
								}
							}
						}			    				
					}
	 			    sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
	 			    i++;
	 			    // Seven runs at 100 ms (i = 0..6), about 600 ms per flip. Unless the minute flip
	 			    // still draws into it, the view is then rebuilt so the next change starts from
	 			    // a fresh RemoteViews.
	 			    if (i > 6){
	 			    	// Rebuilds only if the minute flip has cleared sMinuteTask; otherwise the
	 			    	// minute task rebuilds when it finishes, finding sHourTask already null.
	 			    	if (sMinuteTask == null){
	 			    		sRemoteViews = DateWidgetSmallProvider.newRemoteViews(sContext); 
	 			    	}
		 			    cancel();
		 			    sHourTask = null;
		 				System.gc();	 			    	
	 			    }
				}
			};
			// Runs at once and then every 100 ms on the Timer's single thread, interleaved with
			// the minute task.
			sAnimTimer.scheduleAtFixedRate(sHourTask, 0, 100);
			// Recorded now so a tick arriving mid-flip does not restart it; the task reads
			// sCalendar.hour on each run.
			sHour = sCalendar.hour;
		} else if (s24Hours) {
			sRemoteViews.setImageViewResource(R.id.hour_view, R.drawable.flip_00 + (sHour * 6) % 144 );
		} else {
			sRemoteViews.setImageViewResource(R.id.hour_view, get12HourDrawable(sHour));
		}
	    
		if (sMinute != sCalendar.minute){
			sMinuteTask = new TimerTask(){
				int i = 0;
				public void run(){
					// At minute 0 the index runs 354..359 and then wraps to 0, the static image
					// for 00; at minute 07 it runs 36..42.
					int index = ((sCalendar.minute + 59) % 60 * 6 + i) % 360;
					sRemoteViews.setImageViewResource(R.id.minute_view, R.drawable.flip_00 + index );
	 			    sAppWidgetManager.updateAppWidget(sThisWidget, sRemoteViews);
	 			    i++;
	 			    if (i > 6){
	 			    	// Rebuilds only once the hour flip has cleared sHourTask.
	 			    	if (sHourTask == null){
	 			    		sRemoteViews = DateWidgetSmallProvider.newRemoteViews(sContext); 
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

}
