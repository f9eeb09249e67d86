/*
 * The horizontal row of sort choices in the My Checklists filter (date, location, county, state,
 * region); the chosen one is highlighted, and choosing one updates the filter's sort order labels.
 */
package edu.nornedor.birds.ebird.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.MyChecklistsFilterDialogFragment;

import java.util.List;

public class MyChecklistsHorizontalButtonAdapter extends RecyclerView.Adapter<MyChecklistsHorizontalButtonAdapter.MyViewHolder> {

    private final MyChecklistsFilterDialogFragment filterFragment;
    private final List<String> labels;
    private int selectedPosition = 0;

    /**
     * @param labels in the order of MyChecklistUtils.getSortListParams, so a position is a sort
     *               choice
     */
    public MyChecklistsHorizontalButtonAdapter(MyChecklistsFilterDialogFragment filterFragment, List<String> labels) {
        this.filterFragment = filterFragment;
        this.labels = labels;
    }

    public void setSelectedPosition(int selectedPosition) {
        int previous = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(previous);
        notifyItemChanged(selectedPosition);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView label;

        private MyViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.stringItem);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_string_item, parent, false);
        // Each choice is only as wide as its label, side by side in the horizontal list.
        itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        boolean selected = position == selectedPosition;
        holder.label.setText(labels.get(position));
        holder.label.setSelected(selected);
        holder.label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.label.setTextColor(ContextCompat.getColor(holder.label.getContext(),
                selected ? R.color.base_color_primary_default : R.color.base_color_text_weak));
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int chosen = holder.getAdapterPosition();
                if (chosen == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelectedPosition(chosen);
                filterFragment.updateFragFromAdapter(chosen);
            }
        });
    }

    @Override
    public int getItemCount() {
        return labels == null ? 0 : labels.size();
    }
}
