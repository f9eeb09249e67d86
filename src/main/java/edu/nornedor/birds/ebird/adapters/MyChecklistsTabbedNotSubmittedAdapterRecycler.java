/*
 * Binds the user's not-yet-submitted checklists (Submission rows) into a RecyclerView, and handles
 * opening and deleting them. Each bind reads the database for the species count and for whether
 * the checklist is still being tracked live. A row tap opens an editor or a read-only screen,
 * chosen by the checklist's status. Deletes start from the swipe button or a long press, go
 * through a confirmation dialog, then remove the stored data and update the owning fragment. One
 * swipe-open flag is shared by every row rather than kept per row.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.MyChecklistsNotSubmittedFrag;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.util.List;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * RecyclerView Adapter class for showing all the checklists that are not yet submitted.
 */
public class MyChecklistsTabbedNotSubmittedAdapterRecycler extends RecyclerView.Adapter<MyChecklistsTabbedNotSubmittedAdapterRecycler.MyViewHolder> {

	/**
	 * Holds the views of one inflated row so they are looked up once and reused on every bind.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView textViewLocationName, textViewLocationRegion, textViewStartDate, textViewStartTime, textViewSpeciesCount, textViewStatus;

		public RelativeLayout countContainer, dragItem;

		public SwipeLayout swipeLayout;

		public ImageButton deleteButton;

		public ImageView projectIcon, sharedIcon;

		public ShimmerFrameLayout shimmerContainer;

		private LinearLayout divider;

		public MyViewHolder(View view) {
			super(view);
			textViewLocationName = (TextView) view.findViewById(R.id.textview_location_name);
			textViewLocationRegion = (TextView) view.findViewById(R.id.textview_location_region);
			textViewStartDate = (TextView) view.findViewById(R.id.textview_start_date);
			textViewStartTime = (TextView) view.findViewById(R.id.textview_start_time);
			textViewSpeciesCount = (TextView) view.findViewById(R.id.textview_count);
			countContainer = (RelativeLayout) view.findViewById(R.id.count_countainer);
			textViewStatus = (TextView) view.findViewById(R.id.textview_status);
			swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
			deleteButton = (ImageButton) view.findViewById(R.id.delete_button_View);
			dragItem = (RelativeLayout) view.findViewById(R.id.drag_item);
			projectIcon = (ImageView) view.findViewById(R.id.project_icon);
			sharedIcon = (ImageView) view.findViewById(R.id.shared_icon);
			shimmerContainer = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
			divider = (LinearLayout) view.findViewById(R.id.bottomDivider);
		}
	}

	/**
	 * Stored as passed, so removals made here on delete change the caller's list as well.
	 */
	private List<Submission> submissions;

	private Activity activity;
	private MyChecklistsNotSubmittedFrag notSubmittedFrag;

	/**
	 * A single flag for the whole adapter: true once any row is swiped open in direction 1,
	 * cleared on close, on closeSwiper and at the start of every bind.
	 */
	private boolean swipeOpenBoolean;
	private boolean shimmerBoolean;

	private String locale;

