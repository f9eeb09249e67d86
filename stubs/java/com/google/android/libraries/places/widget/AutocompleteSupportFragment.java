/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteSupportFragment, written for
 * this project (the Places library needs Google's servers and the Play services app): a fragment
 * whose view is a search row (SearchRow: search button, text field with the ids of the library's
 * R, clear button). Searching looks the text up on the device (PlaceLookup) and tells the listener.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private final List<Place.Field> fields = new ArrayList<>();
    private CharSequence hint;
    private PlaceSelectionListener listener;
    private SearchRow row;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        row = new SearchRow(inflater.getContext(), this::search);
        row.input.setHint(hint);
        return row.view;
    }

    @Override
    public void onDestroyView() {
        row = null;
        super.onDestroyView();
    }

    private void search() {
        if (row == null) return;
        PlaceLookup.find(requireContext(), row.input.getText().toString(), new ArrayList<>(fields), new PlaceLookup.Answer() {
            @Override
            public void found(Place place) {
                if (listener != null) listener.onPlaceSelected(place);
            }

            @Override
            public void failed(com.google.android.gms.common.api.Status status) {
                if (listener != null) listener.onError(status);
            }
        });
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        fields.clear();
        fields.addAll(placeFields);
        return this;
    }

    public AutocompleteSupportFragment setHint(CharSequence hint) {
        this.hint = hint;
        if (row != null) row.input.setHint(hint);
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
