/*
 * The species list of the checklist review: count, name, breeding code, and markers for comments,
 * media and shared audio. Rows that block submitting are highlighted: a rare or high count without
 * comments, or distance band counts that do not add up to the count.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.fragments.SubmissionFragment;
import edu.nornedor.birds.ebird.util.BreedingCodeUtils;
import edu.nornedor.birds.ebird.util.DistanceBandUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReviewObservationTaxonViewHolderAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private int largestCount;
    private final List<ObservationTaxon> taxa;
    private final Map<String, Observation> observations;
    private final Fragment submissionFragment;
    private final boolean usingFullTaxonomy;
    private final long submissionId;
    private final Map<String, String> hebrewCodes;
    private Set<String> speciesWithAudio = new HashSet<>();

    /**
     * @param portalId     the checklist's portal; the rows look the same in every portal
     * @param largestCount the largest count of the list, which sets the width of the count column;
     *                     0 to work it out from the taxa
     * @param taxa         the checked taxa of the session; the list is sorted in place
     * @param observations the session's observations by species code
     * @param submissionFragment the checklist's SubmissionFragment, which opens a species' details
     */
    public ReviewObservationTaxonViewHolderAdapter(FragmentActivity activity, String portalId, int largestCount,
                                                   List<ObservationTaxon> taxa, Map<String, Observation> observations,
                                                   Fragment submissionFragment, boolean usingFullTaxonomy,
                                                   long submissionId) {
        this.activity = activity;
        this.largestCount = largestCount;
        this.taxa = taxa;
        this.observations = observations;
        this.submissionFragment = submissionFragment;
        this.usingFullTaxonomy = usingFullTaxonomy;
        this.submissionId = submissionId;
        this.hebrewCodes = BreedingCodeUtils.getHebrewCodes();
        accessAndSort();
    }

    /**
     * Takes count, comments, breeding code and distance bands from the stored observations (the
     * details sheet writes those), puts the taxa in taxonomic order and redraws, with the markers
     * worked out again for the current protocol.
     */
    public void accessAndSort() {
        int largest = 0;
        for (ObservationTaxon taxon : taxa) {
            Observation observation = observations == null ? null : observations.get(taxon.speciesCode);
            if (observation != null) {
                taxon.count = observation.count;
                taxon.comments = observation.comments;
                taxon.breedingCode = observation.breedingCode;
                taxon.extraCounts = observation.extraCounts;
            }
            if (taxon.count != null && taxon.count > largest) {
                largest = taxon.count;
            }
        }
        if (largestCount == 0) {
            largestCount = largest;
        }
        Collections.sort(taxa, new Comparator<ObservationTaxon>() {
            @Override
            public int compare(ObservationTaxon lhs, ObservationTaxon rhs) {
                return Float.compare(lhs.taxonOrder, rhs.taxonOrder);
            }
        });
        refreshAudioData();
    }

    /**
     * Re-reads which species have shared audio on this checklist, after audio was added or
     * removed.
     */
    public void refreshAudioData() {
        speciesWithAudio = new HashSet<>(new SharedAudioListManager(activity).getSpeciesCodesWithAudio(submissionId));
        notifyDataSetChanged();
    }

    /**
     * Whether a rare or high count still lacks the comments it needs; never with the full
     * taxonomy, which has no regional limits.
     */
    public boolean toggleRareNotice() {
        for (ObservationTaxon taxon : taxa) {
            if (needsComments(taxon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any species' distance band counts differ from its count under the current protocol.
     */
    public boolean toggleDistanceNotice() {
        String protocolId = currentProtocolId();
        for (ObservationTaxon taxon : taxa) {
            if (bandsDoNotMatch(taxon, protocolId)) {
                return true;
            }
        }
        return false;
    }

    private boolean needsComments(ObservationTaxon taxon) {
        return !usingFullTaxonomy && (taxon.rare || taxon.highCount) && taxon.count != null
                && (taxon.comments == null || taxon.comments.length() == 0);
    }

    private boolean bandsDoNotMatch(ObservationTaxon taxon, String protocolId) {
        if (protocolId == null || !DistanceBandUtils.showDistanceBands(protocolId)) {
            return false;
        }
        String count = taxon.count == null ? "" : String.valueOf(taxon.count);
        try {
            return !DistanceBandUtils.checkDistanceBandsMatchTotal(count, taxon.extraCounts, protocolId);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The protocol chosen on the review screen, which is saved only on submit; the stored one
     * otherwise.
     */
    private String currentProtocolId() {
        if (activity instanceof SubmissionActivity) {
            return ((SubmissionActivity) activity).protocolId;
        }
        Submission submission = SQLite.select().from(Submission.class)
                .where(Submission$Table._ID.eq(submissionId)).querySingle();
        return submission == null ? null : submission.protocolId;
    }

    @Override
    public int getCount() {
        return taxa.size();
    }

    @Override
    public ObservationTaxon getItem(int position) {
        return taxa.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ObservationTaxon taxon = taxa.get(position);
        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.list_row_accepted_checklist_item, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The count column is as wide as the largest count needs, the same on every row.
        holder.count.getLayoutParams().width = Utils.convertDpToPx(
                largestCount > 99999 ? 72 : largestCount > 9999 ? 62 : 52, metrics);
        holder.count.setText(EBirdUtils.stringCount(taxon.count));
        holder.speciesName.setText(taxon.speciesName);

        BreedingCode breedingCode = null;
        if (taxon.breedingCode != null && taxon.breedingCode.length() > 0 && !taxon.breedingCode.equals("null")) {
            breedingCode = SQLite.select().from(BreedingCode.class)
                    .where(BreedingCode$Table.breedCodeID.eq(taxon.breedingCode)).querySingle();
        }
        if (breedingCode != null) {
            // Israeli users see the Hebrew code, others the first two letters of the code name.
            holder.breedingCode.setText(Locale.getDefault().getISO3Country().equals("ISR")
                    ? hebrewCodes.get(breedingCode.getBreedCodeID())
                    : breedingCode.getName().substring(0, Math.min(2, breedingCode.getName().length())).trim());
            BreedingCodeUtils.setBreedingCodeColour(activity, breedingCode.getDisplayOrder(), holder.breedingCode);
            holder.breedingCodeHolder.setVisibility(View.VISIBLE);
        } else {
            holder.breedingCode.setText("");
            holder.breedingCodeHolder.setVisibility(View.GONE);
        }

        boolean hasComments = taxon.comments != null && taxon.comments.length() > 0;
        holder.comment.setVisibility(hasComments ? View.VISIBLE : View.GONE);
        holder.photo.setVisibility(taxon.getPhotoCount() > 0 ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(taxon.getVideoCount() > 0 ? View.VISIBLE : View.GONE);
        holder.audio.setVisibility(taxon.getAudioCount() > 0 || speciesWithAudio.contains(taxon.speciesCode)
                ? View.VISIBLE : View.GONE);

        final String warning = warningFor(taxon);
        holder.row.setBackgroundColor(ContextCompat.getColor(activity, warning != null
                ? R.color.base_color_surface_container_warning : R.color.base_color_surface_default));
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetails(taxon, warning);
            }
        });
        return row;
    }

    /**
     * The text that tells what to fix on this row, or null when nothing blocks it.
     */
    private String warningFor(ObservationTaxon taxon) {
        if (needsComments(taxon)) {
            return activity.getString(taxon.rare ? R.string.add_comments_text_rare : R.string.add_comments_text_high_counts);
        }
        if (bandsDoNotMatch(taxon, currentProtocolId())) {
            return activity.getString(R.string.fix_band_count_alert);
        }
        return null;
    }

    /**
     * Count, breeding code and comments of the species, and what to fix; "Details" opens the
     * species sheet of the checklist to fix it there.
     */
    private void showDetails(final ObservationTaxon taxon, String warning) {
        Context context = activity;
        String number = EBirdUtils.stringCount(taxon.count);
        StringBuilder details = new StringBuilder(context.getString(R.string.number_observed)).append(": ")
                .append("X".equals(number) ? context.getString(R.string.uncountable) : number);
        if (taxon.comments != null && taxon.comments.length() > 0) {
            details.append("\n\n").append(context.getString(R.string.details)).append(": ").append(taxon.comments);
        }
        if (warning != null) {
            details.append("\n\n").append(warning);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded)
                .setTitle(taxon.speciesName)
                .setMessage(details.toString())
                .setPositiveButton(R.string.ok, null);
        if (submissionFragment instanceof SubmissionFragment) {
            builder.setNeutralButton(R.string.details, (dialog, which) ->
                    ((SubmissionFragment) submissionFragment).openObsDialogFromIntent(taxon.speciesCode));
        }
        builder.show();
    }

    private static class ViewHolder {
        private final LinearLayout row;
        private final TextView count;
        private final TextView speciesName;
        private final LinearLayout breedingCodeHolder;
        private final TextView breedingCode;
        private final ImageView comment;
        private final ImageView photo;
        private final ImageView video;
        private final ImageView audio;

        private ViewHolder(View view) {
            row = view.findViewById(R.id.accepted_species_holder);
            count = view.findViewById(R.id.textview_count);
            speciesName = view.findViewById(R.id.textview_species_name);
            breedingCodeHolder = view.findViewById(R.id.holder_breedingcode);
            breedingCode = view.findViewById(R.id.textview_accepted_breeding_code);
            comment = view.findViewById(R.id.imageview_accepted_comment);
            photo = view.findViewById(R.id.acceptedMediaPhoto);
            video = view.findViewById(R.id.acceptedMediaVideo);
            audio = view.findViewById(R.id.acceptedMediaAudio);
        }
    }
}
