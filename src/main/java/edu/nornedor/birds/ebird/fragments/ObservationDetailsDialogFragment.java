/*
 * Dialog for entering or editing one species' count, comments and breeding code on the checklist
 * being submitted. The caller sets the taxon, the checklist fragment and an optional prefilled
 * count before showing it. onCreateDialog finds the session's Observation for the species or makes
 * a new one, then a background task loads breeding codes and fills the views. Done collects the
 * input, may warn first, and calls finish. finish writes count flags onto the taxon, updates or
 * removes the observation in the SubmissionSession, refreshes the main fragment's lists and
 * dismisses. The host activity must be a SubmissionActivity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.adapters.BreedingCodeSpinnerAdapter;
import edu.nornedor.birds.ebird.util.BackgroundTaskWithThreads;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Table;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.List;

public class ObservationDetailsDialogFragment extends DialogFragment{
    public final static String TAG = "ObservationDetailsDialogFragment";
    private FragmentActivity activity;
    private SubmissionChecklistFragment checklistFragment;
    private Observation observation;
    private ObservationTaxon taxon;
    private EditText numberObservedEditText;
    private EditText commentsEditText;
    private CheckBox uncountableCheckBox;
    private TextView commonNameTextView, sciNameTextView;
    /**
     * True only when the session had no observation for this species at creation. finish uses it
     * to choose between removing an existing observation on a blank count and simply not filling a
     * new one.
     */
    private boolean newObservation;
    private String numberObserved;
    /**
     * When non-null it replaces the observation's own count as the value shown in the form.
     */
    private Integer prefilledCount;
    private boolean uncountable;
    private String comments;
    private List<String> breedingCodes;
    /**
     * breedingEvidence holds the spinner's display name and breedingCode the id looked up for it.
     * Both stay empty for the first spinner entry.
     */
    private String breedingEvidence = "";
    private String breedingCode = "";
    private Spinner breedingCodeSpinner;
    private ImageButton helpImage;
    private BreedingCodeSpinnerAdapter customAdapter;
    private InputMethodManager imm;
    private  AlertDialog.Builder builder;

    /**
     * Must be set before the dialog is created, because the background task reads the breeding
     * code list from it. finish touches it only when non-null.
     */
    public void setChecklistFragment(SubmissionChecklistFragment checklistFragment) {
        this.checklistFragment = checklistFragment;
    }

    /**
     * Must be set before creation; its speciesCode locates the observation, and finish writes the
     * count and flags back onto this object.
     */
    public void setTaxon(ObservationTaxon taxon) {
        this.taxon = taxon;
    }

    public void setPrefilledCount(Integer prefilledCount) {
        this.prefilledCount = prefilledCount;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("Start");

        activity = getActivity();
        this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.builder = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded);

        View v =  View.inflate(activity, R.layout.dialog_observation_details, null);
        helpImage = (ImageButton) v.findViewById(R.id.bcode_info);
        // Casting requires the host to be a SubmissionActivity; onDestroy and finish rely on the
        // same cast.
        final SubmissionSession session = ((SubmissionActivity) activity).getSubmissionSession();
        //It could be that the WaitListFragment has already created and saved an observation
        observation = session.getObservation(taxon.speciesCode);
        // The new observation is tied to the session's submission and starts from the taxon's
        // count. It is filled in only when finish gets a non-blank count.
        if (observation == null) {
            observation = new Observation();
            observation.associateSubmission(session.getSubmission());
            observation.speciesCode = taxon.speciesCode;
            observation.count = taxon.count;
            newObservation = true;
        }

        commonNameTextView = (TextView) v.findViewById(R.id.textview_common_name);
        sciNameTextView = (TextView) v.findViewById(R.id.textview_sci_name);
        numberObservedEditText = (EditText) v.findViewById(R.id.edittext_number_observed);
        commentsEditText = (EditText) v.findViewById(R.id.edittext_comments);
        uncountableCheckBox = (CheckBox) v.findViewById(R.id.checkbox_uncountable);
        breedingCodeSpinner = (Spinner) v.findViewById(R.id.breedingcodes);

        breedingCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means no breeding code and clears both fields. Any other position
                // looks up the name at that index in the BreedingCode table by name and stores
                // that row's id.
                if(position == 0){
                    breedingEvidence = "";
                    breedingCode = "";
                }
                else {
                    breedingEvidence = breedingCodes.get(position);
                    BreedingCode bCode = SQLite.select().from(BreedingCode.class).where(BreedingCode$Table.name.eq(breedingEvidence)).querySingle();
                    breedingCode = bCode.getBreedCodeID();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The positive button gets a null listener here and its real one in onShow. A listener set
        // on the button itself leaves the dialog open on click, so the blank-count warning can
        // appear above it.
        final AlertDialog dialog = builder.setView(v).setTitle(R.string.dialog_observation_details_title)
                .setPositiveButton(R.string.done, null)
                .setNegativeButton(R.string.cancel, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DoneOnClickListener());
            }
        });

        // Opens the soft keyboard with the dialog so a count can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Log.d("Finished creating dialog");
        // The views are filled asynchronously, so the dialog is returned before names, count and
        // spinner contents are set.
        updateBreedingCodesThreaded();
        Log.d("Returning dialog");
        return  dialog;

    }
    private class DoneOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Input is copied into fields because finish may run later, from the warning dialog's
            // Continue button.
            numberObserved = numberObservedEditText.getText().toString();
            uncountable = uncountableCheckBox.isChecked();
            comments =  commentsEditText.getText().toString();
            // Warns only for a blank count, an unchecked uncountable box and a non-empty comment,
            // since a blank count drops the observation and its comment. Count "", comment "pair"
            // warns; count "" with no comment goes straight to finish.
            if (numberObserved.isEmpty() && uncountable == false && comments.isEmpty() == false) {
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                        .setTitle(R.string.warning)
                        .setMessage(activity.getString(R.string.number_observed_blank))
                        .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Continue finishes with the blank count; Cancel closes only the
                                // warning and leaves the details dialog open.
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            }
            else {
                finish();
            }
        }
    }

    private void runBackgroundWork(final List<String> codes) {
        Log.d("Starting runBackgroundWork");
        // Without scientific display, speciesName counts as the common name and the scientific
        // name comes from Taxon. Otherwise speciesName is shown as scientific and the common name
        // comes from LocalizedTaxon for the current taxonomy locale.
        if (!Utils.isDisplayNameScientific(activity)) {
            Taxon dbTaxon = SQLite.select(Taxon$Table.scientificName).from(Taxon.class).where(Taxon$Table.speciesCode.eq(taxon.speciesCode)).querySingle();
            commonNameTextView.setText(taxon.speciesName);
            sciNameTextView.setText(dbTaxon.scientificName);
        } else {
            String locale = EBirdUtils.taxonomyLocale(activity);
            LocalizedTaxon lTaxon = SQLite.select(LocalizedTaxon$Table.commonName).from(LocalizedTaxon.class).
                    where(LocalizedTaxon$Table.speciesCode.eq(taxon.speciesCode)).and(LocalizedTaxon$Table.locale.eq(locale)).querySingle();
            commonNameTextView.setText(lTaxon.commonName);
            sciNameTextView.setText(taxon.speciesName);
        }

        commentsEditText.setText(observation.comments);


        //Use count from the waitlist fragment if that is the source
        String countString;
        // A prefilled count wins over the stored one, and focus moves to comments since the count
        // is already known.
        if (prefilledCount != null) {
            countString = EBirdUtils.stringCount(prefilledCount);
            commentsEditText.requestFocus();
        } else {
            countString = EBirdUtils.stringCount(observation.count);
        }

        // A count string of "X" marks an uncountable observation: the number field is hidden and
        // the box is checked.
        boolean uncountable = countString.equals("X");
        if (uncountable) {
            numberObservedEditText.setVisibility(View.GONE);
            uncountableCheckBox.setChecked(true);
        } else {
            numberObservedEditText.setText(countString);
        }
        helpImage.setOnClickListener(new HelpOnClickListener());
        // Checking the box hides and clears the number field, so the count then comes only from
        // the uncountable flag. Unchecking shows the now-empty field.
        uncountableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    numberObservedEditText.setVisibility(View.GONE);
                    numberObservedEditText.setText("");
                } else {
                    numberObservedEditText.setVisibility(View.VISIBLE);
                }
            }
        });

        breedingCodeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting a finger toggles the soft keyboard. Returning false leaves the touch
                    // to the spinner so it still opens.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                return false;
            }
        });

        Log.d("setBreedingCodes A");
        customAdapter = new BreedingCodeSpinnerAdapter(getContext(), codes);
        breedingCodeSpinner.setAdapter(customAdapter);

        // Preselects the saved breeding code by mapping its id back to the name's position in
        // codes. With no matching row the spinner keeps its default entry.
        BreedingCode bCode = SQLite.select().from(BreedingCode.class).where(BreedingCode$Table.breedCodeID.eq(observation.breedingCode)).querySingle();
        if (bCode != null) {
            breedingCodeSpinner.setSelection(codes.indexOf(bCode.getName()));
        }
        customAdapter.notifyDataSetChanged();
        Log.d("setBreedingCodes B");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SubmissionActivity) activity).getMainFragment().setObservationDialogShown(false);
    }

    private void finish() {
        Integer count = EBirdUtils.integerCount(numberObserved);
        //Entered uncountable, set to -1
        if (uncountable) {
            // Uncountable overrides whatever integerCount returned, storing -1 as the count.
            count = -1;
        }
        taxon.count = count;
        // Confirmation starts from notInChecklist, and a high count then forces it on. With limit
        // 20, count 25 sets highCount and requiresConfirmation even for a checklist species; count
        // 20 is not high.
        if (taxon.notInChecklist) {
            taxon.requiresConfirmation = true;
        } else {
            taxon.requiresConfirmation = false;
        }

        if ((taxon.count != null) && (taxon.count > taxon.limit)) {
            taxon.highCount = true;
            taxon.requiresConfirmation = true;
        } else {
            taxon.highCount = false;
        }

        SubmissionActivity submissionActivity = (SubmissionActivity) activity;
        SubmissionFragment fragment = submissionActivity.getMainFragment();
        SubmissionSession session = submissionActivity.getSubmissionSession();

        // An existing observation with a blank count is removed from the session and its taxon
        // unchecked. Its shared audio for this submission and species is deleted and the
        // checked-count label refreshed. Otherwise its fields are overwritten.
        if (newObservation == false) {
            //This observation already exists; either update it, or delete it if
            //the new count is blank
            if (count == null) {
                session.removeObservation(observation);
                session.uncheckTaxon(taxon);
                //remove audio
                SharedAudioListManager sharedAudioListManager = new SharedAudioListManager(activity);
                sharedAudioListManager.removeAllForSpecies(session.getSubmission()._ID, taxon.speciesCode);

                fragment.updateCheckedCountLabel();
            } else {
                observation.count = count;
                observation.comments = comments;
                observation.breedingCode = breedingCode;
                observation.requiresConfirmation = taxon.requiresConfirmation;

                fragment.checkLikelyTaxon(taxon, observation);
            }
        } else {
            //This is a new observation; fill it in if the entered count is
            //not blank
            if (count != null) {
                observation.count = count;
                observation.comments = comments;
                observation.breedingCode = breedingCode;
                observation.requiresConfirmation = taxon.requiresConfirmation;

                fragment.checkLikelyTaxon(taxon, observation);
            }
        }

        //Update all the list views
        fragment.updateAllLists();

        //Scroll to the taxon's row
        if (checklistFragment != null && taxon.count != null) {
            // The filter is cleared before scrolling so the taxon's row is present in the list; a
            // blank count skips scrolling.
            checklistFragment.clearFilterQuery();
            checklistFragment.scrollToTaxon(taxon);
        }

        // Dismissal is guarded because the fragment may no longer hold a dialog when finish runs
        // from the warning.
        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }
    }

    private class HelpOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            HtmlDialogUtils.htmlInfoMaterialDialog(activity, activity.getString(R.string.breeding_code), activity.getString(R.string.breeding_code_help_text));

        }
    }

    private void updateBreedingCodesThreaded() {
        Log.d();
        // Codes are fetched inside doInBackground; the views are filled in onPostExecute once that
        // work is done.
        BackgroundTaskWithThreads bgt = new BackgroundTaskWithThreads(activity) {
            @Override
            public void doInBackground() {
                Log.d();
                // Stored in the field so the spinner listener can map a selected position back to
                // its name.
                breedingCodes = checklistFragment.getBreedingCodes();
            }

            @Override
            public void onPostExecute() {
                runBackgroundWork(breedingCodes);
            }
        };
        bgt.execute();
    }
}
