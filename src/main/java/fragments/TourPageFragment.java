/*
 * Lets any layout back a tour page: newInstance stores the layout id in the arguments bundle, and
 * onCreateView inflates it.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * One tour page, showing the layout it was made with.
 */
public class TourPageFragment extends Fragment {

    private static final String ARG_LAYOUT_ID = "layout_id";

    public static TourPageFragment newInstance(int layoutId) {
        TourPageFragment fragment = new TourPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_LAYOUT_ID, layoutId);
        // Kept in the arguments, not a field, because the framework restores arguments when it
        // recreates the fragment.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException if the fragment was made without
        // arguments.
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT_ID), container, false);
    }
}
