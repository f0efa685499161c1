/*
 * Shows the current TOTP code and its countdown while the fragment is resumed. onResume starts a
 * main-thread loop that redraws once a second, and onPause stops it. The views come from
 * onCreateView and the listener from onAttach, and the loop uses both, so it relies on them being
 * set before onResume.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import app.keyexchange.TwoFactorClient;

import net.evvotec.twofactor.ui.widgets.RoundTimerIndicator;
import net.intermedia.verikey.R;

/**
 * The code tab: the current time-based code, refreshed every second, with the timer counting down
 * the rest of its 30-second window. Each code is handed to the host, the OtpListener, for copying.
 */
public class OtpFragment extends Fragment {

    public interface OtpListener {
        void setOtp(Integer otp);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showCurrentCode();
            // Reposts itself, so the loop runs until removeCallbacks in onPause.
            handler.postDelayed(this, 1000);
        }
    };

    private OtpListener listener;
    private RoundTimerIndicator timerIndicator;
    private TextView codeView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OtpListener.
        listener = (OtpListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        timerIndicator = (RoundTimerIndicator) view.findViewById(R.id.otp_timer);
        codeView = (TextView) view.findViewById(R.id.otp_code);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // post, not postDelayed, so a code shows at once rather than after a second.
        handler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    private void showCurrentCode() {
        Integer otp = TwoFactorClient.getInstance().getTotpCode();
        // Pads to six digits, so 4321 shows as "004321"; a null code clears the field.
        codeView.setText(otp == null ? "" : String.format(Locale.US, "%06d", otp));
        // Seconds left in the current 30-second window. At epoch second 65, 65 % 30 = 5, which
        // leaves 25. At a window's first second this shows 30, never 0.
        timerIndicator.setRemainingSeconds(30 - (int) (System.currentTimeMillis() / 1000 % 30));
        // The listener is called with null too when there is no code.
        listener.setOtp(otp);
    }
}
