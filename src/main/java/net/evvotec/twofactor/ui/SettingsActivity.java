/*
 * Hosts SettingsFragment as the whole content of a screen with a custom-typeface title and an up
 * arrow. The fragment replaces android.R.id.content, so no layout file is set. Each time the
 * screen returns to the foreground, onResume checks the stored launch mode and closes the screen
 * if the device is no longer registered.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import base.BaseActivity;

import fragments.SettingsFragment;

import app.text.TypefaceSpan;

import net.intermedia.verikey.R;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /* ---------------------------------------------------------------------------------------------
        Factory Methods
     ---------------------------------------------------------------------------------------------*/

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /* ---------------------------------------------------------------------------------------------
        Activity Lifecycle Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform fragment manager fills the activity's content view; replace rather than add
        // avoids stacking a second fragment over an existing one.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SpannableString caption = new SpannableString(getString(R.string.settings_activity_caption));
        // The span runs over the full caption length so every character uses the custom font.
        caption.setSpan(new TypefaceSpan(this, "DINOT-Medium.otf"), 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(caption); getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just finishes, returning to whatever screen opened settings.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a launch mode changed while another screen was on top takes
        // effect as soon as this screen comes back.
        if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED) {
            finish();
        }
    }
}
