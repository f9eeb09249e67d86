/*
 * The breeding code spinner of the observation details: each row shows a breeding code name such
 * as "FY Feeding young", with the code itself in bold.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class BreedingCodeSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * The list is shared, not copied: the caller maps the selected position back into it.
     */
    public BreedingCodeSpinnerAdapter(Context context, List<String> breedingCodeNames) {
        super(context, android.R.layout.simple_spinner_item, breedingCodeNames);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return emphasiseCode(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return emphasiseCode(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The code is the first word of the name; a name of one word stays plain.
     */
    private View emphasiseCode(View row, int position) {
        String name = getItem(position);
        if (row instanceof TextView && name != null) {
            int space = name.indexOf(' ');
            SpannableString text = new SpannableString(name);
            if (space > 0) {
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, space, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) row).setText(text);
        }
        return row;
    }
}
