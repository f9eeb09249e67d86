/*
 * A filter text field owned by a ListFilterLayout. On back key release it either finishes the host
 * activity or dismisses the filter, depending on the layout's finishesActivityOnBackPress flag,
 * and it consumes the event either way.
 */
package edu.nornedor.birds.android.commons.widget;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ListFilterEditText extends AppCompatEditText {

    /**
     * Set by ListFilterLayout.init. It must be non-null before any back release, since onKeyPreIme
     * reads it without a check.
     */
    private ListFilterLayout listFilterLayout;


    public ListFilterEditText(Context context) {
        super(context);
    }


    public ListFilterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ListFilterEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public ListFilterLayout getListFilterLayout() {
        return listFilterLayout;
    }


    public void setListFilterLayout(ListFilterLayout listFilterLayout) {
        this.listFilterLayout = listFilterLayout;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {

        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            if (listFilterLayout.isFinishesActivityOnBackPress())
            {
                Context context = getListFilterLayout().getContext();
                // The activity is finished only when the layout's context is an Activity;
                // otherwise the event is still consumed and nothing closes.
                if (context instanceof Activity)
                {
                    ((Activity) context).finish();
                }
            } else
            {
                getListFilterLayout().dismiss();
            }

            handled = true;
        }

        return handled;
    }

}
