/*
 * Styling helpers for views whose look follows their state.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import edu.nornedor.birds.ebird.R;

public class DesignUtils {

    /**
     * Styles one button of a segmented (toggle group) choice: the selected button is filled with
     * the primary colour and shows bold text on it; an unselected one is transparent with primary
     * text and an outline. The same button is returned, so callers can reassign their field.
     */
    public static MaterialButton returnStyledButton(Context context, MaterialButton button, boolean selected) {
        if (context == null || button == null) {
            return button;
        }
        int primary = ContextCompat.getColor(context, R.color.base_color_primary_default);
        int onPrimary = ContextCompat.getColor(context, R.color.base_color_on_primary_default);
        int outline = ContextCompat.getColor(context, R.color.base_color_outline_default);
        int transparent = ContextCompat.getColor(context, R.color.transparent);

        button.setBackgroundTintList(ColorStateList.valueOf(selected ? primary : transparent));
        button.setTextColor(selected ? onPrimary : primary);
        button.setIconTint(ColorStateList.valueOf(selected ? onPrimary : primary));
        button.setStrokeColor(ColorStateList.valueOf(selected ? primary : outline));
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        return button;
    }
}
