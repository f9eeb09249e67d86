/*
 * Binds each DisplaySubmission to a list row showing its location name, formatted start time,
 * species count and a user-facing status. The status text comes from EBirdUtils, while the text
 * colour is picked from the raw status string by getColorForStatus. getView inflates a row only
 * when no recycled view is given.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.List;

public class DisplaySubmissionArrayAdapter extends ArrayAdapter<DisplaySubmission> {

    private Context context;
    private List<DisplaySubmission> submissions;

    public DisplaySubmissionArrayAdapter(Context context, int textViewResourceId, List<DisplaySubmission> submissions) {
        super(context, textViewResourceId, submissions);
        this.context = context;
        this.submissions = submissions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_submission, parent, false);
        }

        DisplaySubmission submission = submissions.get(position);

        TextView textViewLocationName = (TextView) convertView.findViewById(R.id.textview_location_name);
        textViewLocationName.setText(submission.locationName);

        TextView textViewStartTime = (TextView) convertView.findViewById(R.id.textview_start_time);
        textViewStartTime.setText(EBirdUtils.submissionDateToString(submission.startTime));

        TextView textViewSpeciesCount = (TextView) convertView.findViewById(R.id.textview_count);
        // Joins the number and the localized label with a space, e.g. a speciesCount of 12 gives
        // "12 " followed by the species_reported string.
        String speciesCountString = submission.speciesCount + " " + context.getString(R.string.species_reported);
        textViewSpeciesCount.setText(speciesCountString);

        TextView textViewStatus = (TextView) convertView.findViewById(R.id.textview_status);
        // Text and colour are two separate mappings of the same raw status, so a new status value
        // needs handling in both places.
        String userFacingStatus = EBirdUtils.mapEBirdSubmissionStatusToUserStatus(context, submission.status);
        textViewStatus.setText(userFacingStatus);
        textViewStatus.setTextColor(getColorForStatus(submission.status));

        return convertView;
    }

    /**
     * Maps raw status strings to six opaque colours. Queued, waiting, processing and continued
     * share one; canceled and expired share another; any unlisted string gets the default, e.g.
     * "waiting" is coloured like "queued". Matching is exact and case-sensitive, and a null status
     * throws NullPointerException from the String switch.
     */
    private int getColorForStatus(String status) {
        int color;
        switch (status) {
            case "queued":
            case "waiting":
            case "processing":
            case "continued":
                color = 0xff0077e5;
                break;
            case "error":
                color = 0xffcb0202;
                break;
            case "unsubmitted":
                color = 0xffda7600;
                break;
            case "canceled":
            case "expired":
                color = 0xff787878;
                break;
            case "complete":
                color = 0xff02a315;
                break;
            default:
                color = 0xff535353;
                break;
        }
        return color;
    }
}
