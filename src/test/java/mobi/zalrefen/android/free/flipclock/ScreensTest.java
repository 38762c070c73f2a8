/*
 * Checks the two activities. In ClockSettings, clicking the first list row must store the 24-hour
 * preference, and a placed widget's next time-changed redraw must use it. WidgetSettings must
 * answer Done with RESULT_OK and the widget id, and Cancel or Back with RESULT_CANCELED. setUp and
 * tearDown use HomeScreen.forget and settle so tests share no static state.
 */
package mobi.zalrefen.android.free.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen and the configure screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetHost.class)
public class ScreensTest {

  @Before
  public void setUp() throws Exception {
    HomeScreen.forget();
    // UTC makes at(13, 45) draw as 13:45.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  @After
  public void tearDown() throws Exception {
    HomeScreen.settle();
    HomeScreen.forget();
  }

  @Test
  public void switchIsStoredAndNextRedrawUses24Hours() throws Exception {
    ClockWidgetsTest.at(13, 45);
    int id = HomeScreen.place(FlipWidgetProvider.class);
    HomeScreen.startServices();
    HomeScreen.settle();
    assertEquals("flop_pm_01 flip_45", HomeScreen.shows(id));

    PreferenceActivity settings = Robolectric.setupActivity(ClockSettings.class);
    ListView list = settings.getListView();
    // Clicks the first preference row, which the assertion below expects to be the 24-hour switch.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
        .getBoolean(settings.getString(R.string.key_24hours), false));

    // Only this broadcast makes the widget redraw, now with the stored setting: 13 instead of pm
    // 01.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    HomeScreen.settle();
    assertEquals("flip_13 flip_45", HomeScreen.shows(id));
  }

  @Test
  public void configureAnswersDoneCancelAndBack() throws Exception {
    int id = HomeScreen.place(FlipWidgetProvider.class);
    Activity done = HomeScreen.configure(id);
    AppWidgetProviderInfo info = AppWidgetManager.getInstance(done).getAppWidgetInfo(id);
    // 294 by 72 are the same sizes HomeScreen.start uses for the large widget's picture.
    assertEquals(294, info.minWidth);
    assertEquals(72, info.minHeight);
    done.findViewById(R.id.btn_done).performClick();
    ShadowActivity answer = shadowOf(done);
    assertTrue(done.isFinishing());
    assertEquals(Activity.RESULT_OK, answer.getResultCode());
    // getIntExtra returns -1 when the id extra is absent, which would fail this check.
    assertEquals(id, answer.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

    Activity cancel = HomeScreen.configure(id);
    cancel.findViewById(R.id.btn_cancel).performClick();
    assertTrue(cancel.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

    // Back without Done must also leave RESULT_CANCELED.
    Activity back = HomeScreen.configure(id);
    back.onBackPressed();
    assertTrue(back.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
  }
}
