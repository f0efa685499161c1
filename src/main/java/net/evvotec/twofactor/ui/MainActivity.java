/*
 * Main screen after registration: a two-tab pager for push notifications and codes, kept in step
 * with action bar tabs. It returns to the splash screen when countries are missing or the app is
 * unregistered, blocks screenshots, and asks for notification permission on Android 13 and later.
 * OtpFragment reports the current code through setOtp so it can be copied. A connectivity receiver
 * built in setupInitialState is registered only between onResume and onPause and switches the
 * first tab into offline mode when there is no active network. Request results update token state
 * or lead to error dialogs and the another-device screen.
 */
package net.evvotec.twofactor.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.requests.Response;
import app.text.TypefaceSpan;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;

import adapters.MainPagerAdapter;

import base.BaseActivity;

import fragments.CodeTabFragment;
import fragments.OtpFragment;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

import analytics.Analytics;

public class MainActivity extends BaseActivity implements OtpFragment.OtpListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    // view layouts
    private ViewPager tabsPager;
    // state
    private MainPagerAdapter pagerAdapter;
    /**
     * Latest code from OtpFragment; while it is null, copying does nothing.
     */
    private Integer otp;
    // system services
    private BroadcastReceiver connectivityReceiver;

    /**
     * tokenConfigured travels as the "token_configured" extra read in setupInitialState; when
     * tokenChanged is true, the flags clear the existing task and start a new one, so the old back
     * stack is dropped.
     */
    public static Intent createIntent(Context context, boolean tokenConfigured, boolean tokenChanged) {

        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra("token_configured", tokenConfigured);

        if (tokenChanged) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        return intent;

    }

    @Override
    protected String getLogTag() {

        return TAG;

    }


    // request handlers

    public void doCopyOtp(View view) {

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (otp != null) {
            // Zero-padded to six digits, e.g. 4821 becomes "004821"; Locale.US keeps the digits
            // ASCII, and the clip label is empty.
            ClipData clipData = ClipData.newPlainText("", String.format(Locale.US, "%06d", otp));
            clipboardManager.setPrimaryClip(clipData);

            // display notification to user
            Toast.makeText(this, R.string.otp_copied_message, Toast.LENGTH_SHORT).show();
        }

    }


    public void doEnableCode(View view) {

    }

    // callbacks


    @Override
    public void setOtp(Integer otp) {

        this.otp = otp;

    }

    /**
     * Only dialog 6, the one requestNotificationPermission shows as a rationale, asks for
     * POST_NOTIFICATIONS again, with the same request code 1023 used there.
     */
    @Override
    public void requestPermissionAgain(int dialogId) {

        switch (dialogId) {

            case 6:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1023);
                break;

            default:
                break;

        }

    }


    @Override
    public void onRequestFinished(int requestType, Response response) {


        Diagnostics.traceWith(TAG, "onRequestFinished()");

        switch (response.getCode()) {

            // On success the token is marked configured in both the adapter and preferences and
            // the tabs refresh, but only the first time; later successes change nothing.
            case 0:
                if (!pagerAdapter.isTokenConfigured()) {
                    pagerAdapter.setTokenConfigured(true);
                    AppPreferences.setSoftTokenConfigured(true);
                    pagerAdapter.refreshTabs();
                }
                break;


            case 1:
                showErrorDialog(1);
                break;


            case 2:
                // token setup failed
                Toast.makeText(this, R.string.token_setup_error_message, Toast.LENGTH_SHORT).show();
                break;

            // Opens the another-device screen and finishes this one, so Back does not return here.
            case 4:
                // another device registered
                Analytics.logEvent("Another device registered");
                startActivity(AnotherDeviceRegisteredActivity.createIntent(this));
                finish();

                break;

            case 7:
                showErrorDialog(5);
                break;

            // Codes 3, 5, 6 and any other value are ignored.
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // PhoneRegistrationActivity checks this flag in onResume, clears it and finishes itself,
        // so leaving this screen with Back also closes that screen if it lies underneath.
        AppManager.setTestMode(true);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // restart from the splash screen if the countries are not loaded
        if (AppManager.getCountries() == null) {
            startActivity(SplashScreenActivity.createIntent(this));
            finish();
        }

        // prevent from creating screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        // setup action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background_gray)));

        // restart from the splash screen if the application is not registered
        if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED) {

            startActivity(SplashScreenActivity.createIntent(this));
            finish();

        }

        // The steps after this must keep their order: setupTabs creates pagerAdapter, which
        // setupInitialState uses at once. Test mode is reset here and set again only in
        // onBackPressed.
        setupBaseActivity();

        // setup test mode state
        AppManager.setTestMode(false);

        // setup tabs
        setupTabs();

        // setup initial state
        setupInitialState();

        // On Android 13 and later, either requests notification permission or shows the rationale
        // dialog.
        requestNotificationPermission();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item opens SettingsActivity; any other item goes to the default handling.
        if (id == R.id.action_settings) {

            startActivity(SettingsActivity.createIntent(this));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pairs with the registration in onResume, so the receiver listens only while the activity
        // is resumed.
        unregisterReceiver(connectivityReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a register-again handler set the app unregistered, this screen closes; the receiver
        // is still registered below, so the onPause that follows can unregister it.
        if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED) {
            finish();
        }

        // The receiver was built in setupInitialState during onCreate, so it exists by now.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }


    // helpers

    private void setupInitialState() {

        // Defaults to false when the extra is missing.
        boolean tokenConfigured = getIntent().getBooleanExtra("token_configured", false);

        pagerAdapter.setTokenConfigured(tokenConfigured);
        // Adapter and preferences start from the same value; onRequestFinished later updates both
        // together.
        AppPreferences.setSoftTokenConfigured(tokenConfigured);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // A null active network means offline; any non-null result, connected or not,
                // turns offline mode off.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // Item 0 is cast to CodeTabFragment, so the adapter's first item must be of that
                // type or this throws ClassCastException.
                if (info == null) {
                    ((CodeTabFragment) pagerAdapter.getItem(0)).setOfflineMode(true);
                }
                else {
                    ((CodeTabFragment) pagerAdapter.getItem(0)).setOfflineMode(false);
                }

            }
        };

    }


    private void setupTabs() {

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        tabsPager = (ViewPager) findViewById(R.id.main_tabs_pager);

        // Swiping the pager selects the matching action bar tab, and onTabSelected below moves the
        // pager, so the two stay in step.
        tabsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                getSupportActionBar().setSelectedNavigationItem(position);

            }
        });

        tabsPager.setAdapter(pagerAdapter);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                tabsPager.setCurrentItem(tab.getPosition());

                // Position 0 is logged as the push tab and any other position as the code tab,
                // matching the order the tabs are added below.
                Analytics.logEvent(tab.getPosition() == 0 ? "Push tab opened" : "Code tab opened");

            }

        };

        SpannableString pushNotificationsTabTitle = new SpannableString(getString(R.string.push_notifications_tab_caption));

        // One span instance styles both tab titles.
        TypefaceSpan typefaceSpan = new TypefaceSpan(this, "DINOT-Medium.otf");
        // The span covers the whole title, from 0 to its length, and does not extend over text
        // inserted at either end.
        pushNotificationsTabTitle.setSpan(typefaceSpan, 0, pushNotificationsTabTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString codeTabTitle = new SpannableString(getString(R.string.code_tab_caption));
        codeTabTitle.setSpan(typefaceSpan, 0, codeTabTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // add action tabs
        getSupportActionBar().addTab(getSupportActionBar().newTab()
                                              .setText(pushNotificationsTabTitle)
                                              .setTabListener(tabListener));

        // Added second, so it sits at position 1, the code tab that onTabSelected logs for
        // non-zero positions.
        getSupportActionBar().addTab(getSupportActionBar().newTab()
                                              .setText(codeTabTitle)
                                              .setTabListener(tabListener));


    }

    private void requestNotificationPermission() {
        // Checked on every version, but below Android 13 the condition below fails, so no request
        // is made there.
        boolean notificationsEnabled = (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

        // request permission to send notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsEnabled) {

            // When the system says a rationale is due, error dialog 6 is shown and its
            // requestPermissionAgain callback asks later; otherwise the system prompt opens
            // directly with request code 1023.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                showErrorDialog(6);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1023);
            }

        }

    }

}
