/*
 * Lets the user pick a birding location for an existing submission, using a recent-locations pane
 * in fragment1 and a map pane in fragment2, toggled by two buttons according to connectivity and
 * project membership. onCreate loads the submission and its track points from the intent. A chosen
 * location goes through onLocationSelected, then through either a geocode request or the stored
 * row, and then kickInChecklistLoader. Online, a ChecklistNetworkLoader feeds onLoadFinished;
 * offline, the location's stored checklist is passed straight in. onLoadFinished saves the
 * location, attaches it to offlineSubmission, and hands off to
 * Utils.refreshSubmissionAfterDeepChange. Cancelling through back or home goes to startOnCancel,
 * which either finishes or relaunches SubmissionActivity with the carried flags.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.TabbedSelectLocMapFrag;
import edu.nornedor.birds.ebird.fragments.TabbedSelectLocRecentFrag;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.loaders.ChecklistNetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoaderCallbacks;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabbedSelectLocationActivity extends BaseActivity implements
		NetworkLoaderCallbacks<Checklist> {

	/**
	 * Created afresh for each online checklist load in kickInChecklistLoader and null until the
	 * first one; dismissed on load finish, failure or reset.
	 */
	private ProgressDialog progressDialog;
	private Activity activity;
	/**
	 * Taken from the intent extra, defaulting to 0 when the extra is absent, and passed back to
	 * SubmissionActivity in startOnCancel.
	 */
	private long submissionID;
	private boolean showFilterOption = false;
	private boolean editMode = false;
	/**
	 * These state values are read from the intent and only carried through, unchanged, to
	 * refreshSubmissionAfterDeepChange or startOnCancel.
	 */
	private long elapsedMillies;
	private boolean trackEnabled;
    private boolean inReview;
	private boolean toggledChecklist;
	private boolean inChecklistFilterAddition;
	private Submission offlineSubmission;
	/**
	 * Set by onLocationSelected and then read by the geocode callback, onCreateLoader and
	 * onLoadFinished, so a selection must happen before any loader is created.
	 */
	private BirdingLocation selectedLocation;
	public List<LocationTrack> tracks;
	public String protocolId;
	/**
	 * True only when the PAST_DATE extra is present; it makes cancelling simply finish instead of
	 * reopening the submission screen.
	 */
	public boolean pastDate = false;
	public boolean inProject = false;
	public boolean restrictedPlaces = false;
	public boolean personalLocationCreationAllowed = false;

	/**
	 * The single loader slot; each new selection destroys and restarts it.
	 */
	private static final int CHECKLIST_LOADER_ID = 0;
	/**
	 * Sampled in onCreate and again in every onResume; it decides whether the map pane may be
	 * shown.
	 */
	private boolean networkAvailable;
	private BirdingLocation offlineBirdingLocation;

    private MaterialButtonToggleGroup materialButtonToggleGroup;
    private MaterialButton button1;
    private MaterialButton button2;

    private FrameLayout f1;
    private FrameLayout f2;

	private TabbedSelectLocMapFrag tabbedSelectLocMapFrag;
	private TabbedSelectLocRecentFrag tabbedSelectLocRecentFrag;

	/**
	 * Starting point for the map pane, read from the intent and possibly moved to the first track
	 * point below.
	 */
	private Location aLoc;
	private Fragment frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.tabbed_select_location_all_tabs);
        EdgeToEdgeUtil.insetEdges((LinearLayout) findViewById(R.id.rootLayout), true, false);

		// Toolbar
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(getDrawable(R.drawable.lichen_ic_close));
		actionBar.setTitle(getString(R.string.choose_location));


		if (Utilities.isNetworkConnectionAvailable(activity)) {
			networkAvailable = true;
		} else {
			networkAvailable = false;
		}

		aLoc = getIntent().getParcelableExtra(
				"edu.nornedor.birds.ebird.bundle.location");
		offlineBirdingLocation = null;
		
		// Normal entry path: the submission and the state values to hand back are restored from
		// the intent.
		if (getIntent().hasExtra(
				"edu.nornedor.birds.ebird.intent.extra.offline.submission.id")) {
			submissionID = getIntent().getLongExtra(
					"edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0);
			offlineSubmission = SQLite.select().from(Submission.class)
					.where(Submission$Table._ID.eq(submissionID))
					.querySingle();
			elapsedMillies = getIntent().getLongExtra("ELAPSED_MILLIES", 0);
			trackEnabled = getIntent().getBooleanExtra("TRACK_ENABLED", false);
            inReview = getIntent().getBooleanExtra("IN_REVIEW", false);
			toggledChecklist = getIntent().getBooleanExtra("TOGGLED_CHECKLIST", false);
			editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
			inChecklistFilterAddition = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);

		}

		// Past-date entry also loads the submission, but it forces tracking, review and toggle off
		// whatever the intent says.
		if (getIntent().hasExtra("PAST_DATE")) {
			submissionID = getIntent().getLongExtra(
					"edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0);
			offlineSubmission = SQLite.select().from(Submission.class)
					.where(Submission$Table._ID.eq(submissionID))
					.querySingle();
			pastDate = true;
			trackEnabled = false;
            inReview = false;
			toggledChecklist = false;
			inChecklistFilterAddition = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
		}


		// From here on offlineSubmission must be non-null, so one of the two extras above has to
		// be present with a matching row.
		offlineBirdingLocation = offlineSubmission.getLocation();
		if(offlineSubmission.projectsList != null) {
			// A projectsList of two characters or fewer counts as no project, so restricted-place
			// and personal-location rules stay false.
			if (offlineSubmission.projectsList.length() > 2) {
				inProject = true;
				restrictedPlaces = ProjectUtils.restrictedProjectCombination(offlineSubmission.projectsList, User.getCurrentUser(activity)._ID);
				personalLocationCreationAllowed = ProjectUtils.newPersLocsAllowed(offlineSubmission.projectsList, User.getCurrentUser(activity)._ID);
			}

		}

		protocolId = offlineSubmission.protocolId;

		// Ascending time order makes index 0 the earliest recorded point.
		tracks = SQLite.select().from(LocationTrack.class)
				.where(LocationTrack$Table.submissionID.eq(offlineSubmission._ID))
						.orderBy(LocationTrack$Table.time, true)
				.queryList();

		// For a location whose ID starts with "RS" and that has track points, the map starts at
		// where the track began rather than at the intent location.
		if(offlineBirdingLocation.locationID != null
				&& offlineBirdingLocation.locationID.startsWith("RS")
		&& tracks.size() > 0) {
            LocationTrack firstTrack = tracks.get(0);
            aLoc.setLatitude(firstTrack.getLat());
            aLoc.setLongitude(firstTrack.getLon());
        }

		f1 = findViewById(R.id.fragment1);
		f2 = findViewById(R.id.fragment2);

		materialButtonToggleGroup = findViewById(R.id.toggleButton);
		button1 = findViewById(R.id.location_button1);
		button2 = findViewById(R.id.location_button2);

		FragmentManager fragmentManager = getSupportFragmentManager();

		tabbedSelectLocRecentFrag = new TabbedSelectLocRecentFrag();
		tabbedSelectLocMapFrag = new TabbedSelectLocMapFrag();

		// Both panes are attached up front; switching later only flips the visibility of their
		// containers.
		fragmentManager.beginTransaction()
				.replace(R.id.fragment1, tabbedSelectLocRecentFrag, "fragmentone")
				.commit();

		fragmentManager.beginTransaction()
				.replace(R.id.fragment2, tabbedSelectLocMapFrag, "fragmenttwo")
				.commit();

		materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {

			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				// button1 is the recent pane and button2 the map. Only the newly checked button is
				// acted on.
				if(isChecked) {

					if(checkedId == R.id.location_button1) {
						// Submissions in a project cannot use recent locations, so picking button1
						// still shows the map and, when online, explains why.
						if(!inProject) {
							f1.setVisibility(View.VISIBLE);
							f2.setVisibility(View.GONE);
							button1 = DesignUtils.returnStyledButton(activity, button1, true);
							button2 = DesignUtils.returnStyledButton(activity, button2, false);
						}
						else {
							f1.setVisibility(View.GONE);
							f2.setVisibility(View.VISIBLE);
							button1 = DesignUtils.returnStyledButton(activity, button1, false);
							button2 = DesignUtils.returnStyledButton(activity, button2, true);

							if(networkAvailable) {
								MaterialDialogUtils.materialAlert(activity, getString(R.string.recent_locations_unavailable), getString(R.string.please_choose_a_location_from_the_map), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							}
						}
					} else {
						if(networkAvailable) {
							f1.setVisibility(View.GONE);
							f2.setVisibility(View.VISIBLE);
							button1 = DesignUtils.returnStyledButton(activity, button1, false);
							button2 = DesignUtils.returnStyledButton(activity, button2, true);
						} else {
							// Offline, the map cannot be used: after the alert the selection is
							// pushed back to button1 and the recent pane.
							MaterialDialogUtils.materialAlert(activity, getString(R.string.poor_network_recent_locs_only), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							button1.setChecked(true);
							button1 = DesignUtils.returnStyledButton(activity, button1, true);
							button2 = DesignUtils.returnStyledButton(activity, button2, false);
							f1.setVisibility(View.VISIBLE);
							f2.setVisibility(View.GONE);
						}

					}
				}
			}
		});


        // Initial pane: the map when online; offline, the recent pane unless the project rules
        // below say otherwise.
        if(networkAvailable) {
            button2.setChecked(true);
            f1.setVisibility(View.GONE);
            f2.setVisibility(View.VISIBLE);
            button1 = DesignUtils.returnStyledButton(activity, button1, false);
            button2 = DesignUtils.returnStyledButton(activity, button2, true);
		} else {
			MaterialDialogUtils.materialAlert(activity, getString(R.string.you_are_offline), getString(R.string.there_is_a_problem_with_your_connection), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});

            if(!inProject) {
				button1.setChecked(true);
				f1.setVisibility(View.VISIBLE);
				f2.setVisibility(View.GONE);
				button1 = DesignUtils.returnStyledButton(activity, button1, true);
				button2 = DesignUtils.returnStyledButton(activity, button2, false);
            } else {
                // Offline inside projects, atlas-only project sets still get the recent pane, and
                // any other project set falls back to the map pane.
                boolean isAtlas = ProjectUtils.onlyAtlasProjects(offlineSubmission.projectsList, User.getCurrentUser(activity)._ID);
                if(isAtlas) {
                    f1.setVisibility(View.VISIBLE);
                    f2.setVisibility(View.GONE);
                    button1 = DesignUtils.returnStyledButton(activity, button1, true);
                    button2 = DesignUtils.returnStyledButton(activity, button2, false);
                } else {
                    f1.setVisibility(View.GONE);
                    f2.setVisibility(View.VISIBLE);
                    button1 = DesignUtils.returnStyledButton(activity, button1, false);
                    button2 = DesignUtils.returnStyledButton(activity, button2, true);
                }
            }



        }
	}

	public long getSubmissionID() {
		return submissionID;
	}

	public Location getLocation() {
		if(aLoc != null) {
			return aLoc;
		} else {
			return null;
		}

	}


	public void closeDialog() {
		if (!activity.isFinishing() && progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A stored row with the same locationID and no "RS" prefix is reused directly; otherwise the
	 * passed object is kept and geocoded first. For example, an "RS" location always takes the
	 * geocode path even if a row exists.
	 */
	public void onLocationSelected(final BirdingLocation location, final String callingClass) {
		// every time we open up a fresh checklist we refresh the location/checklist combo
		BirdingLocation uniqueLocation = SQLite.select().from(
				BirdingLocation.class).where(
				BirdingLocation$Table.locationID.eq(location.locationID)).querySingle();

		if (uniqueLocation != null && !uniqueLocation.locationID.startsWith("RS")) {
			selectedLocation = uniqueLocation;
			kickInChecklistLoader(uniqueLocation, callingClass);
		} else {
			selectedLocation = location;
			getLocationfromGeocoder(location,callingClass);
		}
	}

	/**
	 * The geocode call builds its path from latitude and longitude, for example
	 * ref/geocode/42.44/-76.5. The checklist loader starts after a successful response, without
	 * region codes when the response cannot be parsed.
	 */
	private void getLocationfromGeocoder(BirdingLocation birdingLocation, final String callingClass) {
		GenericDownload genericDownload = new GenericDownload(this, "ref/geocode/" + birdingLocation.getLocation().getLatitude()+"/"+birdingLocation.getLocation().getLongitude());
		genericDownload.grabStringData(new GenericDownload.VolleyCallback() {
			@Override
			public void onSuccess(String result) {

				try {
					JSONObject response = new JSONObject(result);

					// optString returns an empty string for a missing key, so absent regions
					// become empty rather than null.
					selectedLocation.countryCode = response.optString("countryCode");
					selectedLocation.countryName = response.optString("countryName");
					selectedLocation.subnational1Code = response.optString("subnational1Code");
					selectedLocation.subnational1Name = response.optString("subnational1Name");
					selectedLocation.subnational2Code = response.optString("subnational2Code");
					selectedLocation.subnational2Name = response.optString("subnational2Name");

					selectedLocation.update();

				} catch (JSONException e) {
					// Malformed geocode JSON leaves the region codes unset and continues.
					e.printStackTrace();
				}
				// Reached after both a parsed response and a parse failure, so the checklist load
				// always follows a successful download.
				kickInChecklistLoader(selectedLocation, callingClass);
			}

		}, false);
	}

	


	/**
	 * The parameter shadows the field. Both callers pass the same object the field holds, so the
	 * offline branch reading the field uses the same location.
	 */
	private void kickInChecklistLoader(
			final BirdingLocation selectedLocation, final String callingClass) {
		if (Utilities.isNetworkConnectionAvailable(activity)) {

			// A null location while online does nothing: no dialog and no load.
			if (selectedLocation != null) {
				progressDialog = DialogUtils
						.makeIndeterminateProgressDialog(
								this,
								getString(R.string.taxonomy_update_progress_status_checking),
								getString(R.string.checking_for_filter_updates_subtext));

				// kick this off on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.show();
					}
				});

				// Detaches this activity from the previous loader's errors before that loader is
				// destroyed.
				if (getSupportLoaderManager().getLoader(CHECKLIST_LOADER_ID) != null) {
					Loader loader = getSupportLoaderManager().getLoader(
							CHECKLIST_LOADER_ID);
					if (loader instanceof ChecklistNetworkLoader) {
						ChecklistNetworkLoader checklistLoader = (ChecklistNetworkLoader) loader;
						checklistLoader.unregisterErrorListener(this);
					}
				}

				// Destroying and then restarting forces onCreateLoader to build a new loader bound
				// to the current selectedLocation.
				getSupportLoaderManager().destroyLoader(CHECKLIST_LOADER_ID);
				getSupportLoaderManager().restartLoader(CHECKLIST_LOADER_ID,
						null, this);

				// The event name is the caller-supplied callingClass, logged with an empty bundle.
				Utils.logEvent(callingClass, new Bundle());

			}
		} else {
			// Offline, the checklist already stored on the location stands in for a network
			// result, with no loader and no progress dialog.
			onLoadFinished(null, this.selectedLocation.getChecklist());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Loader<Checklist> onCreateLoader(int id, Bundle args) {
		Loader<Checklist> loader = null;

		// Any other ID yields a null loader.
		if (id == CHECKLIST_LOADER_ID) {
			ChecklistNetworkLoader cloader = new ChecklistNetworkLoader(
					selectedLocation, activity);
			cloader.registerErrorListener(this);
			loader = cloader;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Checklist> loader, Checklist checklist) {

		// The checklist may be null on the offline path. The getChecklistID call below then
		// throws, and the catch lets the save continue.
		selectedLocation.setChecklist(checklist);
		selectedLocation.setUser(User.getCurrentUser(activity));
		selectedLocation.lastUsed = new Date();

		// Temporary "RS" IDs are cleared before saving, so the stored location carries no such ID.
		if(selectedLocation.locationID!=null && selectedLocation.locationID.startsWith("RS"))
			selectedLocation.locationID = null;

		selectedLocation.save();

		// The old location is captured before setLocation replaces it, so it can be compared and
		// possibly deleted.
		BirdingLocation oldLocation = offlineSubmission
				.getLocation();

		try {
			offlineSubmission
					.checkForNonChecklistBirds(checklist
							.getChecklistID());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		offlineSubmission.setLocation(selectedLocation);

		// if this is the change from a track to its official e-bird
		// location id we wipe out the older temp location
		if (oldLocation._ID != selectedLocation._ID) {
			if (oldLocation.locationID != null
					&& oldLocation.locationID.startsWith("RS")) {

				oldLocation.delete();
			}
		} else {
			Log.d("Updating birding location");
		}

		// Having a resolved location marks the submission online, and it inherits the location's
		// recommended flag.
		offlineSubmission.offline = false;
		offlineSubmission.recommended = selectedLocation.recommended;
		offlineSubmission.save();

		// Dismissal is skipped once the activity is finishing or if no dialog was ever created,
		// such as on the offline path.
		if (!isFinishing() && progressDialog != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.dismiss();
				}
			});

		}

		// Hands the saved submission and all carried state values to the next screen.
		Utils.refreshSubmissionAfterDeepChange(activity,
                offlineSubmission, selectedLocation.name, trackEnabled, inReview, elapsedMillies,
                editMode, inChecklistFilterAddition, toggledChecklist);

	}

	@Override
	public void onLoaderReset(Loader<Checklist> loader) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onLoadFailed(NetworkLoader<Checklist> loader, Exception error) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});

		// The dialog is dismissed first and then an error alert is shown; the submission is left
		// untouched.
		MaterialDialogUtils
				.materialAlert(
						this,
						R.string.dialog_downloading_checklist_error_title,
						R.string.dialog_downloading_checklist_error_message);
	}


	/**
	 * Past-date flows just close. Otherwise SubmissionActivity is reopened for the same submission
	 * with IN_REVIEW forced false and the rapid-checklist flag set.
	 */
	public void startOnCancel() {
		closeDialog();
		if (pastDate) {
			finish();
		} else {
			Intent startSubmission = new Intent(activity,
					SubmissionActivity.class);
			startSubmission.putExtra(
					"edu.nornedor.birds.ebird.intent.extra.submission.id", submissionID);
			startSubmission
					.putExtra(
							"edu.nornedor.birds.ebird.intent.offline.submission.fast.forward",
							inChecklistFilterAddition);
			startSubmission.putExtra("ELAPSED_MILLIES", elapsedMillies);
			startSubmission.putExtra("TRACK_ENABLED", trackEnabled);
			startSubmission.putExtra("IN_REVIEW", false);
			startSubmission.putExtra("TOGGLED_CHECKLIST", toggledChecklist);
			startSubmission.putExtra("EDIT_MODE", editMode);
			startSubmission.putExtra("SHOW_FILTER_OPTION",
					showFilterOption);
			startSubmission.putExtra(
					"edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);
			activity.startActivity(startSubmission);
			finish();
		}
	}



	@Override
	public void onBackPressed() {
		// The superclass call runs first and startOnCancel still executes afterward, so backing
		// out also relaunches SubmissionActivity unless pastDate is set.
		super.onBackPressed();
		startOnCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on every resume so the toggle listener reacts to connectivity regained or lost
		// while away.
		if (Utilities.isNetworkConnectionAvailable(activity)) {
			networkAvailable = true;
		} else {
			networkAvailable = false;
		}
	}

	/**
	 * Saves the new project list with the current protocolId and reloads map locations around the
	 * intent location. inProject and the related flags keep their onCreate values.
	 */
	public void setProjectAndProtocol(String projectsList) {
		offlineSubmission.projectsList = projectsList;
		offlineSubmission.protocolId = protocolId;
		offlineSubmission.save();

		tabbedSelectLocMapFrag.initiateLocationLoader(getLocation(), true);

	}
	
	public BirdingLocation getOfflineBirdingLocation() {
		return offlineBirdingLocation;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (close) icon cancels exactly like back, then defers to the superclass.
		if (item.getItemId() == android.R.id.home) {
			startOnCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	public Submission getWorkingSubmission() {
    	return offlineSubmission;
	}
}
