/*
 * Shows a plain list of species name strings, one explore_string_item row each, with the row text
 * taken from the list entry at bind time. Tapping any row only shows a short "coming soon" toast.
 * The click listener is attached once in the holder constructor, so it does the same thing
 * whatever name the row shows.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;

import java.util.List;

public class ExploreNearbySpeciesAdapterRecycler extends RecyclerView.Adapter<ExploreNearbySpeciesAdapterRecycler.MyViewHolder> {
    /**
     * Species names to display. The adapter reads this list but never changes it.
     */
    private List<String> locList;
    private Context context;

    public ExploreNearbySpeciesAdapterRecycler(Context context, List<String> locList) {
        this.locList    = locList;
        this.context    = context;
    }

    @NonNull
    @Override
    public ExploreNearbySpeciesAdapterRecycler.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_string_item, parent, false);
        return new ExploreNearbySpeciesAdapterRecycler.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExploreNearbySpeciesAdapterRecycler.MyViewHolder holder, int position) {
        // The holder's current adapter position selects the entry, rather than the position
        // argument.
        int pos = holder.getAdapterPosition();
        String speciesName = this.locList.get(pos);

        holder.speciesName.setText(speciesName);
    }

    @Override
    public int getItemCount() {
        return this.locList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView speciesName;

        public MyViewHolder(View view) {
            super(view);
            speciesName = view.findViewById(R.id.stringItem);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, context.getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
