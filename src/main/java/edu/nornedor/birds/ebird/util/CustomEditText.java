/*
 * An EditText that lets its screen see key events before the soft keyboard consumes them, so that
 * the back key can close a search field (and its list) instead of only hiding the keyboard.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    public interface OnKeyPreImeListener {
        /**
         * @return true when the event was handled and must not reach the keyboard
         */
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private OnKeyPreImeListener onKeyPreImeListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
