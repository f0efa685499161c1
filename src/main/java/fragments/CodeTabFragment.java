package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.intermedia.verikey.R;

/**
 * The push tab: tells that login requests arrive as notifications, or, in offline mode, that
 * none can arrive until the device is connected.
 */
public class CodeTabFragment extends Fragment {

    private boolean offlineMode;
    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_tab, container, false);
        messageView = (TextView) view.findViewById(R.id.push_tab_message);
        showMode();
        return view;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
        showMode();
    }

    private void showMode() {
        if (messageView != null) {
            messageView.setText(offlineMode ? R.string.push_tab_offline_message : R.string.push_tab_message);
        }
    }
}
