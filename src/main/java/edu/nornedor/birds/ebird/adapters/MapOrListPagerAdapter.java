/*
 * Supplies the two pages of the Locations pager: a list at position 0 and a map at position 1,
 * titled from a string array resource. getItem creates new fragments, but the FragmentManager can
 * return an existing instance. For that reason, instantiateItem is where references to the shown
 * fragments are stored and reported to the single registered listener. The getters return null
 * until the pager has instantiated that position.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.LocationsListFragment;
import edu.nornedor.birds.ebird.fragments.LocationsMapFragment;

/*
    The MapOrListPagerAdapter is a class the provides the fragments for the Locations page.  It
    has a list and a map.
 */

public class MapOrListPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Loaded once in the constructor; the resource must hold at least two titles.
     */
    private String[] pageTitles;
    private LocationsListFragment locationsListFragment;
    private LocationsMapFragment locationsMapFragment;

    public LocationsListFragment getLocationsListFragment()
    {
        return locationsListFragment;
    }

    public LocationsMapFragment getLocationsMapFragment()
    {
        return locationsMapFragment;
    }

    /**
     * Called with each fragment the pager instantiates, which can happen more than once for the
     * same page.
     */
    public interface MapOrListPagerAdapterInterface
    {
        void onFragmentCreated(Fragment frag);
    }

    /**
     * At most one listener. Registering replaces it, and it is cleared only by unregistering that
     * same instance.
     */
    MapOrListPagerAdapterInterface mapOrListPagerAdapterListener;

    public MapOrListPagerAdapter(FragmentManager fm, Context c, MapOrListPagerAdapterInterface mapOrListPagerAdapterListener)
    {
        super(fm);
        this.mapOrListPagerAdapterListener = mapOrListPagerAdapterListener;
        this.pageTitles = c.getResources().getStringArray(R.array.pager_map_or_list_titles);
    }

    @Override
    public int getCount()
    {
        // Fixed page count, which keeps getItem and getPageTitle within positions 0 and 1.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return pageTitles[position];
    }

    @Override
    public Fragment getItem(int position)
    {
        if (position == 0)
            return new LocationsListFragment();
        else if (position == 1)
            return new LocationsMapFragment();
        // Not reached while getCount returns 2.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The superclass may return a fragment that already exists rather than calling getItem, so
        // the references are captured here to point at the instance actually shown.
        Fragment frag = (Fragment)super.instantiateItem(container, position);

        if (position == 0)
            locationsListFragment = (LocationsListFragment)frag;
        else if (position == 1)
            locationsMapFragment = (LocationsMapFragment)frag;

        if (mapOrListPagerAdapterListener != null && frag != null)
        {
            mapOrListPagerAdapterListener.onFragmentCreated(frag);
        }
        return frag;
    }

    /**
     * Clears the listener only if it is the one passed in, so a stale caller cannot remove a newer
     * listener.
     */
    public void unregisterMapOrListPagerAdapterListener(MapOrListPagerAdapterInterface l)
    {
        if (l == mapOrListPagerAdapterListener)
        {
            mapOrListPagerAdapterListener = null;
        }
    }

    public void registerMapOrListPagerAdapterListener(MapOrListPagerAdapterInterface l)
    {
        mapOrListPagerAdapterListener = l;
    }

}