	public MyChecklistsTabbedNotSubmittedAdapterRecycler(List<Submission> submissions, Activity activity, MyChecklistsNotSubmittedFrag notSubmittedFrag) {
		this.submissions = submissions;
		this.activity = activity;
		this.notSubmittedFrag = notSubmittedFrag;
		this.shimmerBoolean = true;
		SharedPreferences preferences = Utilities.getPrefs(activity);
		// The taxonomy language, defaulting to "en_US", is read once here and later used to look
		// up each row's species.
		locale = preferences.getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row view itself.
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_row_submission, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		// Reads the holder's current adapter position rather than the position argument.
		final Submission submission = submissions.get(holder.getAdapterPosition());

		//HIDE SHIMMER PLACEHOLDER
		holder.shimmerContainer.setVisibility(View.GONE);
		holder.swipeLayout.setVisibility(View.VISIBLE);

		// Because every bind clears the flag, the full rebind triggered by closeSwiper also leaves
		// it false.
		swipeOpenBoolean = false;

		// isLive runs a database query on each bind and may also rewrite track validity as a side
		// effect.
		if (isLive(submission)) {
			holder.textViewStatus.setVisibility(View.VISIBLE);
		} else {
			holder.textViewStatus.setVisibility(View.GONE);
		}

		BirdingLocation location = submission.getLocation();

		if (location != null) {
			holder.textViewLocationName.setText(location.name);
			// Locations whose id starts with "RS" are the placeholders created in openSubmission,
			// so they get the warning colour like a missing location.
			if (location.locationID != null && location.locationID.startsWith("RS")) {
				holder.textViewLocationName.setTextColor(ContextCompat.getColor(activity, R.color.base_color_warning_default));
			} else {
				holder.textViewLocationName.setTextColor(ContextCompat.getColor(activity, R.color.base_color_text_default));
			}
		} else {
			holder.textViewLocationName.setText("????");
			holder.textViewLocationName.setTextColor(ContextCompat.getColor(activity, R.color.base_color_warning_default));
		}

		// Date and time are both formatted from the same time-zone-independent string built from
		// startTime and timeZone.
		holder.textViewStartDate.setText(EBirdUtils.checklistsViewDateToString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone)));
		holder.textViewStartTime.setText(EBirdUtils.submissionDateToTimeString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone)));

		List<ObservationTaxon> observationsTaxonSans = DatabaseUtilities.getSubmissionSpeciesWithAttributes(locale, submission._ID);

		// Only the first value of the pair returned by getCheckedSpeciesCount is shown as the
		// row's count.
		holder.textViewSpeciesCount.setText(String.valueOf(EBirdUtils.getCheckedSpeciesCount(observationsTaxonSans, EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).first));

		EBirdUtils.mapEBirdSubmissionStatusToUserStatus(activity, submission.status);
		holder.countContainer.setBackground(activity.getResources().getDrawable(R.drawable.border_8rad_alert_filled, null));

		if (submission.projectsList != null && submission.projectsList.length() > 2) {
			holder.projectIcon.setVisibility(View.VISIBLE);
		} else {
			holder.projectIcon.setVisibility(View.GONE);
		}

		// The shared icon appears only when the checklist has more than one observer.
		if (submission.observers <= 1) {
			holder.sharedIcon.setVisibility(View.GONE);
		} else {
			holder.sharedIcon.setVisibility(View.VISIBLE);
		}

		/*
		 * Get the region and put it below the location name
		 *
		 * The region text may contain "null", so hide it in that case too
		 */
		try {
			// When location is null (the "????" branch above), this call throws the
			// NullPointerException that the catch turns into a hidden region line.
			String region = location.getRegionNameFormatted();
			holder.textViewLocationRegion.setText(region);
			if (region.length() == 4 || region.contains("null")) {
				holder.textViewLocationRegion.setVisibility(View.INVISIBLE);
			} else {
				holder.textViewLocationRegion.setVisibility(View.VISIBLE);
			}
		} catch (NullPointerException npe) {
			//no location or region
			holder.textViewLocationRegion.setVisibility(View.INVISIBLE);
		}

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, not captured at bind time, so it
				// follows any later shifts in the list.
				confirmSubmissionDelete(submission, holder.getLayoutPosition());
			}
		});

		holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
			@Override
			public void onOpen(int direction, boolean isContinuous) {
				// Opening a row while the shared flag says another is open first rebinds
				// everything through closeSwiper, which clears the flag.
				if (swipeOpenBoolean) {
					closeSwiper();
				}

				// Only direction 1 marks a row as open; opening in any other direction leaves the
				// flag false.
				if (direction == 1) {
					swipeOpenBoolean = true;
				}
			}

			@Override
			public void onClose() {
				swipeOpenBoolean = false;
			}
		});

		holder.dragItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a row is swiped open, a tap only closes it; a second tap is needed to open
				// the checklist.
				if (swipeOpenBoolean) {
					closeSwiper();
				} else {
					openSubmission(submission, holder.getLayoutPosition());
				}
			}
		});

		holder.dragItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The menu's only entry is Delete, which leads to the same confirmation dialog as
				// the swipe delete button.
				MaterialDialogUtils.showSingleSelectDialog(activity, new String[]{activity.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmSubmissionDelete(submission, holder.getLayoutPosition());
					}
				});
				// Returning true consumes the long press, so the tap listener does not also open
				// the checklist.
				return true;
			}
		});
	}

	/**
	 * Clears the shared flag and rebinds every row, since the adapter does not track which row was
	 * swiped.
	 */
	private void closeSwiper() {
		swipeOpenBoolean = false;
		notifyDataSetChanged();
	}


	@Override
	public int getItemCount() {
		return submissions.size();
	}

	/**
	 * Several statuses share one colour each; an unrecognised status gets the default colour, and
	 * a null status throws, as a String switch does on null.
	 */
	private int getColorForStatus(String status) {
		switch (status) {
			case "canceled":
			case "expired":
				return 0xff787878;
			case "complete":
				return 0xff02a315;
			case "continued":
			case "processing":
			case "queued":
			case "waiting":
				return 0xff0077e5;
			case "error":
				return 0xffcb0202;
			case "unsubmitted":
				return 0xffda7600;
			case "recording":
				return 0xffffffff;
			default:
				return 0xff535353;
		}
	}

	private void openSubmission(Submission forSubmission, int at) {
		Intent intent;

		// Only "unsubmitted" and "complete" lead to a new screen; "error" shows an alert, and
		// every other status, including a tap on a row in progress, does nothing.
		switch (forSubmission.status) {
			case "unsubmitted":
				intent = new Intent(activity, SubmissionActivity.class);
				// Tracking is passed as enabled only when the TrackService is running and this
				// checklist's own last track is marked live; otherwise it is false.
				if (Utils.isServiceRunning(activity, TrackService.class)) {
					if (isLive(forSubmission)) {
						intent.putExtra("TRACK_ENABLED", true);
					} else {
						intent.putExtra("TRACK_ENABLED", false);
					}
				} else {
					intent.putExtra("TRACK_ENABLED", false);
				}
				intent.putExtra("ORIGIN", 1);
				break;
			case "complete":
				intent = new Intent(activity, AcceptedSubmissionActivity.class);
				Utils.logEvent("Submitted_Checklist_Opened", new Bundle());
				break;

			case "error":
				MaterialDialogUtils.materialAlert(activity, null, activity.getString(R.string.submission_status_error_message));
				return;
			default:
				//queued, waiting, processing, canceled, continued, expired
				return;
		}

		// Both target screens receive the submission id and a location name; the name comes from
		// the placeholder below when the checklist has no location.
		intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", forSubmission._ID);

		if (forSubmission.getLocation() != null) {
			intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", forSubmission.getLocation().name);
		} else {
			//No location set: create and save a placeholder "RS" location
			BirdingLocation dummyLocation = new BirdingLocation();
			dummyLocation.latitude = 0.0;
			dummyLocation.longitude = 0.0;
			dummyLocation.setUser(User.getCurrentUser(activity));
			dummyLocation.setNameWithTimestamp(activity.getString(R.string.undetermined));
			// The "RS" prefix is what onBindViewHolder and deleteSubmission test for, and the
			// numeric part comes from NumberUtils.randomWithRange(10000, 99999).
			dummyLocation.locationID = "RS" + NumberUtils.randomWithRange(10000, 99999);
			// The location is saved first and then attached, and the submission is saved, so later
			// binds and deletes find this placeholder through the submission.
			dummyLocation.save();

			forSubmission.setLocation(dummyLocation);
			forSubmission.save();
			intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", dummyLocation.name);
		}

		activity.startActivity(intent);
	}

	private void confirmSubmissionDelete(final Submission forSubmission, final int at) {
		int r;
		// A null status throws here; the status only picks which confirmation text is shown.
		if (forSubmission.status.equals("unsubmitted")) {
			r = R.string.delete_unsubmitted_checklist_confirm;
		} else {
			r = R.string.delete_checklist_confirm;
		}

		String message = activity.getString(r);

		new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
				.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSubmission(forSubmission, at);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling rebinds the rows, which clears the swipe-open flag set by the
						// swipe that led here.
						closeSwiper();
					}
				}).create().show();
	}

	/**
	 * Removes dependent rows before the submission itself: observations, then tracks (which may
	 * stop the tracking service), then metadata.
	 */
	private void deleteSubmission(Submission submission, int index) {
		List<Observation> observations = SQLite.select()
				.from(Observation.class)
				.where(Observation$Table.submissionId.eq(Long.valueOf(submission._ID)))
				.queryList();

		for (Observation obs : observations) {
			obs.delete();
		}

		deleteTracks(submission);
		SubMetaDataUtils.deleteSubMetaData(submission._ID);

		// The location and id are read before delete() so both can still be used after the
		// submission is gone.
		BirdingLocation location = submission.getLocation();
		long submissionId = submission._ID;
		submission.delete();

		// The position captured when the row was clicked can be stale if the list changed while
		// the dialog was open, and a reload brings new instances, so the row is found as itself or,
		// in a reloaded list, by its id (delete() zeroes the id of the instance it deletes).
		for (int i = 0; i < submissions.size(); i++) {
			if (submissions.get(i) == submission || submissions.get(i)._ID == submissionId) {
				submissions.remove(i);
				break;
			}
		}

		//Placeholder "RS" locations are deleted once no submission uses them
		if (location != null && location.locationID != null && location.locationID.startsWith("RS")) {
			// This query runs after the submission is deleted, so the deleted checklist no longer
			// counts as a user of the location.
			List<Submission> remaining = SQLite.select()
					.from(Submission.class)
					.where(Submission$Table._locationID.eq(Long.valueOf(location._ID)))
					.queryList();
			if (remaining == null || remaining.isEmpty()) {
				location.delete();
			}
		}

		// The badge is updated and the list refreshed only after every database change above is
		// finished.
		notSubmittedFrag.updateCheckListBadgeCount();
		filterNotifyDataSetChanged();
	}

	public void filterNotifyDataSetChanged() {
		notifyDataSetChanged();

		// The fragment's message toggle gets true when at least one checklist remains and false
		// when the list is empty.
		if (this.getItemCount() > 0) {
			notSubmittedFrag.toggleGoBirdingMessage(true);
		} else {
			notSubmittedFrag.toggleGoBirdingMessage(false);
		}
	}

	/**
	 * Deletes every track of the submission and stops the TrackService only if one of those tracks
	 * had validity -1 and the service is running.
	 */
	private void deleteTracks(Submission forSubmission) {
		boolean shouldStop = false;

		List<LocationTrack> tracks = SQLite.select()
				.from(LocationTrack.class)
				.where(LocationTrack$Table.submissionID.eq(Long.valueOf(forSubmission._ID)))
				.queryList();

		for (LocationTrack track : tracks) {
			// Any single -1 track is enough to set shouldStop; the loop still goes on to delete
			// the remaining tracks.
			if (track.getValid() == -1) {
				shouldStop = true;
			}
			track.delete();
		}

		if (shouldStop && Utils.isServiceRunning(activity, TrackService.class)) {
			Intent trackerIntent = new Intent(activity, TrackService.class);
			activity.stopService(trackerIntent);
		}
	}

	private boolean isLive(Submission submission) {
		List<LocationTrack> pathGroup = SQLite.select()
				.from(LocationTrack.class)
				.where(LocationTrack$Table.submissionID.eq(Long.valueOf(submission._ID)))
				.queryList();

		// Only the last track in the query result is checked; a checklist with no tracks is never
		// live.
		if (pathGroup.size() > 0) {
			LocationTrack lastIndex = pathGroup.get(pathGroup.size() - 1);
			// A negative validity counts as live only while the TrackService is running.
			if (lastIndex.getValid() < 0) {
				if (Utils.isServiceRunning(activity, TrackService.class)) {
					return true;
				} else {
					// With the service stopped, the checklist's tracks are set to validity 1, so
					// later binds no longer see a negative marker for it.
					Utils.setTracksValidity(submission._ID, 1);
					return false;
				}
			}
		}
		return false;
	}

}
