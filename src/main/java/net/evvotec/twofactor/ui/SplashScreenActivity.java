/*
 * Loads app data on a background task, then after a one-second pause routes to the tour, phone
 * registration or main screen according to the stored launch mode. Each onResume starts a new
 * LoadDataTask and a push token sync. onPause cancels the task and removes any pending launch, so
 * navigation happens only if the screen stays in front through loading and the delay. LoadDataTask
 * stores the country list, the resolved country and, for registered devices, the local phone
 * number in AppManager. Its onPostExecute posts launchRunnable on the handler that onCreate
 * creates.
 */
package net.evvotec.twofactor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import analytics.Analytics;

import model.Country;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.utils.json.Countries;
import net.evvotec.twofactor.utils.json.JsonUtils;

import app.requests.PushTokenSyncTask;
import app.requests.RequestDispatcher;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;

public class SplashScreenActivity extends Activity {

    /* ---------------------------------------------------------------------------------------------
		Constants & Static Fields
	 ---------------------------------------------------------------------------------------------*/

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

	/* ---------------------------------------------------------------------------------------------
		Fields
	 ---------------------------------------------------------------------------------------------*/

    private LoadDataTask loadTask;

	/**
	 * Created in onCreate on the main thread; it carries the delayed launch that onPause removes.
	 */
	private Handler handler;
	/**
	 * Calls navigateToNextScreen; the same instance is posted and removed, so removeCallbacks can
	 * find it.
	 */
	private Runnable launchRunnable;

    /* ---------------------------------------------------------------------------------------------
		Factory Methods
	 ---------------------------------------------------------------------------------------------*/

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

	/* ---------------------------------------------------------------------------------------------
		Navigation Methods
	 ---------------------------------------------------------------------------------------------*/

	private void navigateToNextScreen() {
		// First launch opens the tour with afterSplash true, unregistered opens phone
		// registration, and registered opens the main screen with the soft-token flag; any other
		// mode starts nothing.
		switch (AppPreferences.getLaunchMode()) {
			case APPLICATION_LAUNCH_MODE_FIRST_LAUNCH:
				startActivity(TourActivity.createIntent(SplashScreenActivity.this, true)); break;
			case APPLICATION_LAUNCH_MODE_UNREGISTERED:
				startActivity(PhoneRegistrationActivity.createIntent(SplashScreenActivity.this, true, false)); break;
            case APPLICATION_LAUNCH_MODE_REGISTERED:
				startActivity(MainActivity.createIntent(SplashScreenActivity.this, AppPreferences.isSoftTokenConfigured(), false)); break;
			default:
				break;
		}
		// Runs in every branch, so the splash closes even when no next screen was started.
		finish();
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The country list is stored first because resolveCountry below looks up the ISO code
			// in this same list.
			Countries countries = JsonUtils.getCountriesData(SplashScreenActivity.this); AppManager.setCountries(countries, getResources(), getPackageName(), SplashScreenActivity.this);
            // A null result from resolveCountry leaves AppManager without a country, which also
            // skips the phone number step below.
            AppManager.setCountry(resolveCountry(countries, AppPreferences.getCountryIsoCode()));
            if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
                String phoneNumber = AppPreferences.getPhoneNumber();
                // Example: stored "+1 555-0100" with dial code "1" becomes "+15550100", and
                // substring(2) gives "5550100". A number shorter than the prefix throws, the
                // exception is caught, and the local number is left unset, as it is when no
                // country was resolved.
                try {
                    if (!TextUtils.isEmpty(phoneNumber) && AppManager.getCountry() != null) {
                        // strip separators and the "+<dial code>" prefix
                        AppManager.setLocalPhoneNumber(phoneNumber.replaceAll(" ", "").replaceAll("-", "").substring(AppManager.getCountry().getPhoneCode().length() + 1));
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the main thread; the 1000 ms delay keeps the splash visible. A task
			// cancelled in onPause gets onCancelled instead, so nothing is posted.
			handler.postDelayed(launchRunnable, 1000);
		}
	}

	/* ---------------------------------------------------------------------------------------------
		Activity Lifecycle Methods
	 ---------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

		// A Handler built without a looper uses the calling thread's looper, here the main thread.
		handler = new Handler();
		launchRunnable = new Runnable() {

			@Override
			public void run() {
				SplashScreenActivity.this.navigateToNextScreen();
			}

		};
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
		// Stopping both the load and a queued launch means a paused splash never navigates;
		// onResume starts everything again.
		loadTask.cancel(true);
		handler.removeCallbacks(launchRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		(loadTask = new LoadDataTask()).execute();
		// The push token sync is sent with a fresh request id on every resume, separate from the
		// data load.
		RequestDispatcher.sendExecuteRequest(this, RequestDispatcher.nextRequestId(), new PushTokenSyncTask(), null);
	}

    // Falls back to the SIM country when no ISO code is stored.
    private Country resolveCountry(Countries countries, String isoCode) {
        // The stored ISO code takes priority; only a null or empty one falls back to the SIM. For
        // example, stored "" and SIM "de" looks up "de".
        if (isoCode == null || isoCode.isEmpty()) {
            isoCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        }
        Diagnostics.traceWith(TAG, "Sim country ISO code: " + isoCode);
        // An empty SIM code or a missing country list returns null instead of calling
        // getCountryByIso.
        if (isoCode != null && !"".equalsIgnoreCase(isoCode) && countries != null) {
            return countries.getCountryByIso(isoCode);
        }
        return null;
    }
}
