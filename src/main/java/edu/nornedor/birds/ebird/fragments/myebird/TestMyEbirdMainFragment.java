/*
 * Minimal fragment that only inflates the myebird_main_activity layout, without attaching it to
 * the container, and returns it, with no listeners or state.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import edu.nornedor.birds.ebird.R;

public class TestMyEbirdMainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myebird_main_activity,
                container, false);
        return view;
    }

}
