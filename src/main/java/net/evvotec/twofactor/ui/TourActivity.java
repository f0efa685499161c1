/*
 * Shows a three-page introductory pager that moves to the next page by itself every ten seconds,
 * with buttons for a support email and for proceeding. The "after_splash" extra, read once in
 * onCreate, picks the third page layout. It also decides whether proceeding starts phone
 * registration and stores the unregistered launch mode, or only closes the tour. Auto-scroll runs
 * on a main-looper handler: onResume posts the runnable, the runnable reposts itself, and onPause
 * removes it. initAutoScroll therefore has to run in onCreate, before the first onResume.
 */
package net.evvotec.twofactor.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import adapters.TourPagerAdapter;

import analytics.Analytics;

import fragments.TourPageFragment;

import net.intermedia.verikey.R;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;

public class TourActivity extends androidx.fragment.app.FragmentActivity {

    /* ---------------------------------------------------------------------------------------------
        Constants & Static Fields
     ---------------------------------------------------------------------------------------------*/

    private static final int AUTO_SCROLL_DELAY = 10 * 1000;

    private static final String TAG = TourActivity.class.getSimpleName();

    /* ---------------------------------------------------------------------------------------------
        Member Fields
     ---------------------------------------------------------------------------------------------*/

    private ViewPager pager;

    /**
     * True when started from the splash screen on first launch; it selects the third page and the
     * proceed behaviour.
     */
    private boolean afterSplash;

    private TourPagerAdapter pagerAdapter;
    private PageIndicator pagerIndicator;

    private Handler handler;
    private Runnable autoScrollRunnable;

    /* ---------------------------------------------------------------------------------------------
        Static Factory Methods
     ---------------------------------------------------------------------------------------------*/

    public static Intent createIntent(Context context, boolean afterSplash) {
        Intent intent = new Intent(context, TourActivity.class);
        intent.putExtra("after_splash", afterSplash);
        return intent;
    }

    /* ---------------------------------------------------------------------------------------------
        Init Methods
     ---------------------------------------------------------------------------------------------*/

    private void initAutoScroll() {
        autoScrollRunnable = new Runnable() {

            @Override
            public void run() {
                // Advances only while not on the last page; with three pages it goes 0 to 1 to 2,
                // then keeps rescheduling without moving until onPause.
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                // Reposts itself each run, so one post in onResume keeps scrolling going for the
                // whole visible period.
                handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
            }
        };
    }

    private void initViews() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(TourPageFragment.newInstance(R.layout.fragment_tour_page1));
        fragments.add(TourPageFragment.newInstance(R.layout.fragment_tour_page2));
        // The splash flow gets page 3, while any other caller gets the alternate third page.
        if (afterSplash) {
            fragments.add(TourPageFragment.newInstance(R.layout.fragment_tour_page3));
        } else {
            fragments.add(TourPageFragment.newInstance(R.layout.fragment_tour_page_alt3));
        }

        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pagerIndicator = (CirclePageIndicator)findViewById(R.id.pager_indicator);
        // The circle indicator is bound to the pager so its dots follow both swipes and
        // auto-scroll.
        pagerIndicator.setViewPager(pager);
    }

    /* ---------------------------------------------------------------------------------------------
        Action Methods
     ---------------------------------------------------------------------------------------------*/

    private void composeSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // ACTION_SEND with the message/rfc822 type targets email apps; the recipient comes from
        // the sales_email_label string.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.sales_email_label) });

        try {
            // A chooser is shown; if no app can handle the intent, a toast appears instead of a
            // crash.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_support_email_title)));        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(R.string.no_email_clients_installed_text), Toast.LENGTH_SHORT).show();
        }
    }

    /* ---------------------------------------------------------------------------------------------
        Click Listeners
     ---------------------------------------------------------------------------------------------*/

    public void doComposeSupportEmail(View view) {
        composeSupportEmail();
    }

    public void doProceed(View view) {
        Diagnostics.traceWith(TAG, "Proceed button clicked...");
        if (afterSplash) {
            // Storing the unregistered mode makes the next splash launch open phone registration
            // instead of this tour; without afterSplash, proceeding only closes the tour.
            startActivity(PhoneRegistrationActivity.createIntent(this, true, false));
            AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        }
        finish();
    }

    /* ---------------------------------------------------------------------------------------------
        Activity Lifecycle Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

        // A missing extra counts as true, so a plain intent behaves like the first-launch tour.
        afterSplash = getIntent().getBooleanExtra("after_splash", true);

        setContentView(R.layout.activity_tour);

        initViews();
        initAutoScroll();

        Analytics.logEvent("Tour viewed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the runnable stops the self-reposting loop while the screen is not in front.
        handler.removeCallbacks(autoScrollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first auto-scroll step comes ten seconds after each resume, not immediately.
        handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
    }
}
