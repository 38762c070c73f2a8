/*
 * Shows a settings screen whose preferences are inflated from the clock_prefs XML resource when
 * the activity is created.
 */
package mobi.zalrefen.android.free.flipclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ClockSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.clock_prefs);
	}

}
