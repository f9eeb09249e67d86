/*
 * Adapter that lists submitted checklist summaries in a RecyclerView and opens the full checklist
 * when a row is tapped. The list is sorted in place by a stored key and order when the adapter is
 * built and whenever a new list is supplied. Each bind shows either a shimmer placeholder or the
 * real row, depending on an adapter-wide flag toggled by showShimmer. A tap opens the checklist if
 * it is already stored locally. Otherwise it obtains an auth token, downloads the checklist as a
 * JSON array, hands each element to SubmissionUtils and then opens it through openSubmission.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryCountryComparator;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryCountyComparator;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryDateComparator;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryNameComparator;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryStateComparator;
import edu.nornedor.birds.ebird.fragments.MyChecklistsSubmittedFrag;
import edu.nornedor.birds.ebird.models.SubmissionSummary;
import edu.nornedor.birds.ebird.operations.GenericDownloadWithAuthToken;
import edu.nornedor.birds.ebird.util.BreedingCodeUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mobile.sarproj.com.layout.SwipeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyChecklistsTabbedSubmittedAdapterRecycler extends RecyclerView.Adapter<MyChecklistsTabbedSubmittedAdapterRecycler.MyViewHolder> {

    private Activity activity;
    private MyChecklistsSubmittedFrag submittedFrag;
    private java.util.List<SubmissionSummary> submissionSummaries;
    /**
     * swipeOpenBoolean is a single flag shared by every row, not one per row. shimmerBoolean is
     * set true in the constructor, so rows show placeholders until showShimmer(false) is called.
     */
    private boolean swipeOpenBoolean, shimmerBoolean;
    private String locale;
    private HashMap<String, Portal> allPortalsMap;
    private HashMap<String, BirdingLocation> allBirdingLocationsMap;
    private int sortByOption = 0;                                                                     // default sort order = 0
    private int sortChoice = 0;                                                                       // default sort key = 0 == datetime
    /**
     * This is the key set of the map returned by getHebrewCodes, computed once per adapter and
     * passed with every downloaded checklist element to handleSubChecklistJSON.
     */
    private Set<String> knownCodes = BreedingCodeUtils.getHebrewCodes().keySet();

    /**
     * Keeps the caller's list reference rather than a copy and re-sorts it with the current key
     * and order, so fresh data keeps the user's chosen ordering; sortBy notifies on its own, and
     * the extra notify redraws again.
     */
    public void updateListOfSummaries(java.util.List<SubmissionSummary> summaries) {
        this.submissionSummaries = summaries;
        sortBy(sortChoice, sortByOption);
        notifyDataSetChanged();
    }

    /**
     * Caches the views of one list_row_submission_submitted row so binding does not repeat the
     * lookups; swiping is switched off on every holder when it is created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewLocationName, textViewLocationRegion, textViewSpeciesCount, textViewStartDate,
                textViewStartTime;
        public RelativeLayout dragItem, countContainer;
        public SwipeLayout swipeLayout;
        public ShimmerFrameLayout shimmerContainer;
        public ImageView projectIcon, sharedIcon;

        public MyViewHolder(View view) {
            super(view);
            textViewLocationName = (TextView) view.findViewById(R.id.textview_location_name);
            textViewLocationRegion = (TextView) view.findViewById(R.id.textview_location_region);
            textViewStartDate = (TextView) view.findViewById(R.id.textview_start_date);
            textViewStartTime = (TextView) view.findViewById(R.id.textview_start_time);
            textViewSpeciesCount = (TextView) view.findViewById(R.id.textview_count);
            countContainer = (RelativeLayout) view.findViewById(R.id.count_countainer);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            swipeLayout.setEnabledSwipe(false);
            dragItem = (RelativeLayout) view.findViewById(R.id.drag_item);
            projectIcon = view.findViewById(R.id.project_icon);
            sharedIcon = view.findViewById(R.id.shared_icon);
            shimmerContainer = view.findViewById(R.id.shimmer_view_container);
        }
    }

    /**
     * The list is sorted before activity is assigned, and sortBy mutates the passed list in place.
     * The taxonomy language preference is read once here, falling back to "en_US" when it is
     * unset.
     */
    public MyChecklistsTabbedSubmittedAdapterRecycler(java.util.List<SubmissionSummary> summaries, Activity activity1,
                                                      MyChecklistsSubmittedFrag myChecklistsSubmittedFrag,
                                                      int sortBy, int sortOrder, HashMap<String, Portal> portalsMap,
                                                      HashMap<String, BirdingLocation> birdingLocationsMap) {
        submissionSummaries = summaries;
        this.sortByOption = sortOrder;
        this.sortChoice = sortBy;
        sortBy(sortBy, sortOrder);
        activity = activity1;
        submittedFrag = myChecklistsSubmittedFrag;
        shimmerBoolean = true;
        locale = Utilities.getPrefs(activity1).getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language",
                "en_US");
        allPortalsMap = portalsMap;
        allBirdingLocationsMap = birdingLocationsMap;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_submission_submitted, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The position is taken from the holder rather than the parameter and captured as final,
        // so the click and download callbacks later open the row at its bind-time position.
        final int pos = holder.getAdapterPosition();
        final SubmissionSummary submissionSummary = submissionSummaries.get(pos);
        // Both visibilities are set on every bind because recycled holders keep whatever state the
        // previous bind left.
        if (!shimmerBoolean) {
            holder.shimmerContainer.setVisibility(View.GONE);
            holder.swipeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.shimmerContainer.setVisibility(View.VISIBLE);
            holder.swipeLayout.setVisibility(View.GONE);
        }
        // Every bind clears the adapter-wide swipe flag, so a full rebind from closeSwiper or
        // showShimmer also forgets any open swipe.
        swipeOpenBoolean = false;
        holder.textViewLocationName.setText(submissionSummary.name);
        // Date and time both come from startTime converted with the summary's own time zone id, so
        // tz must be non-null; the same conversion is run twice, once for the date text and once
        // for the time text.
        holder.textViewStartDate.setText(EBirdUtils.checklistsViewDateToString(
                EBirdUtils.getTimeZoneIndependentDateString(submissionSummary.startTime, submissionSummary.tz.getID())));
        String tzTime = EBirdUtils.submissionDateToTimeString(
                EBirdUtils.getTimeZoneIndependentDateString(submissionSummary.startTime, submissionSummary.tz.getID()));
        holder.textViewStartTime.setText(tzTime);
        // The time text is still filled in but hidden when the summary has no time element, so
        // only the date shows.
        if (!submissionSummary.hasTimeElement)                                                        // No Reliable Start Time
            holder.textViewStartTime.setVisibility(View.GONE);
        else holder.textViewStartTime.setVisibility(View.VISIBLE);
        holder.textViewSpeciesCount.setText(String.valueOf(submissionSummary.numSpecies));
        Drawable border = activity.getResources().getDrawable(R.drawable.border_8rad_info_filled, null);
        holder.countContainer.setBackground(border);
        if (submissionSummary.inProject) holder.projectIcon.setVisibility(View.VISIBLE);
        else holder.projectIcon.setVisibility(View.GONE);
        // The shared icon appears only for a non-null groupId starting with "G", so "G12" shows it
        // while "S12" or null hides it.
        if (submissionSummary.groupId != null) {
            if (submissionSummary.groupId.startsWith("G"))
                holder.sharedIcon.setVisibility(View.VISIBLE);
            else
                holder.sharedIcon.setVisibility(View.GONE);
        } else holder.sharedIcon.setVisibility(View.GONE);
        // The summary's own region text is the default; a stored BirdingLocation with the same
        // locId overrides it.
        String region = submissionSummary.getRegionNameFormatted();
        BirdingLocation location = allBirdingLocationsMap.get(submissionSummary.locId);
        if (location != null) {
            region = location.getRegionNameFormatted();
        }
        holder.textViewLocationRegion.setText(region);
        // The region line is hidden when the text is exactly four characters long or contains the
        // literal "null". For example, "US-NY" has five characters and stays visible.
        if ((region.length() == 4) || (region.contains("null")))
            holder.textViewLocationRegion.setVisibility(View.GONE);
        else holder.textViewLocationRegion.setVisibility(View.VISIBLE);
        // Opening a swipe while the shared flag is already set closes it through a full rebind;
        // only direction 1 marks a swipe as open.
        holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
            @Override
            public void onOpen(int direction, boolean isContinuous) {
                if (swipeOpenBoolean) closeSwiper();
                if (direction == 1) swipeOpenBoolean = true;
            }

            @Override
            public void onClose() {
                swipeOpenBoolean = false;
            }
        });
        holder.dragItem.setOnClickListener(new View.OnClickListener() {                               // handles JSON download
            @Override
            public void onClick(View view) {
                // While a swipe is open, a tap only closes it and does not open the checklist.
                if (swipeOpenBoolean) closeSwiper();
                else {
                    // The local check is keyed by uploadId; only when it fails does the network
                    // path below run.
                    if (SubmissionUtils.submissionExists(submissionSummary.uploadId)) openSubmission(submissionSummary.uploadId, pos);
                    else {
                        Log.d(submissionSummary.uploadId + " not on device yet... need to download, process, save and display");
                        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken(
                                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity,
                                new AuthenticationManager.OnAuthTokenObtainedListener() {
                                    @Override
                                    public void onAuthTokenObtained(String authToken) {
                                        // The request URL is built from the summary's uploadId
                                        // alone.
                                        String url = NetworkUtils.urlForRequest_SubIdBatch(submissionSummary.uploadId);
                                        GenericDownloadWithAuthToken download = new GenericDownloadWithAuthToken(
                                                activity, url, authToken);
                                        GenericDownloadWithAuthToken.VolleyCallback callback = new GenericDownloadWithAuthToken.VolleyCallback() {
                                            @Override
                                            public void onSuccess(String url) {
                                                try {
                                                    JSONArray array = new JSONArray(url);
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject object = array.getJSONObject(j);
                                                        SubmissionUtils.handleSubChecklistJSON(activity, object, allPortalsMap,
                                                                allBirdingLocationsMap, knownCodes);
                                                    }
                                                    // The row is refreshed at its current adapter
                                                    // position, but openSubmission still receives the
                                                    // position captured at bind time.
                                                    notifyItemChanged(holder.getAdapterPosition());
                                                    openSubmission(submissionSummary.uploadId, pos);
                                                } catch (JSONException e) {
                                                    // A malformed response is logged and the user is
                                                    // shown an error instead of the checklist.
                                                    Log.e("Could not parse checklist download: " + e.getMessage());
                                                    // A parse failure skips both the refresh and
                                                    // openSubmission, so only the error dialog appears.
                                                    MaterialDialogUtils.materialAlert(activity, R.string.dialog_downloading_checklist_error_title,
                                                            R.string.generic_download_error);
                                                }
                                            }
                                        };
                                        // The callback is passed before the request runs, so
                                        // success handling happens only after the string arrives.
                                        download.grabStringData(callback, false);
                                    }

                                    @Override
                                    public void onAuthTokenObtainFailed() {
                                        // Without a token, nothing is downloaded; the dialog's
                                        // button dismisses it and starts AuthenticationActivity so
                                        // the user can sign in.
                                        Log.e("No Authentication Token available");
                                        MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                                                activity.getString(R.string.authentication_full_error_text),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        Intent authenticationIntent = new Intent(activity,
                                                                AuthenticationActivity.class);
                                                        activity.startActivity(authenticationIntent);
                                                    }
                                                });
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Switches every row between placeholder and content at once by rebinding the whole list.
     */
    public void showShimmer(boolean b) {
        shimmerBoolean = b;
        notifyDataSetChanged();
    }

    /**
     * Resets the shared flag and rebinds every row, because the adapter does not keep track of
     * which row's swipe is open.
     */
    private void closeSwiper() {
        swipeOpenBoolean = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return submissionSummaries.size();
    }

    /**
     * Appends to the existing list without re-sorting, so new items keep the order given and land
     * after the sorted ones; the held list must accept addAll.
     */
    public void addNewItems(java.util.List<SubmissionSummary> submissionSummaries1) {
        this.submissionSummaries.addAll(submissionSummaries1);
        notifyDataSetChanged();
    }

    /**
     * The fragment is told the position before anything else, then the stored submission is loaded
     * by uploadId. Only "complete" and "error" statuses lead anywhere, and any other status does
     * nothing.
     */
    private void openSubmission(String uploadId, int adapterPosition) {
        submittedFrag.setAdapterPosition(adapterPosition);
        Submission submission = SubmissionUtils.getSubmissionFromUploadId(uploadId);
        switch (submission.status) {
            case "complete":
                final Intent intent = new Intent(activity, AcceptedSubmissionActivity.class);
                Utils.logEvent("Submitted_Checklist_Opened", new Bundle());
                // The accepted-submission screen receives the local record id plus a location
                // name, so a name is guaranteed on both branches below.
                intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
                if (submission.getLocation() != null)
                    intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", submission.getLocation().name);
                else {
                    // A submission without a location gets a placeholder one at latitude and
                    // longitude 0.0, owned by the current user. It is named from the undetermined
                    // string with a timestamp and given an id of "RS" plus randomWithRange(10000,
                    // 99999). Both the location and the submission are saved, so later opens find
                    // the location already set.
                    BirdingLocation location = new BirdingLocation();
                    location.latitude = 0.0;
                    location.longitude = 0.0;
                    location.setUser(User.getCurrentUser(activity));
                    location.setNameWithTimestamp(activity.getString(R.string.undetermined));
                    location.locationID = "RS" + NumberUtils.randomWithRange(10000, 99999);
                    location.save();
                    submission.setLocation(location);
                    submission.save();
                    intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", location.name);
                }
                activity.startActivity(intent);
                break;
            case "error":
                // The error status only shows a message; no activity is started.
                MaterialDialogUtils.materialAlert(activity, null,
                        activity.getString(R.string.submission_status_error_message));
                break;
        }
    }

    /**
     * Sorts the held list in place, which also reorders the caller's list. Keys 0 to 4 pick date,
     * name, county, state or country comparators, each given the order value. Any other key leaves
     * the order unchanged, but the list is still redrawn.
     */
    public void sortBy(int sortKey, int sortOrder) {
        switch (sortKey) {
            case 0:
                Collections.sort(submissionSummaries,
                        new SubmissionSummaryDateComparator(sortOrder));
                break;
            case 1:
                Collections.sort(submissionSummaries,
                        new SubmissionSummaryNameComparator(sortOrder));
                break;
            case 2:
                Collections.sort(submissionSummaries,
                        new SubmissionSummaryCountyComparator(sortOrder));
                break;
            case 3:
                Collections.sort(submissionSummaries,
                        new SubmissionSummaryStateComparator(sortOrder));
                break;
            case 4:
                Collections.sort(submissionSummaries,
                        new SubmissionSummaryCountryComparator(sortOrder));
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Maps a submission status string to an opaque ARGB colour, since every value has the 0xFF
     * alpha byte. Several statuses share one colour, and unlisted statuses fall to the default
     * gray; a null status would make the string switch throw.
     */
    private int getColorForStatus(String status) {
        int result;
        switch (status) {
            case "waiting":
            case "processing":
            case "queued":
            case "continued":
                // blue
                result = 0xFF0077E5;
                break;
            // gray
            case "expired":
            case "canceled":
                result = 0xFF787878;
                break;
            // red
            case "error":
                result = 0xFFCB0202;
                break;

            case "unsubmitted":
                result = 0xFFDA7600;
                break;
            // muted green
            case "complete":
                result = 0xFF02A315;
                break;

            case "recording":
                result = 0xFFFFFFFF; // white
                break;

            default:
                result = 0xFF535353; // gray
                break;
        }
        return result;
    }

}
