/*
 * Binds each ObservationTaxon in a list to a row showing its count, formatted by
 * EBirdUtils.stringCount, and its species name, inflating a row only when no recycled view is
 * passed in.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.List;

public class AcceptedObservationTaxonArrayAdapter extends ArrayAdapter<ObservationTaxon> {
    /**
     * Same list that is handed to ArrayAdapter; getView reads it directly by position.
     */
    private List<ObservationTaxon> taxa;

    public AcceptedObservationTaxonArrayAdapter(Context context, int textViewResourceId, List<ObservationTaxon> taxa) {
        super(context, textViewResourceId, taxa);
        this.taxa = taxa;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_accepted_checklist_item, parent, false);
        }

        ObservationTaxon taxon = taxa.get(position);

        TextView textViewCount = (TextView) convertView.findViewById(R.id.textview_count);
        textViewCount.setText(EBirdUtils.stringCount(taxon.count));

        TextView textViewSpeciesName = (TextView) convertView.findViewById(R.id.textview_species_name);
        // Typeface, gravity and padding are set on every bind, so a recycled row and a newly
        // inflated one end up styled the same.
        textViewSpeciesName.setTypeface(null, Typeface.NORMAL);
        textViewSpeciesName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textViewSpeciesName.setPadding(0, 0, 0, 0);
        textViewSpeciesName.setText(taxon.speciesName);

        return convertView;
    }
}
