/*
 * Lists a submission's metadata questions as RecyclerView rows and lets the user answer each one
 * in a modal dialog, reading and writing answers through DBFlow tables. The constructor moves the
 * complete-breeding question to the top and caches the required field ids for the submission.
 * onBindViewHolder queries the stored answers for each question and shows a summary, a prompt or a
 * required-field warning, depending on review mode. Tapping a row builds a dialog whose option
 * views (sliders, checkboxes or radio buttons) are chosen by question id. Those builders fill
 * shared fields (surveyedValue, habitatScores, checkedItems, rb) that the Done handler later
 * reads, so a builder must run before Done is handled; Done then stores the answers, rebinds the
 * list and dismisses the dialog.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter class to populate submission meta data details.
 */
public class SubMetaDataRecyclerAdapter
        extends RecyclerView.Adapter<SubMetaDataRecyclerAdapter.MyViewHolder> {

    private Activity activity;
    private List<SubMetaData> smd;
    /**
     * Total label built by createSlidersView; the seek bar listener rewrites and recolours it on
     * each ground cover slider change.
     */
    private TextView sliderSum;
    /**
     * Counter view of the last slider built; for the single surveyed slider the listener writes
     * the live percentage into it.
     */
    private TextView surveyedTextView;
    /**
     * Percentage chosen on the surveyed slider, computed as progress times step, and stored as the
     * answer value when Done is pressed.
     */
    private int surveyedValue;
    /**
     * Percentage per ground cover slider, keyed by the slider's view id as a string; summed both
     * for the total label and for the Done check.
     */
    private HashMap<String, Integer> habitatScores;
    /**
     * Counter view per ground cover slider, using the same string keys as habitatScores.
     */
    private HashMap<String, TextView> habitatTextViews;
    /**
     * View ids of checked checkboxes (list position plus one); a TreeSet, so Done walks them in
     * ascending order.
     */
    private Set<Integer> checkedItems;
    private DisplayMetrics dm;
    /**
     * Only the most recently shown dialog is referenced; each row tap replaces it.
     */
    private Dialog metaDataQuestionDialog;
    private Submission theSub;
    private boolean inReview;
    /**
     * Radio buttons of the current dialog, indexed like the options list, so rb[j] matches
     * smdoList.get(j).
     */
    private RadioButton[] rb;
    /**
     * Question ids that are required for this submission; they decide the warning state in review
     * and the optional or required marker.
     */
    private ArrayList<String> requiredSubAuxFields;
    /**
     * Optional callback run after the question dialog is closed through
     * dismissMetaDataQuestionDialog.
     */
    private Runnable dialogDismissRunnable;

    /**
     * Constructor for adapter
     *
     * @param activity   activity
     * @param smd        submission metadata
     * @param theSub     submission
     * @param inReview   is in review or not
     */
    public SubMetaDataRecyclerAdapter(Activity activity,
                                      List<SubMetaData> smd,
                                      Submission theSub,
                                      boolean inReview) {
        // Sorting changes the passed list itself, so the caller's list is reordered too.
        sortSubMetaDataList(smd);
        this.activity = activity;
        this.smd = smd;
        this.theSub = theSub;
        this.inReview = inReview;
        requiredSubAuxFields = new ArrayList<>();
        // Copies the required ids from the submission's projects into a list of the adapter's own.
        requiredSubAuxFields.addAll(ProjectUtils.getCombinedProjectRequiredSubAuxFields(theSub));
        dm = this.activity.getResources().getDisplayMetrics();
    }

    /**
     * Setter for dialog dismiss runnable
     * Will be called once dialog is dismissed
     */
    public void setDialogDismissRunnable(Runnable dialogDismissRunnable) {
        // Run only from dismissMetaDataQuestionDialog, after an actual dismissal.
        this.dialogDismissRunnable = dialogDismissRunnable;
    }

    /**
     * Sort metadata so completebreeding is moved to the top
     *
     * @param smd submission metadata
     */
    private void sortSubMetaDataList(List<SubMetaData> smd) {
        // cbIndex stays 0 when no complete-breeding entry exists, which is treated the same as
        // already being first, so nothing moves.
        int cbIndex = 0;
        // The loop does not stop early, so if several entries match, the last one is moved; an
        // entry with a null id throws a NullPointerException on equals.
        for (int i=0; i<smd.size(); i++) {
            SubMetaData t = smd.get(i);
            if (t.id.equals("completebreeding")) {
                cbIndex = i;
            }
        }

        if (cbIndex != 0) {
            // Example: ids [wind, tide, completebreeding] give cbIndex 2, and remove plus add(0)
            // turns the list into [completebreeding, wind, tide] with the others shifted right in
            // order.
            SubMetaData o = smd.get(cbIndex);
            smd.remove(cbIndex);
            smd.add(0, o);
        }
    }

    @NonNull
    @Override
    public SubMetaDataRecyclerAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Review mode and active entry mode use different row layouts; the holder looks up the
        // same view ids in both.
        if (inReview) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.checklist_details_item_review,
                            parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.checklist_detail_item_active,
                            parent, false);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SubMetaDataRecyclerAdapter.MyViewHolder holder, int position) {
        // Reads the item through the holder's current adapter position rather than the position
        // argument.
        final SubMetaData subMetaData = smd.get(holder.getAdapterPosition());

        // Both branches set both weights because holders are recycled; a row that skipped this
        // would keep the widths from whatever question it last showed. Complete breeding gets a
        // wide title (0.8) and narrow data (0.2); the others get 0.3 and 0.7.
        if (Objects.equals(subMetaData.id, "completebreeding")) {
            LinearLayout.LayoutParams detailsTitleParams = (LinearLayout.LayoutParams) holder.detailsTitle.getLayoutParams();
            detailsTitleParams.weight = 0.8f;
            holder.detailsTitle.setLayoutParams(detailsTitleParams);
            LinearLayout.LayoutParams detailsDataParams = (LinearLayout.LayoutParams) holder.detailsData.getLayoutParams();
            detailsDataParams.weight = 0.2f;
            holder.detailsData.setLayoutParams(detailsDataParams);
        } else {
            LinearLayout.LayoutParams detailsTitleParams = (LinearLayout.LayoutParams) holder.detailsTitle.getLayoutParams();
            detailsTitleParams.weight = 0.3f;
            holder.detailsTitle.setLayoutParams(detailsTitleParams);
            LinearLayout.LayoutParams detailsDataParams = (LinearLayout.LayoutParams) holder.detailsData.getLayoutParams();
            detailsDataParams.weight = 0.7f;
            holder.detailsData.setLayoutParams(detailsDataParams);
        }

        // All options of this question; the list is captured by the row's click listener, and its
        // indexes are what the dialog builders and the Done handler use.
        final List<SubMetaDataOption> smdoList = SQLite.select()
                .from(SubMetaDataOption.class)
                .where(SubMetaDataOption$Table.questionIdKey.eq(subMetaData.questionIdKey))
                .queryList();

        // Stored answers for this submission and question; multi-select and ground cover questions
        // can have several rows.
        final List<SubMetaDataStore> smsList = SQLite.select()
                .from(SubMetaDataStore.class)
                .where(SubMetaDataStore$Table.submissionID.eq(theSub._ID))
                .and(SubMetaDataStore$Table.questionIdKey.eq(subMetaData.questionIdKey))
                .queryList();

        // At least one stored answer: build a summary line per answer.
        if (smsList.size() > 0) {
            holder.detailsTitle.setText(subMetaData.label);

            StringBuilder m = new StringBuilder();
            for (SubMetaDataStore sms : smsList) {
                // Looks up the option each stored answer points at to get its label; only the
                // surveyed branch below does not use it.
                SubMetaDataOption smo = SQLite.select()
                        .from(SubMetaDataOption.class)
                        .where(SubMetaDataOption$Table.questionIdKey.eq(sms.questionIdKey))
                        .and(SubMetaDataOption$Table.optionIdKey.eq(sms.optionIdKey))
                        .orderBy(SubMetaDataOption$Table.displayOrder, true)
                        .querySingle();

                // Example outputs: surveyed with value 40 gives "40%"; ground cover with value 30
                // gives "30% - " plus the option label; a numbered option with optionIdKey 2 gives
                // "3 - " plus its label, so the shown number is one-based.
                if (subMetaData.id.equals("surveyed")) {
                    // Surveyed
                    m.append(String.format("%d%s", sms.value, "%"));
                } else if (subMetaData.id.equals("groundcover")) {
                    // Ground cover
                    m.append(String.format("%d%s - %s", sms.value, "%", smo.label + "\n"));
                } else if (subMetaData.id.equals("completebreeding")) {
                    m.append(String.format("%s", smo.label + "\n"));
                } else {
                    // Numbered option
                    m.append(String.format("%d - %s", smo.optionIdKey + 1, smo.label + "\n"));
                }

                // The text and style are reapplied on every pass with the growing builder, so
                // after the last stored answer the view holds every entry.
                holder.detailsData.setText(Utils.toStringWithoutLastReturn(m.toString()));
                holder.detailsData.setTypeface(null, Typeface.NORMAL);
                holder.detailsData.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
                holder.detailsContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holder.warningIcon.setVisibility(View.GONE);
                holder.detailsData.setVisibility(View.VISIBLE);
                // With an answer present, review mode shows a plain weak title, while entry mode
                // shows a bold default-coloured title.
                if (inReview) {
                    // Data has been captured - no bolding
                    holder.detailsTitle.setTypeface(null, Typeface.NORMAL);
                    holder.detailsTitle.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
                } else {
                    holder.detailsTitle.setTypeface(null, Typeface.BOLD);
                    holder.detailsTitle.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
                }
            }
        } else {
            // No stored answer for this question.
            if (inReview) {
                // Data has not been captured
                if (requiredSubAuxFields.contains(subMetaData.id)) {
                    StringBuilder m = new StringBuilder();
                    // Only complete breeding is shown without a trailing colon.
                    if (subMetaData.id.equals("completebreeding")) {
                        m.append(String.format("%s", subMetaData.label));
                    } else {
                        m.append(String.format("%s%s", subMetaData.label, ":"));
                    }
                    holder.detailsContainer.setBackgroundColor(activity.getResources().getColor(R.color.base_color_surface_container_warning));
                    holder.detailsTitle.setText(Utils.toStringWithoutLastReturn(m.toString()));
                    holder.detailsTitle.setTypeface(null, Typeface.BOLD);
                    holder.detailsTitle.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
                    holder.detailsData.setVisibility(View.GONE);
                    holder.warningIcon.setVisibility(View.VISIBLE);
                } else {
                    // Data not required and it has not been captured
                    holder.detailsContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    holder.detailsTitle.setText(subMetaData.label);
                    holder.detailsTitle.setTypeface(null, Typeface.NORMAL);
                    holder.detailsTitle.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
                    holder.detailsData.setVisibility(View.GONE);
                    holder.warningIcon.setVisibility(View.GONE);
                }
            } else {
                // Not in review
                StringBuilder m = new StringBuilder();
                if (subMetaData.id.equals("completebreeding")) {
                    m.append(String.format("%s", subMetaData.description));
                } else {
                    m.append(String.format("%s %s", activity.getString(R.string.enter), subMetaData.label));
                }
                holder.detailsContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holder.detailsTitle.setText(subMetaData.label);
                holder.detailsData.setVisibility(View.VISIBLE);
                holder.detailsData.setText(Utils.toStringWithoutLastReturn(m.toString()));
                holder.detailsData.setTypeface(null, Typeface.ITALIC);
                holder.detailsData.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
                holder.warningIcon.setVisibility(View.GONE);
            }
        }

        // The optional chip appears only for non-required questions in entry mode; in review mode
        // requiredLabel is not touched here, so it keeps whatever state the layout or an earlier
        // bind gave it.
        if (!requiredSubAuxFields.contains(subMetaData.id) && !inReview) {
            holder.optionalChip.setVisibility(View.VISIBLE);
            holder.requiredLabel.setVisibility(View.GONE);
        } else {
            holder.optionalChip.setVisibility(View.GONE);
            if (!inReview) {
                holder.requiredLabel.setVisibility(View.VISIBLE);
            }
        }

        // The listener is set again on every bind so it captures this row's question and options,
        // not those of a question the holder showed before.
        holder.detailsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMetaDataQuestionDialog(subMetaData, smdoList, holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return smd.size();
    }

    /**
     * Dismiss meta data question dialog
     */
    public void dismissMetaDataQuestionDialog() {
        // The callback runs only when a dialog was actually showing and is dismissed here; calling
        // this with no open dialog does nothing.
        if (metaDataQuestionDialog != null && metaDataQuestionDialog.isShowing()) {
            metaDataQuestionDialog.dismiss();

            // Executes things that should be executed once dialog is dismissed
            if (dialogDismissRunnable != null) {
                dialogDismissRunnable.run();
            }
        }
    }

    /**
     * Shows meta data question dialog
     *
     * @param subMetaData submission meta data
     * @param smdoList submission meta data options list
     * @param holder view holder
     */
    private void showMetaDataQuestionDialog(final SubMetaData subMetaData,
                                            final List<SubMetaDataOption> smdoList,
                                            final MyViewHolder holder) {
        // A new dialog is built on every tap. Because it is not cancelable, Back and outside taps
        // do not close it, only Cancel or a successful Done.
        metaDataQuestionDialog = new Dialog(activity, R.style.M3AlertDialog_Rounded);
        metaDataQuestionDialog.setCancelable(false);
        metaDataQuestionDialog.setContentView(R.layout.metadata_option_alert);

        TextView metadataTitle = metaDataQuestionDialog.findViewById(R.id.metadataTitle);
        metadataTitle.setText(subMetaData.label);
        TextView metadataQuestion = metaDataQuestionDialog.findViewById(R.id.metadataQuestion);
        metadataQuestion.setText(subMetaData.description);

        final TextView doneButton = metaDataQuestionDialog.findViewById(R.id.done_button);
        final TextView cancelButton = metaDataQuestionDialog.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing has been written yet at this point, so cancelling drops every change
                // made in the dialog.
                dismissMetaDataQuestionDialog();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Question ids without a case here are ignored, and the dialog stays open.
                switch (subMetaData.id) {
                    case "surveyed":
                        // Surveyed keeps a single row with optionIdKey 0 whose value is the
                        // percentage kept in surveyedValue by the slider builder and listener.
                        deleteAnyExistingData(subMetaData.questionIdKey);
                        SubMetaDataUtils.setSubMetaDataStore(
                                theSub._ID,
                                subMetaData.questionIdKey,
                                0,
                                surveyedValue);

                        closeDoneButtonSwitchCleanly();

                        break;

                    case "domlandcover":
                        // Too many selections show an alert and write nothing, leaving the
                        // question dialog open; for example, maximumSelection 2 with three boxes
                        // checked is rejected.
                        if (checkedItems.size() > subMetaData.maximumSelection) {
                            MaterialDialogUtils.materialAlert(
                                    activity,
                                    activity.getString(R.string.please_review),
                                    activity.getString(R.string.landcover_warning_text),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            deleteAnyExistingData(subMetaData.questionIdKey);
                            // Checkbox ids are list position plus one, so i - 1 maps back to the
                            // option; checked ids {1, 3} store the options at indexes 0 and 2.
                            for (int i : checkedItems) {
                                SubMetaDataUtils.setSubMetaDataStore(
                                        theSub._ID,
                                        smdoList.get(i-1).questionIdKey,
                                        smdoList.get(i-1).optionIdKey,
                                        smdoList.get(i-1).value);
                            }

                            closeDoneButtonSwitchCleanly();
                        }

                        break;

                    // Platform has no selection limit; the stored answers are cleared and every
                    // checked option is written.
                    case "platform":
                        deleteAnyExistingData(subMetaData.questionIdKey);
                        for (int i : checkedItems) {
                            SubMetaDataUtils.setSubMetaDataStore(
                                    theSub._ID,
                                    smdoList.get(i-1).questionIdKey,
                                    smdoList.get(i-1).optionIdKey,
                                    smdoList.get(i-1).value);
                        }

                        closeDoneButtonSwitchCleanly();

                        break;

                    case "completebreeding":
                    case "wind":
                    case "tide":
                    case "precip":
                        // Only the checked button's option is written, with value -1. The delete
                        // sits inside the check, so with nothing checked the old answer stays and
                        // the dialog still closes.
                        for (int j=0; j<rb.length; j++) {
                            if (rb[j].isChecked()) {
                                deleteAnyExistingData(smdoList.get(j).questionIdKey);
                                SubMetaDataUtils.setSubMetaDataStore(
                                        theSub._ID,
                                        smdoList.get(j).questionIdKey,
                                        smdoList.get(j).optionIdKey,
                                        -1);
                            }
                        }

                        closeDoneButtonSwitchCleanly();

                        break;

                    case "groundcover":
                        // Sums every ground cover slider's percentage; a total above SLIDER_SUM
                        // shows an alert and keeps the dialog open, while any total up to 100 is
                        // accepted.
                        LinkedList<String> habitatKeys = new LinkedList<>(
                                habitatScores.keySet());
                        int scoreTotal = 0;
                        for (int i = 0; i < habitatKeys.size(); i++) {
                            String habitatKey = habitatKeys.get(i);
                            scoreTotal += habitatScores.get(habitatKey);
                        }

                        if (scoreTotal > SLIDER_SUM) {
                            MaterialDialogUtils.materialAlert(
                                    activity,
                                    activity.getString(R.string.please_review),
                                    activity.getString(R.string.habitat_warning_text),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            deleteAnyExistingData(subMetaData.questionIdKey);
                            // Each slider is written with optionIdKey set to its index in
                            // habitatKeys iteration order and its percentage as the value.
                            for (int i = 0; i < habitatKeys.size(); i++) {
                                String habitatKey = habitatKeys.get(i);
                                int iv = habitatScores.get(habitatKey);
                                SubMetaDataUtils.setSubMetaDataStore(
                                        theSub._ID,
                                        subMetaData.questionIdKey,
                                        i,
                                        iv);
                            }

                            closeDoneButtonSwitchCleanly();
                        }

                        break;
                }
            }
        });

        LinearLayout optionsContainer = metaDataQuestionDialog.findViewById(R.id.checklistDetailsOptionsContainer);

        // Picks the option view by question id: one slider for surveyed and several for ground
        // cover, checkboxes with a description toggle for land cover and without for platform, and
        // radio buttons that are numbered except for complete breeding.
        switch (subMetaData.id) {
            case "surveyed":
                createSlidersView(optionsContainer, smdoList, subMetaData.questionIdKey, false);
                break;

            case "domlandcover":
                createCheckBoxGroupView(optionsContainer, smdoList, subMetaData.questionIdKey, true);
                break;

            case "platform":
                createCheckBoxGroupView(optionsContainer, smdoList, subMetaData.questionIdKey, false);
                break;

            case "completebreeding":
                createRadioGroupView(optionsContainer, smdoList, subMetaData.questionIdKey, false);
                break;

            case "wind":
            case "tide":
            case "precip":
                createRadioGroupView(optionsContainer, smdoList, subMetaData.questionIdKey, true);
                break;

            case "groundcover":
                createSlidersView(optionsContainer, smdoList, subMetaData.questionIdKey, true);
                break;

        }

        // Sizes the window to 90% of the screen width before showing it.
        metaDataQuestionDialog.getWindow().setLayout(Utilities.defaultDialogWidth_90Percent(activity),
                Utilities.defaultDialogHeight());
        metaDataQuestionDialog.show();
    }

    /**
     * Highest allowed ground cover total, and the only total that gets the primary colour.
     */
    private static final int SLIDER_SUM = 100;

    /**
     * Id of the single surveyed slider at index 0; the listener treats only this exact id as the
     * surveyed slider.
     */
    private static final int SINGLE_SLIDER_ID = 100;

    /**
     * Base for multiple slider ids; one is added where it is used, so ground cover sliders start
     * at 101 and never match the single slider id.
     */
    private static final int MULTIPLE_SLIDER_ID = 100;

    /**
     * Step size per slider id; a slider's percentage is progress times step. For example, maximum
     * 100 with step 5 gives a seek bar maximum of 20, and progress 7 means 35%.
     */
    private HashMap<Integer, Integer> sliderStepSettings = new HashMap<>();

    /**
     * Seekbar change listener
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    // Surveyed updates its counter and surveyedValue only; every other slider is
                    // treated as ground cover.
                    if (seekBar.getId() == SINGLE_SLIDER_ID) {
                        // Surveyed
                        surveyedTextView.setText(
                                String.format("%d%s",
                                        sliderStepSettings.get(seekBar.getId()) * progress, "%"));
                        surveyedValue = progress * sliderStepSettings.get(seekBar.getId());
                    } else {
                        // Ground cover
                        TextView tv = habitatTextViews.get(String.valueOf(seekBar.getId()));
                        tv.setText(
                                String.format("%d%s", sliderStepSettings.get(seekBar.getId())
                                        * progress, "%"));
                        habitatScores.put(String.valueOf(seekBar.getId()), progress
                                * sliderStepSettings.get(seekBar.getId()));

                        LinkedList<String> habitatKeys = new LinkedList<>(
                                habitatScores.keySet());
                        int scoreTotal = 0;
                        for (int i = 0; i < habitatKeys.size(); i++) {
                            String habitatKey = habitatKeys.get(i);
                            scoreTotal += habitatScores.get(habitatKey);

                        }
                        sliderSum.setText(String.format("%d%s", scoreTotal, "% total"));
                        colouriseSliderSumTextView(scoreTotal);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            };


    /**
     * Create slider seekbars
     *
     * @param optionsContainer options container
     * @param smdoList submission metadata options list list
     * @param questionIdKey question id key
     * @param multiples is multiple sliders or not
     */
    private void createSlidersView(LinearLayout optionsContainer,
                                   List<SubMetaDataOption> smdoList,
                                   int questionIdKey,
                                   boolean multiples) {

        // Fresh maps per dialog so scores from an earlier question dialog are not counted.
        habitatScores = new HashMap<>();
        habitatTextViews = new HashMap<>();

        int totalPcnt = 0;
        for (int i = 0; i < smdoList.size(); i++) {
            SubMetaDataOption smdo = smdoList.get(i);
            // Stored answer for this option, if any, used to restore the slider's position.
            final SubMetaDataStore smds = SQLite.select()
                    .from(SubMetaDataStore.class)
                    .where(SubMetaDataStore$Table.submissionID.eq(theSub._ID))
                    .and(SubMetaDataStore$Table.questionIdKey.eq(questionIdKey))
                    .and(SubMetaDataStore$Table.optionIdKey.eq(smdo.optionIdKey))
                    .querySingle();

            final SubMetaDataOptionRange smdor = SQLite.select()
                    .from(SubMetaDataOptionRange.class)
                    .where(SubMetaDataOptionRange$Table.questionIdKey.eq(questionIdKey))
                    .and(SubMetaDataOptionRange$Table.optionIdKey.eq(smdo.optionIdKey))
                    .querySingle();
            // The range row must exist, and the step must be non-zero; a step of 0 makes the
            // divisions below throw an ArithmeticException.
            int sliderStep = smdor.steps;

            View item = View.inflate(activity,
                    R.layout.metadata_slider_item, null);

            TextView tv1 = item.findViewById(R.id.title);
            if (smdo.label.length() > 0) {
                tv1.setText(smdo.label);
                tv1.setVisibility(View.VISIBLE);
            } else {
                tv1.setVisibility(View.GONE);
            }

            MaterialDivider md = item.findViewById(R.id.sliderDivider);
            if (multiples) {
                md.setVisibility(View.VISIBLE);
            } else {
                md.setVisibility(View.GONE);
            }

            SeekBar sb = item.findViewById(R.id.slider);
            // The seek bar counts in steps, not percent.
            sb.setMax(smdor.maximum / sliderStep);
            if (!multiples) {
                sb.setId(i + SINGLE_SLIDER_ID);
            } else {
                // Offset by one so no multiple slider shares the single slider's id
                sb.setId(i + MULTIPLE_SLIDER_ID + 1);
            }

            sliderStepSettings.put(sb.getId(), sliderStep);

            // The saved value, or the range default, is converted to steps with integer division;
            // value 37 with step 5 gives progress 7, which is shown as 35%.
            if (smds != null) {
                int sliderProgress = smds.value / sliderStep;
                sb.setProgress(sliderProgress);
            } else {
                sb.setProgress(smdor.defaultValue / sliderStep);
            }

            // The listener is attached after the starting progress is set, so that set does not
            // fire it; the starting labels and scores are therefore written by hand below.
            sb.setOnSeekBarChangeListener(seekBarChangeListener);

            int sliderProgress = sb.getProgress();
            totalPcnt += (sb.getProgress() * sliderStep);

            // Reassigned for every slider, so after the loop it points at the last slider's
            // counter.
            surveyedTextView = item.findViewById(R.id.sliderCounter);
            if (!multiples) {
                surveyedTextView.setText(
                        String.format("%d%s",
                                sliderStep * sliderProgress, "%"));
                surveyedValue = sliderStep * sliderProgress;
            } else {
                // Set the individual text views for each slider
                TextView tv = item.findViewById(R.id.sliderCounter);
                habitatTextViews.put(String.valueOf(sb.getId()), tv);
                tv.setText(
                        String.format("%d%s",
                                sliderStep * sliderProgress, "%"));
                habitatScores.put(String.valueOf(sb.getId()), sliderStep * sliderProgress);
            }

            optionsContainer.addView(item);
        }

        // The total label is created after all sliders and starts from the summed starting
        // percentages; it is hidden for the single surveyed slider.
        sliderSum = new TextView(activity);
        sliderSum.setText(String.format("%d%s", totalPcnt, "% total"));
        sliderSum.setTypeface(null, Typeface.BOLD);
        colouriseSliderSumTextView(totalPcnt);

        if (multiples) {
            sliderSum.setVisibility(View.VISIBLE);
        } else {
            sliderSum.setVisibility(View.GONE);
        }
        optionsContainer.addView(sliderSum);
    }

    /**
     * Create radio button groups
     *
     * @param optionsContainer options container
     * @param smdoList submission metadata options list list
     * @param questionIdKey question id key
     * @param showNumbers show numbers or not
     */
    private void createRadioGroupView(LinearLayout optionsContainer,
                                          List<SubMetaDataOption> smdoList,
                                          int questionIdKey,
                                          boolean showNumbers) {

        // A new array per dialog, which the Done handler reads to find the checked option.
        rb = new RadioButton[smdoList.size()];

        // Show radio button as already selected if it was selected before and not cancelled
        final SubMetaDataStore smdoItem = SQLite.select()
                .from(SubMetaDataStore.class)
                .where(SubMetaDataStore$Table.submissionID.eq(theSub._ID))
                .and(SubMetaDataStore$Table.questionIdKey.eq(questionIdKey))
                .querySingle();

        for (int i = 0; i < smdoList.size(); i++) {
            SubMetaDataOption smdo = smdoList.get(i);
            View item = View.inflate(activity,
                    R.layout.metadata_radiobutton_item, null);

            RadioButton b = item.findViewById(R.id.radioButton1);
            if (smdoItem != null) {
                if (smdoItem.optionIdKey == i) {
                    b.setChecked(true);
                }
            }
            LinearLayout ll = item.findViewById(R.id.radioItemContainer);
            TextView tv1 = item.findViewById(R.id.title);
            TextView tv2 = item.findViewById(R.id.desc);
            TextView tv3 = item.findViewById(R.id.idCount);
            TextView tv4 = item.findViewById(R.id.dash);

            tv3.setText(String.valueOf(i + 1));

            tv1.setText(smdo.label);
            tv2.setText(smdo.description);
            if (showNumbers) {
                tv3.setVisibility(View.VISIBLE);
                tv4.setVisibility(View.VISIBLE);
            } else {
                tv3.setVisibility(View.GONE);
                tv4.setVisibility(View.GONE);
            }
            rb[i] = b;
            // The buttons sit in separately inflated layouts, so each button and its row use a
            // listener that unchecks the rest of the array to keep a single choice.
            b.setOnClickListener(new RadioButtonListener(rb, rb[i]));
            ll.setOnClickListener(new RadioButtonListener(rb, rb[i]));

            optionsContainer.addView(item);
        }
    }

    /**
     * Create checkbox button groups
     *
     * @param optionsContainer options container
     * @param smdoList submission metadata options list list
     * @param questionIdKey question id key
     * @param showToggle show toggle switch
     */
    private void createCheckBoxGroupView(LinearLayout optionsContainer,
                                         List<SubMetaDataOption> smdoList,
                                         int questionIdKey,
                                         boolean showToggle) {

        // A new set per dialog, seeded below from stored answers and changed by clicks.
        checkedItems = new TreeSet<>();

        for (int i = 0; i < smdoList.size(); i++) {
            SubMetaDataOption smdo = smdoList.get(i);
            View item = View.inflate(activity,
                    R.layout.metadata_checkbox_item, null);

            final CheckBox cb = item.findViewById(R.id.checkbox1);
            // The checkbox id is position plus one; the Done handler turns it back into a list
            // index with i - 1.
            cb.setId(i + 1);

            final SubMetaDataStore smdoItem = SQLite.select()
                    .from(SubMetaDataStore.class)
                    .where(SubMetaDataStore$Table.submissionID.eq(theSub._ID))
                    .and(SubMetaDataStore$Table.questionIdKey.eq(questionIdKey))
                    .and(SubMetaDataStore$Table.optionIdKey.eq(smdo.optionIdKey))
                    .querySingle();

            // A stored answer checks the box and seeds checkedItems, so a Done without changes
            // writes the same selection again.
            if (smdoItem != null) {
                if (smdoItem.optionIdKey == i) {
                    cb.setChecked(true);
                    checkedItems.add(cb.getId());
                } else {
                    cb.setChecked(false);
                }
            }

            final TextView tv1 = item.findViewById(R.id.title);
            final TextView desc = item.findViewById(R.id.desc);
            desc.setVisibility(View.GONE);

            TextView tv3 = item.findViewById(R.id.idCount);
            ImageView lvToggle = item.findViewById(R.id.landcoverDescToggle);

            tv3.setText(String.valueOf(i + 1));
            tv1.setText(smdo.label);
            desc.setText(smdo.description);
            if (showToggle) {
                lvToggle.setVisibility(View.VISIBLE);
            } else {
                lvToggle.setVisibility(View.GONE);
            }

            // Clicking the checkbox already toggles its checked state; this only keeps
            // checkedItems in step with it.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle the item in the set of checked items
                    if (checkedItems.contains(cb.getId())) {
                        checkedItems.remove(new Integer(cb.getId()));
                    } else {
                        checkedItems.add(cb.getId());
                    }
                }
            });
            // Clicking the title toggles the checkbox and the set together, so both stay in step.
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle the checkbox and the item in the set of checked items
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                    } else {
                        cb.setChecked(true);
                    }
                    if (checkedItems.contains(cb.getId())) {
                        checkedItems.remove(new Integer(cb.getId()));
                    } else {
                        checkedItems.add(cb.getId());
                    }
                }
            });
            // Shows or hides the option description; the toggle icon is visible only for land
            // cover.
            lvToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (desc.getVisibility() == View.VISIBLE) {
                        desc.setVisibility(View.GONE);
                    } else {
                        desc.setVisibility(View.VISIBLE);
                    }
                }
            });

            optionsContainer.addView(item);
        }
    }

    /**
     * Close meta data question dialog once done button is clicked and data has been input
     */
    private void closeDoneButtonSwitchCleanly() {
        // Rebinds every row, which queries the store again, so the summaries show what was just
        // written before the dialog closes.
        notifyDataSetChanged();
        dismissMetaDataQuestionDialog();
    }

    /**
     * Colourise the slider sum text view or not based on totals
     *
     * @param scoreTotal combined total of sliders
     */
    private void colouriseSliderSumTextView(int scoreTotal) {
        // Exactly 100 gets the primary colour; any other total, under or over, gets the warning
        // colour.
        if (scoreTotal == SLIDER_SUM) {
            sliderSum.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
        } else {
            sliderSum.setTextColor(activity.getResources().getColor(R.color.base_color_warning_weak));
        }
    }

    /**
     * Clear records from the sub meta data store
     *
     * @param questionIdKey question id key
     */
    private void deleteAnyExistingData(int questionIdKey) {
        // Removes this submission's stored answers for the question before the Done handler writes
        // the new ones, so a new choice replaces the old one instead of being added to it.
        new Delete().from(SubMetaDataStore.class)
                .where(SubMetaDataStore$Table.submissionID.eq(theSub._ID))
                .and(SubMetaDataOption$Table.questionIdKey.eq(questionIdKey)).query();
    }


    /**
     * Instantiate the recycler view components.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused each time the row is bound.
         */
        public TextView detailsTitle, detailsData, optionalChip, requiredLabel;
        private LinearLayout detailsContainer;
        private ImageView warningIcon;

        public MyViewHolder(View view) {
            super(view);
            detailsTitle = view.findViewById(R.id.detailsTitle);
            detailsData = view.findViewById(R.id.detailsData);
            optionalChip = view.findViewById(R.id.optionalChip);
            detailsContainer = view.findViewById(R.id.detailsContainer);
            warningIcon = view.findViewById(R.id.warningIcon);
            requiredLabel = view.findViewById(R.id.requiredLabel);
        }
    }

    /**
     * Click listener that leaves only the given radio button of the group checked
     */
    private class RadioButtonListener implements View.OnClickListener {
        /**
         * The whole group of buttons and the one button this listener checks.
         */
        RadioButton[] rb;
        RadioButton r;

        public RadioButtonListener (RadioButton[] rb, RadioButton r) {
            this.rb = rb;
            this.r = r;
        }

        @Override
        public void onClick(View v) {
            // Unchecks every button in the group and then checks the chosen one, so exactly one
            // stays checked.
            for (int i=0; i<rb.length; i++) {
                rb[i].setChecked(false);
            }
            r.setChecked(true);
        }
    }
}
