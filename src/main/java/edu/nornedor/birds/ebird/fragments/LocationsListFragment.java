/*
 * Shows a filterable list of birding locations whose adapter is supplied from outside, and passes
 * a tapped location to the host activity when that activity implements
 * LocationsListFragmentInterface. The adapter may arrive before or after the view exists: it is
 * stored either way and wired to the filter bar once the view is built. The ListFilterLayout
 * forwards typed queries to the adapter's filter, and setLoading switches between a loading panel
 * and a no-locations message.
 */
package edu.nornedor.birds.ebird.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import edu.nornedor.birds.android.commons.widget.ListFilterLayout;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.BirdingLocationsListAdapter;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

/**
 * Displays a list of {@link BirdingLocation} objects
 * 
 * Selections are reported to the activity if it implements the {@link LocationsListFragmentInterface}
 */
public class LocationsListFragment extends ListFragment {
  
  private FragmentActivity activity;
  private ListFilterLayout listFilterLayout;
  private BirdingLocationsListAdapter birdingLocationsListAdapter;
  
  private LinearLayout loadingLocationsLayout;
  private TextView noLocationsTextView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Captured here so onListItemClick can test the host activity for the callback interface
    // later.
    activity = getActivity();
    
    View rootView = inflater.inflate(R.layout.fragment_locations_list, container, false);
    
    listFilterLayout = (ListFilterLayout) rootView.findViewById(R.id.layout_list_filter);
    listFilterLayout.setFinishesActivityOnBackPress(true);
    listFilterLayout.setListener(new ListFilterLayout.ListFilterListener() {

      @Override
      public void onHasFocus() {
        // nothing to do here
      }

      @Override
      public void onLostFocus() {
        // nothing to do here
      }

      @Override
      public void filter(String query) {
        // Queries typed before any adapter has been set are dropped; the adapter's own Filter does
        // the matching.
        if(birdingLocationsListAdapter != null) {
          birdingLocationsListAdapter.getFilter().filter(query);
        }
      }
    });
    
    // Re-applies an adapter that was set before the view existed, because at that time
    // listFilterLayout was null and the filter bar could not receive it.
    if(birdingLocationsListAdapter != null) {
      setBirdingLocationsListAdapter(birdingLocationsListAdapter);
    }
    
    noLocationsTextView = (TextView) rootView.findViewById(R.id.no_locations_found_text_view);
    loadingLocationsLayout = (LinearLayout) rootView.findViewById(R.id.loading_locations_layout);
    // Each new view starts in the loading state until a caller reports otherwise through
    // setLoading(false).
    setLoading(true);
    
    return rootView;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
  
  /**
   * The same adapter is both the full-results and the filtered-results adapter of the filter bar,
   * so filtering narrows this one list in place. It can be called before onCreateView, in which
   * case the filter bar is wired there.
   */
  public void setBirdingLocationsListAdapter(BirdingLocationsListAdapter birdingLocationsListAdapter) {
    if(listFilterLayout != null) {
      listFilterLayout.setFullResultsAdapter(birdingLocationsListAdapter);
      listFilterLayout.setFilterResultsAdapter(birdingLocationsListAdapter);
    }
    
    this.birdingLocationsListAdapter = birdingLocationsListAdapter;
    setListAdapter(birdingLocationsListAdapter);
  }
  
  @Override
  public void onListItemClick(ListView listView, View v, int position, long id) {
    // The item is cast to BirdingLocation, so the list adapter must hold only BirdingLocation
    // items.
    BirdingLocation birdingLocation = (BirdingLocation) this.getListAdapter().getItem(position);
    
    // inform the activity
    if(activity instanceof LocationsListFragmentInterface) {
      ((LocationsListFragmentInterface) activity).onLocationSelected(birdingLocation);
    }
  }
  
  /**
   * Needs onCreateView to have run, since both views are looked up there. The two states exclude
   * each other: loading shows only the loading panel, and not loading shows only the no-locations
   * text.
   */
  public void setLoading(boolean isLoading) {
    if(isLoading) {
      noLocationsTextView.setVisibility(View.GONE);
      loadingLocationsLayout.setVisibility(View.VISIBLE);
    } else {
      noLocationsTextView.setVisibility(View.VISIBLE);
      loadingLocationsLayout.setVisibility(View.GONE);
    }
  }
  
  /**
   * Optional callback for the host activity; the fragment checks for it with instanceof on every
   * click.
   */
  public interface LocationsListFragmentInterface {
    public void onLocationSelected(BirdingLocation birdingLocation);
  }
  
}
