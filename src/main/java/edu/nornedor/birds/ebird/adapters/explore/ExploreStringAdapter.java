/*
 * Backs a simple list of strings with a case-insensitive substring filter. The list passed in is
 * the one shown and is cleared and refilled in place, while a copy taken at construction holds
 * every string and is the source for each search.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.nornedor.birds.ebird.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExploreStringAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflter;
    private List<String> searchStrings;
    /**
     * A copy of every string taken at construction, never changed afterwards.
     */
    private List<String> filteredSearchStrings;

    public ExploreStringAdapter(Context context, List<String> searchStrings) {
        this.context = context;
        this.searchStrings = searchStrings;

        this.filteredSearchStrings = new ArrayList<>();
        this.filteredSearchStrings.addAll(this.searchStrings);

    }

    @Override
    public int getCount() {
        return searchStrings.size();
    }

    @Override
    public String getItem(int i) {
        return searchStrings.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // An existing row view passed in is reused, and a layout is inflated only when none is
            // supplied.
            view = LayoutInflater.from(context).inflate(R.layout.explore_string_item, viewGroup, false);
        }

        TextView stringItem = (TextView) view.findViewById(R.id.stringItem);
        stringItem.setText(searchStrings.get(i));
        return view;
    }

    /**
     * An empty query restores every string in its original order. Otherwise the matches keep their
     * original order; example: "ow" keeps "Owl" and "Crow".
     */
    public void filterData(String query) {
        query = query.toLowerCase(Locale.getDefault());
        searchStrings.clear();
        if (query.length() == 0) {
            searchStrings.addAll(filteredSearchStrings);
        } else {
            for (String s : filteredSearchStrings) {
                if (query.length() != 0 && (s.toLowerCase(Locale.getDefault()).contains(query))) {
                    searchStrings.add(s);
                }
            }
        }
        this.notifyDataSetChanged();
    }
}
