/*
 * A text field that acts on release of the back key while the soft keyboard is up: it drops its
 * own focus, hides the keyboard and consumes the event.
 */
package edu.nornedor.birds.android.commons.widget;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import edu.nornedor.birds.android.commons.util.Utilities;

public class ClearFocusOnBackEditText extends AppCompatEditText {


    /**
     * Kept from construction for the Activity cast in onKeyPreIme, so the view must be created
     * with an Activity context.
     */
    private Context context;


    public ClearFocusOnBackEditText(Context context) {
        super(context);
        this.context = context;
    }


    public ClearFocusOnBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    public ClearFocusOnBackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {

        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            clearFocus();
            Utilities.hideKeyboard((Activity) context);

            // Returning true consumes the release; the key press and all other keys return false
            // and go on to normal handling.
            handled = true;
        }

        return handled;
    }

}
