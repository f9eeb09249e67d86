/*
 * Shows saved checklists (Submission rows) as swipeable list rows for either the not-submitted or
 * the submitted tab, and handles opening and deleting them. Each bind queries the DBFlow database
 * for the checklist's observation count and location tracks. A checklist counts as live only when
 * its newest track has a negative validity and TrackService is running. Tapping a row opens the
 * activity that matches its status. The delete button or a long press leads to a confirmation
 * dialog and then to deleteSubmission, which removes observations, tracks, metadata, the row and
 * possibly a generated location. One swipe flag is shared by all rows, and the constructor used
 * decides which tab fragment gets badge, message and recording-bar updates.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.fragments.TabbedMyChecklistsNotSubmittedFrag;
import edu.nornedor.birds.ebird.fragments.TabbedMyChecklistsSubmittedFrag;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.util.List;

import mobile.sarproj.com.layout.SwipeLayout;

public class DisplayTabbedMyChecklistsAdapterRecycler extends RecyclerView.Adapter<DisplayTabbedMyChecklistsAdapterRecycler.MyViewHolder> {

    /**
     * Set only by the constructors: true for the submitted tab. Every use of notSubmittedFrag or
     * submittedFrag is guarded by this flag, so the fragment field left null by the other
     * constructor is never touched.
     */
    private boolean isInSubmitted = false;

    private Activity activity;
    private List<Submission> submissions;
    /**
     * One flag for the whole adapter, not per row. Every bind resets it to false, an open in
     * direction 1 sets it, and onClose or closeSwiper clears it.
     */
    private boolean swipeOpenBoolean;
    private TabbedMyChecklistsNotSubmittedFrag notSubmittedFrag;
    private TabbedMyChecklistsSubmittedFrag submittedFrag;

    /**
     * Caches the row views of list_row_submission, so the layout must contain every id looked up
     * here.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textViewLocationName;
        public TextView textViewStartTime;
        public TextView textViewSpeciesCount;
        public TextView textViewStatus;
        public SwipeLayout swipeLayout;
        public ImageButton deleteButton;
        public RelativeLayout dragItem;

        public MyViewHolder(View view)
        {
            super(view);
            textViewLocationName = view.findViewById(R.id.textview_location_name);
            textViewStartTime = view.findViewById(R.id.textview_start_time);
            textViewSpeciesCount = view.findViewById(R.id.textview_count);
            textViewStatus = view.findViewById(R.id.textview_status);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            deleteButton = view.findViewById(R.id.delete_button_View);
            dragItem = view.findViewById(R.id.drag_item);
        }

    }

    /**
     * Constructor for the not-submitted tab. The list is kept by reference, so rows removed in
     * deleteSubmission also disappear from the caller's list.
     */
    public DisplayTabbedMyChecklistsAdapterRecycler(List<Submission> submissions, Activity activity, TabbedMyChecklistsNotSubmittedFrag tabbedMyChecklistsNotSubmittedFrag)
    {
        this.submissions = submissions;
        this.activity = activity;
        this.notSubmittedFrag = tabbedMyChecklistsNotSubmittedFrag;
        isInSubmitted = false;
    }

    /**
     * Constructor for the submitted tab. The status label is hidden in this tab and recording-bar
     * updates go to this fragment.
     */
    public DisplayTabbedMyChecklistsAdapterRecycler(List<Submission> submissions, Activity activity, TabbedMyChecklistsSubmittedFrag tabbedMyChecklistsSubmittedFrag)
    {
        this.submissions = submissions;
        this.activity = activity;
        this.submittedFrag = tabbedMyChecklistsSubmittedFrag;
        isInSubmitted = true;
    }

    /**
     * Every row uses the same layout; the view-type argument is ignored.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int parentType)
    {
        // not using viewType
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_submission, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        final Submission submission = submissions.get(holder.getAdapterPosition());
        // Any bind, including the full rebind done by closeSwiper, forgets that a swiper was open.
        swipeOpenBoolean = false;
        // isLive can write to the database: a recording track whose service has stopped gets its
        // tracks reset to validity 1.
        boolean isLive = isLive(submission);

        BirdingLocation location = submission.getLocation();
        if (location != null)
        {
            holder.textViewLocationName.setText(location.name);
        }
        else
        {
            // Placeholder for a checklist that has no location yet; openSubmission creates and
            // saves one when the row is tapped.
            holder.textViewLocationName.setText("????");
        }

        // The start time is interpreted in the checklist's own stored time zone before it is
        // formatted.
        holder.textViewStartTime.setText(EBirdUtils.submissionDateToString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone)));

        // Loads all observation rows of this checklist and uses the list size as the count, so a
        // query runs at every bind.
        int speciesCount = SQLite.select()
                .from(Observation.class)
                .where(Observation$Table.submissionId.eq(submission._ID))
                .queryList()
                .size();
        String speciesCountString = speciesCount + " " + activity.getString(R.string.species_reported);
        holder.textViewSpeciesCount.setText(speciesCountString);

        String status = EBirdUtils.mapEBirdSubmissionStatusToUserStatus(activity, submission.status);
        // The status label appears only in the not-submitted tab.
        if (!isInSubmitted)
        {
            holder.textViewStatus.setVisibility(View.VISIBLE);
            if (isLive)
            {
                // A live checklist replaces its stored status with an upper-case in-progress
                // label: white text (the "recording" colour) on track_blue, raised to elevation 4.
                holder.textViewStatus.setText(activity.getString(R.string.submission_status_in_progress).toUpperCase());
                holder.textViewStatus.setTextColor(getColorForStatus("recording"));
                holder.textViewStatus.setBackgroundColor(activity.getResources().getColor(R.color.track_blue));
                ViewCompat.setElevation(holder.textViewStatus, 4.0f);
            }
            else
            {
                // The background and elevation are set again here because a reused holder may
                // still show the live styling.
                holder.textViewStatus.setText(status);
                holder.textViewStatus.setTextColor(getColorForStatus(submission.status));
                holder.textViewStatus.setBackgroundColor(activity.getResources().getColor(R.color.bpWhite));
                ViewCompat.setElevation(holder.textViewStatus, 0.0f);
            }
        }
        else
        {
            holder.textViewStatus.setVisibility(View.GONE);
        }

        // The position is read when the button is clicked rather than at bind time, because rows
        // can shift after other deletions.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmSubmissionDelete(submission, holder.getLayoutPosition());
            }

        });

        // Opening a row while another swiper is open first rebinds every row through closeSwiper.
        // Only an open in direction 1 is then recorded as open.
        holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener()
        {
            @Override
            public void onOpen(int direction, boolean isContinuous)
            {
                if (swipeOpenBoolean)
                {
                    closeSwiper();
                }

                // only an opening in direction 1 counts as an open swiper
                if (direction == 1)
                {
                    swipeOpenBoolean = true;
                }

            }

            @Override
            public void onClose()
            {
                swipeOpenBoolean = false;
            }
        });

        // While a swiper is open, a tap only closes it; the checklist opens on the next tap.
        holder.dragItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(swipeOpenBoolean)
                {
                    closeSwiper();
                }
                else
                {
                    openSubmission(submission, holder.getLayoutPosition());
                }
            }
        });

        // A long press offers a one-item Delete menu that leads to the same confirmation as the
        // delete button. Returning true consumes the long press.
        holder.dragItem.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                DialogUtils.showSingleSelectDialog(activity, new String[]{activity.getString(R.string.delete)},new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        confirmSubmissionDelete(submission, holder.getLayoutPosition());
                    }
                });

                return true;
            }
        });

    }

    /**
     * Clears the shared flag and rebinds every row.
     */
    private void closeSwiper()
    {
        swipeOpenBoolean = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return submissions.size();
    }

    /**
     * Maps raw status strings to ARGB text colours. "recording" is the pseudo-status used for live
     * rows, and any unlisted status gets the grey default. The status must be non-null, because a
     * switch on a null String throws.
     */
    private int getColorForStatus(String status) {
        int color;
        switch (status) {
            case "unsubmitted":
                color = 0xFFDA7600;
                break;
            case "error":
                color = 0xFFCB0202;
                break;
            case "processing":
            case "waiting":
            case "queued":
            case "continued":
                color = 0xFF0077E5;
                break;
            case "recording":
                color = 0xFFFFFFFF;
                break;
            case "complete":
                color = 0xFF02A315;
                break;
            // The position of default does not matter: it is taken only when no case matches, so
            // "expired" and "canceled" still get 0xFF787878.
            default:
                color = 0xFF535353;
                break;
            case "expired":
            case "canceled":
                color = 0xFF787878;
                break;

        }
        return color;
    }

    /**
     * Only "complete" and "unsubmitted" open an activity. "error" shows an alert, and any other
     * status does nothing.
     */
    private void openSubmission(Submission submission, int position)
    {
        Intent intent;
        String status = submission.status;
        switch (status) {
            case "complete":
                intent = new Intent(activity, AcceptedSubmissionActivity.class);
                Utils.logEvent("Submitted_Checklist_Opened", new Bundle());
                break;
            case "unsubmitted":
                intent = new Intent(activity, SubmissionActivity.class);
                // TRACK_ENABLED is true only when TrackService is running and this checklist's
                // newest track is still recording. Every other case sends false.
                if (Utils.isServiceRunning(activity, TrackService.class)) {
                    if (isLive(submission)) {
                        intent.putExtra("TRACK_ENABLED", true);
                    } else {
                        intent.putExtra("TRACK_ENABLED", false);
                    }
                } else {
                    intent.putExtra("TRACK_ENABLED", false);
                }
                intent.putExtra("ORIGIN", 1);
                break;
            case "error":
                DialogUtils.alert(activity, null, activity.getString(R.string.submission_status_error_message));
                return;
            default:
                return;
        }

        // Both target activities receive the checklist id under this extra key.
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);

        if (submission.getLocation() != null) {
            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", submission.getLocation().name);
        } else {
            // A checklist with no location gets a saved placeholder at 0,0 for the current user,
            // with a timestamped "undetermined" name and a locationID of "RS" plus a number from
            // randomWithRange(10000, 99999). The submission is saved with it, so later binds show
            // its name. The "RS" prefix lets deleteSubmission remove the placeholder once no
            // checklist uses it.
            BirdingLocation birdingLocation = new BirdingLocation();
            birdingLocation.latitude = 0.0;
            birdingLocation.longitude = 0.0;
            birdingLocation.setUser(User.getCurrentUser(activity));
            birdingLocation.setNameWithTimestamp(activity.getString(R.string.undetermined));
            birdingLocation.locationID = "RS" + NumberUtils.randomWithRange(10000, 99999);
            birdingLocation.save();
            submission.setLocation(birdingLocation);
            submission.save();

            intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", birdingLocation.name);
        }

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_stay);

    }

    /**
     * The warning text depends on whether the checklist is unsubmitted. Delete passes the
     * click-time position on. Cancel rebinds the rows, which also clears the swipe flag.
     */
    private void confirmSubmissionDelete(final Submission submission, final int position) {
        int message = submission.status.equals("unsubmitted")  ? R.string.delete_unsubmitted_checklist_confirm : R.string.delete_checklist_confirm;
        String cannotUndo = activity.getString(message);

        final AlertDialog dialog = new AlertDialog
                .Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(cannotUndo)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        deleteSubmission(submission, position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        closeSwiper();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Deletes the child rows first (observations, tracks, submission metadata), then the
     * submission, then the in-memory row. After that it cleans up an orphaned placeholder location
     * and refreshes the UI.
     */
    private void deleteSubmission(Submission submission, int position) {
        List<Observation> observations = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(submission._ID)).queryList();
        for (Observation observation : observations) {
            observation.delete();
        }
        // If this checklist was still recording, deleteTracks also stops TrackService.
        deleteTracks(submission);
        SubMetaDataUtils.deleteSubMetaData(submission._ID);

        // The location and id are read before submission.delete(), which the loop below relies on.
        BirdingLocation location = submission.getLocation();
        long submissionId = submission._ID;

        submission.delete();
        // position can be stale if the list was reloaded while the dialog was open, so the row is
        // found as itself or, in a reloaded list, by its id (delete() zeroes the deleted one's id).
        for (int i = 0; i < submissions.size(); i++) {
            if (submissions.get(i) == submission || submissions.get(i)._ID == submissionId) {
                submissions.remove(i);
                break;
            }
        }

        // Only generated "RS" locations are removed, and only when no remaining submission
        // references their _ID. Example: a placeholder created in openSubmission and used only by
        // this checklist matches nothing after the delete, so it is deleted too.
        if ((location != null) && (location.locationID != null) && (location.locationID.startsWith("RS"))) {
            List<Submission> localSubmissions = SQLite.select().
                    from(Submission.class).where(Submission$Table._locationID.eq(location._ID)).queryList();

            if (localSubmissions == null || localSubmissions.isEmpty()) {
                location.delete();
            }
        }

        // Keeps the not-submitted tab's badge in line with the shrunken list.
        if (!isInSubmitted)
        {
            notSubmittedFrag.updateCheckListBadgeCount();
        }
        filterNotifyDataSetChanged();
    }

    /**
     * Rebinds all rows. In the not-submitted tab it passes true to toggleGoBirdingMessage while
     * rows remain and false when the list is empty.
     */
    public void filterNotifyDataSetChanged()
    {
        this.notifyDataSetChanged();
        if (!isInSubmitted)
        {
            if (getItemCount() > 0)
                notSubmittedFrag.toggleGoBirdingMessage(true);
            else
                notSubmittedFrag.toggleGoBirdingMessage(false);
        }
    }

    /**
     * Deletes every track of the checklist. If any track had validity -1 and TrackService is
     * running, it stops the service and tells the current tab's fragment to toggle its recording
     * bar.
     */
    private void deleteTracks(Submission submission)
    {
        List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submission._ID)).queryList();
        boolean inRecording = false;
        for(LocationTrack track : tracks)
        {
            if(track.getValid() == -1)
            {
                inRecording = true;
            }
            track.delete();
        }

        if (inRecording && Utils.isServiceRunning(activity, TrackService.class))
        {
            activity.stopService(new Intent(activity, TrackService.class));
            if (!isInSubmitted) {
                notSubmittedFrag.toggleRecordingBar();
            }else
            {
                submittedFrag.toggleRecordingBar();
            }
        }
    }

    /**
     * Checks only the last track in query order, where negative validity means recording. Example:
     * validities [1, -1] with the service running give true. With the service stopped they give
     * false, and setTracksValidity is called with 1 for this submission. No tracks always gives
     * false.
     */
    private boolean isLive(Submission submission)
    {
        boolean isLive = false;
        List<LocationTrack> tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submission._ID)).queryList();
        if (tracks.size() > 0)
        {
            LocationTrack track = tracks.get(tracks.size()-1);
            if(track.getValid() < 0)
            {
                if (Utils.isServiceRunning(activity, TrackService.class))
                {
                    isLive = true;
                }
                else
                {
                    Utils.setTracksValidity(submission._ID, 1);
                }
            }
        }

        return  isLive;
    }

}
