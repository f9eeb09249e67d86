/*
 * Shows each stored recent share as one row of its user text, and turns a tapped row into the
 * activity's chips. It reads the list passed in by reference, so rows follow that list's current
 * order. It expects the context to be a ShareChecklistActivity, since a tap casts the context to
 * that type.
 */
package edu.nornedor.birds.ebird.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.nornedor.birds.ebird.R;

import java.util.List;

public class SharingRecentUsersAdapterRecycler extends RecyclerView.Adapter<SharingRecentUsersAdapterRecycler.MyViewHolder> {
    private List<SharingReferencedUsers> usersList;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView recentUserName;

        private MyViewHolder(View view) {
            super(view);
            recentUserName = view.findViewById(R.id.recent_shared_users_names);

            // A tap replaces, rather than adds to, the current chips: everything is cleared, then
            // the row's text is split on commas into new chips.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ShareChecklistActivity) context).deleteEverything();
                    ((ShareChecklistActivity)context).addChips(recentUserName.getText().toString());
                }
            });
        }
    }


    public SharingRecentUsersAdapterRecycler(List<SharingReferencedUsers> usersList, Context context) {
        this.usersList = usersList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sharing_users_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SharingReferencedUsers status = usersList.get(position);
        holder.recentUserName.setText(status.users);
    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }
}
