package mobi.zalrefen.android.free.flipclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the widget is placed. Done returns the id with RESULT_OK; Cancel or back leaves
 * RESULT_CANCELED.
 */
public class WidgetSettings extends Activity implements View.OnClickListener {
	int mAppWidgetId;
	View mDoneButton;
	View mCancelButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        // Builds the UI
        setContentView(R.layout.widget_config);
        mDoneButton = findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(this);
        mCancelButton = findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(this);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras mAppWidgetId stays 0.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        AppWidgetProviderInfo awi = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
        // Writes only to the returned info object: 1 cell high, 4 cells wide. An id that is not
        // bound has no info.
        if (awi != null) {
            awi.minHeight = cellsSize(1);
            awi.minWidth = cellsSize(4);
        }
    }
    
    static int cellsSize(int num) {
    	// 74 per cell minus 2: 1 cell gives 72, 4 cells give 294.
    	return num * 74 - 2;
    }

	@Override
	public void onClick(View v) {
		if (v == mDoneButton) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else if (v == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        }		
	}
    
}
