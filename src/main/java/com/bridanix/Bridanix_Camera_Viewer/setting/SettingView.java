/*
 * Settings screen with a spinner of refresh-interval choices. The saved spinner position and the
 * interval in milliseconds are kept in the "SETTING" preferences file. onCreate restores them, and
 * every selection parses the chosen label, updates the public static duration and writes both
 * values back.
 */
package com.bridanix.Bridanix_Camera_Viewer.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.R;

public class SettingView extends SherlockFragmentActivity
{

    /**
     * The listener is created in the constructor but only reads resources and preferences when a
     * selection happens, which is after onCreate.
     */
    public SettingView()
    {
        onItemSelected = new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id)
            {
                String mSpinnerList[] = getResources().getStringArray(R.array.interval);
                String msg = mSpinnerList[pos];
                // Each label must be a whole number followed by a space and a unit: for a label
                // such as "30 s", the text before the last space is "30", giving 30000 ms. A label
                // with no space, or with a non-numeric prefix, throws.
                duration = Long.parseLong(msg.substring(0, msg.lastIndexOf(' '))) * 1000L;
                settings = getSharedPreferences("SETTING", MODE_PRIVATE);
                settings.edit().putInt("SELECT_POS", pos).putLong("INTERVAL", duration).commit();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("SETTING", MODE_PRIVATE);
        // The current static value, 10000 ms unless changed earlier in the process, is the default
        // when nothing has been saved.
        duration = settings.getLong("INTERVAL", duration);
        setContentView(R.layout.setting);
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#252e40"));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        view.setLayoutParams(mParams);
        actionBar.setCustomView(view);
        mSpinner = (Spinner)findViewById(R.id.interval);
        mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.interval, R.layout.interval_spinner_item);
        mSpinner.setAdapter(mSpinnerAdapter);
        // Restores the saved position, the first entry by default, before the listener is
        // attached.
        mSpinner.setSelection(settings.getInt("SELECT_POS", 0));
        mSpinner.setOnItemSelectedListener(onItemSelected);
    }

    /**
     * Home ends the screen with RESULT_CANCELED; every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
        default:
            break;

        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private SharedPreferences settings;
    /**
     * Names for the interval key, the preferences file and the position key, which the methods
     * spell out as literals.
     */
    public static final String interval = "INTERVAL";
    public static final String setting = "SETTING";
    public static final String position = "SELECT_POS";
    /**
     * Interval in milliseconds. It is public and static, so its value is shared across the process
     * and updated on each selection.
     */
    public static long duration = 10000L;
    private static final int DIALOG_SET_SNAPSHOT_PATH = 1;
    private android.widget.AdapterView.OnItemSelectedListener onItemSelected;
    private Spinner mSpinner;
    private ArrayAdapter mSpinnerAdapter;
    private static final String TAG = "SettingView";


}
