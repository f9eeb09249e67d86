/*
 * A search box over a ListView. While its text field has focus, the list shows the filter-results
 * adapter, and every text change goes to ListFilterListener.filter. Losing focus, unless
 * suppressNextKeyboardDismiss was called first, calls dismiss. So does back, when
 * finishesActivityOnBackPress is off. Dismiss empties the text, hides the keyboard and clear
 * button, restores the full-results adapter and reports onLostFocus. The list view, both adapters
 * and the listener are set after construction; any of them may stay null, and then the step that
 * needs it is skipped. With finishesActivityOnBackPress on, back closes the activity and dismiss
 * does nothing.
 */
package edu.nornedor.birds.android.commons.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import edu.nornedor.birds.android.commons.R;
import edu.nornedor.birds.android.commons.util.Utilities;

public class ListFilterLayout extends FrameLayout {

    private ListFilterEditText editText;
    private ImageButton clearButton;
    private BaseAdapter filterResultsAdapter;
    private BaseAdapter fullResultsAdapter;
    private ListView listView;
    private ListFilterListener listener;
    private boolean finishesActivityOnBackPress;

    private Context context;


    public ListFilterLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }


    public ListFilterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    public ListFilterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    public void setListView(ListView listView) {
        this.listView = listView;
    }


    public void setFullResultsAdapter(BaseAdapter fullResultsAdapter) {
        this.fullResultsAdapter = fullResultsAdapter;
    }


    public void setFilterResultsAdapter(BaseAdapter filterResultsAdapter) {
        this.filterResultsAdapter = filterResultsAdapter;
    }


    public ListFilterEditText getEditText() {
        return editText;
    }


    public ListFilterListener getListener() {
        return listener;
    }


    public void setListener(ListFilterListener listener) {
        this.listener = listener;
    }


    public boolean isFinishesActivityOnBackPress() {
        return finishesActivityOnBackPress;
    }


    public void setFinishesActivityOnBackPress(boolean finishesActivityOnBackPress) {
        this.finishesActivityOnBackPress = finishesActivityOnBackPress;
    }


    private void init() {
        inflate(getContext(), R.layout.view_list_filter, this);

        // The inflated layout must supply a ListFilterEditText with this id, or the cast fails.
        editText = (ListFilterEditText) findViewById(R.id.edittext_filter);
        clearButton = (ImageButton) findViewById(R.id.button_clear);

        // Gives the field its back-key target; without it the field's onKeyPreIme would fail on
        // the first back release.
        editText.setListFilterLayout(this);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    if (listView != null && filterResultsAdapter != null)
                        listView.setAdapter(filterResultsAdapter);
                    if (listener != null)
                        listener.onHasFocus();
                }
                else if (suppressNextDismiss)
                    suppressNextDismiss = false;
                else
                    dismiss();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override public void afterTextChanged(Editable e) {
                String string = e.toString();
                if (listener != null)
                    listener.filter(string);

                // This runs after every edit, including setText("") from the clear button or from
                // dismiss, so the listener also hears filter("") then and the clear button hides.
                if (string.isEmpty())
                    clearButton.setVisibility(GONE);
                else
                    clearButton.setVisibility(VISIBLE);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Only the text is cleared; focus and the adapter stay, and the text watcher
                // handles the rest.
                editText.setText("");
            }
        });
    }


    /** The next loss of focus keeps the filter text and the keyboard (the caller moves focus on purpose). */
    public void suppressNextKeyboardDismiss() {
        suppressNextDismiss = true;
    }

    /**
     * Set by suppressNextKeyboardDismiss and reset by the very next focus loss, so exactly one
     * dismiss is skipped.
     */
    private boolean suppressNextDismiss;

    public interface ListFilterListener {
        void onHasFocus();

        void onLostFocus();

        void filter(String text);
    }


    public void dismiss() {
        // With finishesActivityOnBackPress set, nothing here runs, and the text, adapter and
        // keyboard stay as they are.
        if (!finishesActivityOnBackPress)
        {
            // Emptying the text triggers afterTextChanged, so the listener gets filter("") before
            // onLostFocus.
            editText.setText("");
            clearFocus();
            if (context instanceof Activity)
                Utilities.hideKeyboard((Activity) context);
            clearButton.setVisibility(GONE);

            if (listView != null && fullResultsAdapter != null)
                listView.setAdapter(fullResultsAdapter);
            if (listener != null)
                listener.onLostFocus();
        }
    }
}
