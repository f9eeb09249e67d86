/*
 * LinearLayoutManager that always reports it cannot scroll vertically, so a RecyclerView using it
 * never scrolls vertically on its own.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NonScrollCustomLinearLayoutManager extends LinearLayoutManager {

    public NonScrollCustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
