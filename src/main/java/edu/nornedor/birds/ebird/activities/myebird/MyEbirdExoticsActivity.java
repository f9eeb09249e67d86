/*
 * Hosts the personal birding-summary screens. A main fragment is placed in frameLayout, with a
 * bottom menu bar below it and a banner that is shown while TrackService is running. While the
 * activity is resumed, two local broadcast receivers update the banner's distance and elapsed-time
 * text from "tracks_update" and "timer_update" intents; they are registered in onResume and
 * unregistered in onPause and onDestroy. Public pass-through methods forward geocode, target
 * level, region and location calls to the main fragment. Sort items in the menu are sent to
 * whichever species-list or single-species fragment currently fills the container.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.fragments.IconLegendDialogFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdExoticsMainFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdLocationDialogFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSingleSpeciesFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSpeciesListFragment;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class MyEbirdExoticsActivity extends BaseActivity
{
	/**
	 * Set in onCreate and used by every pass-through method, so those methods depend on onCreate
	 * having run.
	 */
	private MyEbirdExoticsMainFragment mainFragment;
	public Activity activity;
	/**
	 * Starts true and gates only the change-location menu item; it is public, so code outside this
	 * class may change it.
	 */
	public boolean clickEnabled = true;
	private BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();
	private View innerView;
	private RelativeLayout trackWarningLayout;
	private TextView trackWarningMapText;
	private TextView trackWarningClockText;
	private ImageView trackWarningClockIcon;
	private ImageView trackWarningMapIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myebird_main_activity);
		activity = this;

		innerView = findViewById(R.id.myEbirdBottomBar);
		bottomMenuHelper.handleInnerView(activity, innerView, 3);

		// After the activity is recreated, the fragment manager may already hold the main fragment
		// under this tag. Reusing it keeps mainFragment pointing at the fragment actually on
		// screen, and loadFragment then skips adding a duplicate.
		Fragment existingMain = getSupportFragmentManager().findFragmentByTag("MyEbirdExoticsMainFragment");
		mainFragment = existingMain instanceof MyEbirdExoticsMainFragment ? (MyEbirdExoticsMainFragment) existingMain : new MyEbirdExoticsMainFragment();
		loadFragment(mainFragment, "MyEbirdExoticsMainFragment");

		// Apply edge-to-edge insets
		CoordinatorLayout coordinator = findViewById(R.id.myebirdCoordinator);
		EdgeToEdgeUtil.insetEdges(coordinator, true, false);
		EdgeToEdgeUtil.padBottomBar(innerView);

		trackWarningLayout = findViewById(R.id.track_warning_layout);
		trackWarningClockText = findViewById(R.id.trackWarningClockText);
		trackWarningMapText = findViewById(R.id.trackWarningMapText);
		trackWarningClockIcon = findViewById(R.id.trackWarningClockIcon);
		trackWarningMapIcon = findViewById(R.id.trackWarningMapIcon);

		// SRC_IN keeps each icon's shape and replaces its colour with the info colour.
		trackWarningClockIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), android.graphics.PorterDuff.Mode.SRC_IN);
		trackWarningMapIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), android.graphics.PorterDuff.Mode.SRC_IN);

		// This is called again in onResume, so the banner also shows or hides when tracking starts
		// or stops while the screen is hidden.
		handleActiveChecklistWarning();
	}

	private void handleActiveChecklistWarning()
	{
		// The banner is shown only while the tracking service is running; tapping it opens the
		// live checklist through the intent that Utils builds.
		if (Utils.isServiceRunning(activity, TrackService.class))
		{
			trackWarningLayout.setVisibility(View.VISIBLE);
			trackWarningLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
						startActivity(Utils.gotoLiveCheckList(activity));
				}
			});

		}
		else
		{
			trackWarningLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Fragments pushed onto the back stack are popped one at a time before back leaves the
		// activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStack();
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Called from both onPause and onDestroy; an IllegalArgumentException raised while
	 * unregistering is logged instead of being thrown.
	 */
	public void stopAllReceivers()
	{
		try
		{
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mTracksReceiver);
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mElapsedTimerReceiver);
		}
		catch(IllegalArgumentException iae)
		{
			Log.d(iae.getMessage());
		}
	}

	public void loadFragment(Fragment fragment, String tag)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// Pending commits are run first so that a fragment from an earlier queued commit is found
		// by tag, which stops a second replace with the same tag.
		fragmentManager.executePendingTransactions();

		// If the tag is already present, the call does nothing. The replace is not added to the
		// back stack, so back from the main fragment leaves the activity.
		if (fragmentManager.findFragmentByTag(tag) == null)
		{
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.frameLayout, fragment, tag);
			ft.commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registering in onResume and unregistering in onPause means the banner text updates only
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mTracksReceiver,
																	new IntentFilter("tracks_update"));

		LocalBroadcastManager.getInstance(activity).registerReceiver(mElapsedTimerReceiver,
																	new IntentFilter("timer_update"));
		handleActiveChecklistWarning();
	}

	@Override
	public void onPause() {
		stopAllReceivers();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopAllReceivers();

		super.onDestroy();
	}

	private BroadcastReceiver mTracksReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, the distance is 0. The unit name is cut to its first two
			// characters, so a name such as "miles" would show as "mi".
			double dist = intent.getDoubleExtra("unique_distance", 0);
			trackWarningMapText.setText(String.format("%s %s", Utils.distanceStringInPreferredUnit(dist, activity), Utils.getPreferredDistanceUnit(activity).substring(0, 2)));
		}
	};

	private BroadcastReceiver mElapsedTimerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0. Dividing by 1000 truncates to whole seconds before the int
			// cast, so 125500 becomes 125.
			long time = intent.getLongExtra("long_time", 0);
			trackWarningClockText.setText(Utils.getDurationString((int)(time/1000), true));
		}
	};

	public Geocode getGeocode() {
		return mainFragment.getGeocode();
	}

	public void setFragmentGeocode(Geocode geo)
	{
		mainFragment.setGeocode(geo);
	}

	public int getTargetLevel()
	{
		return mainFragment.getTargetLevel();
	}

	public void setFragmentTargetLevel(int level)
	{
		mainFragment.setTargetLevel(level);
	}

	public void setFragmentRegion(int region)
	{
		mainFragment.regionClick(region);
	}

	public Location getLoc()
	{
		return mainFragment.getLoc();
	}

	/**
	 * Uses the target level currently held by the main fragment.
	 */
	public void processDependentResults()
	{
		mainFragment.processDependentResults(getTargetLevel());
	}

	public void processDependentResults(MyEbirdReferencedLocations ml)
	{
		mainFragment.processDependentResultsForLocId(ml);
	}

	public void fromNearbyLocActivityActions(BirdingLocation bL)
	{
		mainFragment.fromNearbyLocActivityActions(bL);
	}

	/**
	 * Sets the target level to 3 before restarting the fragment's location services.
	 */
	public void resetToCurrentLocation()
	{
		mainFragment.setTargetLevel(3);
		mainFragment.startLocationServices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_ebird_change_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// menuType chooses which fragment gets sort commands: 1 for the species list and 2 for the
		// single-species view. It starts at 1, so any other fragment type is handled as case 1.
		int menuType = 1;
		MyEbirdSpeciesListFragment sPLF = null;
		MyEbirdSingleSpeciesFragment sSSF = null;
		Fragment frag = getFrag();

		if(frag instanceof MyEbirdSpeciesListFragment) {
			sPLF = (MyEbirdSpeciesListFragment) getFrag();
			menuType = 1;
		}
		else if (frag instanceof MyEbirdSingleSpeciesFragment)
		{
			sSSF = (MyEbirdSingleSpeciesFragment)getFrag();
			menuType = 2;
		}

		int id = item.getItemId();

		// Show location dialog
		// -----------------------------------------------------------------------------------------
		if(id == R.id.change_location)
		{
			Log.d(clickEnabled);
			// The item is reported as handled even when clickEnabled is false and no dialog opens.
			if(clickEnabled)
			{
				showLocationDialog();
			}
			return true;
		}
		else if(id == R.id.first_seen_sort)
		{
			if(menuType == 1) {
				sPLF.handleOtherMenuItems("dateFirstSeen");
			}
			else
			{
				sSSF.handleOtherMenuItems("dateFirstSeen");
			}
			return true;
		}
		else if(id == R.id.last_seen_sort)
		{
			if(menuType == 1) {
				sPLF.handleOtherMenuItems("dateLastSeen");
			}
			else
			{
				sSSF.handleOtherMenuItems("dateLastSeen");
			}
			return true;
		}
		else if(id == R.id.toggle_detail)
		{
			// Detail toggling and taxonomic sorting are sent only to the species-list fragment.
			sPLF.handleToggle();
			return true;
		}
		else if(id == R.id.taxonomic_sort)
		{
			sPLF.handleOtherMenuItems("taxonomic");
			return true;
		}
		else if(id == R.id.location_sort)
		{
			if(menuType == 1) {
				sPLF.handleOtherMenuItems("location");
			}
			else
			{
				sSSF.handleOtherMenuItems("location");
			}
			return true;
		}
		else if(id == R.id.state_province)
		{
			if(menuType == 1) {
				sPLF.handleOtherMenuItems("state");
			}
			else
			{
				sSSF.handleOtherMenuItems("state");
			}
			return true;
		}else if(id == android.R.id.home){
			// Pops one fragment, then falls through to the final return, so every item is reported
			// as handled.
			getSupportFragmentManager().popBackStack();
		}

		return true;
	}

	private Fragment getFrag()
	{
		FragmentManager fm=getSupportFragmentManager();
		return fm.findFragmentById(R.id.frameLayout);
	}

	public void showLocationDialog()
	{
		// The location dialog gets the same "icon_legend_layout" argument, with value "myebird",
		// as the icon legend below.
		MyEbirdLocationDialogFragment mDA = new MyEbirdLocationDialogFragment();
		Bundle args = new Bundle();
		args.putString("icon_legend_layout", "myebird");
		mDA.setArguments(args);
		mDA.show(getSupportFragmentManager(), MyEbirdLocationDialogFragment.TAG);
	}

	public void showIconLegend()
	{
		IconLegendDialogFragment mDA = new IconLegendDialogFragment();
		Bundle args = new Bundle();
		args.putString("icon_legend_layout", "myebird");
		mDA.setArguments(args);
		mDA.show(getSupportFragmentManager(), IconLegendDialogFragment.TAG);
	}
}
