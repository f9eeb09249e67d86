/*
 * Part of the stand-in for the Places autocomplete widgets, written for this project (the Places
 * library needs Google's servers and the Play services app): the row both widgets show, a search
 * button, the text field and a clear button. The search button or the keyboard's search action
 * looks the text up (PlaceLookup).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.libraries.places.R;

final class SearchRow {

    final LinearLayout view;
    final EditText input;

    SearchRow(Context context, Runnable search) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);

        ImageButton searchButton = new ImageButton(context);
        searchButton.setId(R.id.places_autocomplete_search_button);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackground(null);
        searchButton.setOnClickListener(v -> search.run());

        input = new EditText(context);
        input.setId(R.id.places_autocomplete_search_input);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && event == null) return false;
            search.run();
            return true;
        });

        ImageButton clearButton = new ImageButton(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setBackground(null);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(v -> input.setText(""));
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable s) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        view.addView(searchButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        view.addView(clearButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
