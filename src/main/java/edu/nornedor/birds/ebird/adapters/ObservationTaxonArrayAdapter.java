/*
 * Feeds a checklist list view with ObservationTaxon entries and draws each one as either a
 * frequency-group header or an interactive species row. It also keeps a display mode that decides
 * which entries are shown and in what order. getView inflates a fresh row on every call and wires
 * taps, long presses, swipes and the count button to the SubmissionFragment and
 * SubmissionChecklistFragment, which carry out the observation changes. The sort and toggle
 * methods reorder the taxa list in place, strip and reinsert header entries (taxa with header set
 * to true), and set taxaCount, which getCount returns instead of the list size while the
 * checked-only or rare view is active. Every reordering path calls removeHeaders before it sorts,
 * so header entries never pile up across repeated sorts.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionFragment;
import edu.nornedor.birds.ebird.util.BreedingCodeUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.comparators.CheckedSpeciesWithFreqAndTaxonOrderComparator;
import edu.nornedor.birds.ebirdcore.comparators.CheckedSpeciesWithTaxonOrder;
import edu.nornedor.birds.ebirdcore.comparators.CheckedSpeciesWithTaxonomyAndFreqComparator;
import edu.nornedor.birds.ebirdcore.comparators.LikelyWithTaxonOrderComparator;
import edu.nornedor.birds.ebirdcore.comparators.TaxonOrderComparator;
import edu.nornedor.birds.ebirdcore.comparators.TaxonWithLikelyOrderComparator;
import edu.nornedor.birds.ebirdcore.errors.ClassNotMappedException;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * Sorting and header insertion edit the list the adapter holds in place, so any caller sharing
 * that list sees the same order and the same header entries.
 */
public class ObservationTaxonArrayAdapter extends ArrayAdapter<ObservationTaxon> {

    private Activity context;
    /**
     * Current source of rows. showRares swaps it between the all-taxa and rare-taxa lists, and
     * each sort or header insertion changes whichever list it points to.
     */
    private List<ObservationTaxon> taxa;
    private SubmissionFragment fragment;
    private SubmissionChecklistFragment checklistFragment;
    /**
     * Header labels indexed by bin minus one, so bin 1 reads element 0 and bin 3 reads element 2.
     */
    private String[] frequencyHeaders;
    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout row;


    /**
     * Like row, these two fields hold the views of the last species row built; listeners are
     * attached to them at build time.
     */
    private SwipeLayout swipeLayout;
    private ImageButton deleteButton;
        /**
         * Rows reported by getCount while the checked or rare view is on: the entries counted for
         * that view plus any headers added. In other modes getCount ignores it.
         */
        private int taxaCount;

    /**
     * fullTaxonomy turns off the rare and high-count warning handling in getView. The Hebrew
     * breeding code map is loaded once here and read for every row with a breeding code.
     */
    public ObservationTaxonArrayAdapter(Activity context, int textViewResourceId, List<ObservationTaxon> taxa,
                                        SubmissionFragment frag, boolean fullTaxonomy,
                                        SubmissionChecklistFragment checklistFragment) {
        super(context, textViewResourceId, taxa);
        this.context = context;
        this.taxa = taxa;
        fragment = frag;
        this.checklistFragment = checklistFragment;
        frequencyHeaders = context.getResources().getStringArray(R.array.species_group_headers);
        usingFullTaxonomy = fullTaxonomy;
        hebrew = BreedingCodeUtils.getHebrewCodes();
    }

    /** Create a view for each list row */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // One-element array, a holder that stays final while its content can still be replaced.
        final String[] currentCount = {"+"};
        final ObservationTaxon taxon = taxa.get(position);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Headers and species use different layouts. convertView is never reused, so every call
        // inflates a new row and all view state below is set from scratch.
        if (!taxon.header) {
            // The open-swipe flag belongs to the whole adapter, not to this row. Building any
            // species row clears it, so once notifyDataSetChanged rebuilds the list, no row is
            // treated as open.
            swipeOpenBoolean = false;
            convertView = inflater.inflate(R.layout.list_row_checklist_item, parent, false);

            row = (LinearLayout) convertView.findViewById(R.id.species_row_container);

            final LinearLayout commentsHolder = (LinearLayout) convertView.findViewById(R.id.holder_comments);
            final LinearLayout breedingCodeHolder = (LinearLayout) convertView.findViewById(R.id.holder_breedingcode);
            final LinearLayout mediaHolder = (LinearLayout) convertView.findViewById(R.id.holder_has_media);
            final LinearLayout audioHolder = (LinearLayout) convertView.findViewById(R.id.holder_has_audio);

            swipeLayout = convertView.findViewById(R.id.swipe_layout);
            deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button_View);

            //allows for a custom first row to search the entire database
            final boolean isSearchEntry = taxon.speciesName.equals(context.getString(R.string.tap_to_search_entire_db));

            final ImageView rareWarning = (ImageView) convertView.findViewById(R.id.rare_warning);
            final ImageView highCountWarning = (ImageView) convertView.findViewById(R.id.high_count_warning);
            final TextView breedingCode =  (TextView)convertView.findViewById(R.id.textview_accepted_breeding_code);
            final RelativeLayout rareHighCountHolder = (RelativeLayout) convertView.findViewById(R.id.holder_rare_high_count);

            row.setBackgroundColor(context.getResources().getColor(R.color.white));

            final TextView countButton = (TextView) convertView.findViewById(R.id.button_count);
            final TextView textViewSpeciesName = (TextView) convertView.findViewById(R.id.textview_species_name);
            final View verticalBar = convertView.findViewById(R.id.verticalSpeciesBar);

            textViewSpeciesName.setGravity(Gravity.CENTER_VERTICAL);

            //Sets the search for the entire database row to look different
            if (isSearchEntry) {
                textViewSpeciesName.setTextColor(ContextCompat.getColor(context,R.color.base_color_primary_default));
                textViewSpeciesName.setPadding(Utilities.dpToPx(69, context), 0,0,0);
                verticalBar.setVisibility(View.GONE);
            } else {
                textViewSpeciesName.setTextColor(ContextCompat.getColor(context,R.color.base_color_text_default));
                textViewSpeciesName.setPadding(0,0,0,0);
                verticalBar.setVisibility(View.VISIBLE);
            }

            textViewSpeciesName.setText(taxon.speciesName + " ");

            // A frequency icon needs a positive bin and at least one completed checklist in the
            // fragment, and only categories in the primary set get one. Bin 1 shows the uncommon
            // icon, while any higher bin, such as 2 or 3, shows the rare icon.
            if (taxon.bin > 0 && fragment.getNumCompleteChecklists() > 0) {//frequency obs
                if (EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels().contains(taxon.category)) {
                    //species that are not primary should not have frequency warnings
                    //Domestics that have an empty reportas should not have frequency drawables
                    if (taxon.category.equals("domestic") && taxon.reportAs.length() == 0) {
                        textViewSpeciesName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        if (taxon.bin > 1) {
                            textViewSpeciesName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_freq_rare, 0);
                        } else {
                            textViewSpeciesName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_freq_uncommon, 0);
                        }
                    }
                } else {
                    textViewSpeciesName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                textViewSpeciesName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            }

            currentCount[0] = countButton.getText().toString();
            countButton.setText(currentCount[0]);

            countButton.setVisibility(isSearchEntry ? View.GONE : View.VISIBLE);
            // The displayed count comes from the taxon. Text of "+" or empty marks an uncounted
            // taxon and gets the large grey hint style below.
            countButton.setText(EBirdUtils.stringCountPlus(taxon.count));

            if (countButton.getText().toString().equals("+") || countButton.getText().toString().equals("")){
                countButton.setTextColor(ContextCompat.getColor(context,R.color.base_color_icon_hint));
                countButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                // Typeface.create picks the normal style from the current family, so a bold
                // typeface already on the name is replaced rather than kept.
                countButton.setTypeface(Typeface.create(textViewSpeciesName.getTypeface(), Typeface.NORMAL));
                textViewSpeciesName.setTypeface(Typeface.create(textViewSpeciesName.getTypeface(), Typeface.NORMAL));
            } else {
                // Counted taxa show a small count in the default text colour and a bold species
                // name.
                countButton.setTextColor(ContextCompat.getColor(context,R.color.base_color_text_default));
                countButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                countButton.setTypeface(textViewSpeciesName.getTypeface(), Typeface.BOLD);
                textViewSpeciesName.setTypeface(textViewSpeciesName.getTypeface(), Typeface.BOLD);
            }

            // The comments icon appears only for a non-empty comment; null and "" both hide it.
            if (taxon.comments != null && taxon.comments.length() != 0) {
                commentsHolder.setVisibility(View.VISIBLE);
            } else {
                commentsHolder.setVisibility(View.GONE);
            }

            //Handles the breeding code alert icons.  If a breeding code has been set for the species you will see an icon
            if (null != taxon.breedingCode && taxon.breedingCode.length() != 0) {

                // Looks up the breeding code row by its ID, and the lines below read its ID, name
                // and display order from the result. In the Israel default locale (ISO3 country
                // ISR), the label comes from the Hebrew map keyed by that ID. Otherwise it is the
                // first two characters of the name, trimmed, so the name must be at least two
                // characters long or substring throws.
                BreedingCode breedingCodeDB = SQLite.select()
                        .from(BreedingCode.class)
                        .where(BreedingCode$Table.breedCodeID.eq(taxon.breedingCode))
                        .querySingle();

                //Displays the first two characters of the breeding code name.
                //Note: If you are in Israel you will see the Hebrew breeding code instead.
                breedingCode.setText(Locale.getDefault().getISO3Country().equals("ISR") ? hebrew.get(breedingCodeDB.getBreedCodeID()) : breedingCodeDB.getName().substring(0, 2).trim());

                breedingCodeHolder.setVisibility(View.VISIBLE);

                // The badge colour is chosen from the code's display order.
                BreedingCodeUtils.setBreedingCodeColour(context, breedingCodeDB.getDisplayOrder(),breedingCode);

            } else {
                // Clearing the text as well keeps the hidden badge empty.
                breedingCodeHolder.setVisibility(View.GONE);
                breedingCode.setText("");
            }


            // Rare and high-count warnings are managed only without full taxonomy; with full
            // taxonomy these views keep their layout defaults.
            if (!usingFullTaxonomy) {
                // Rare takes priority over high count: a taxon flagged as both shows only the rare
                // icon, while the holder below still appears.
                if (taxon.highCount && !taxon.rare) {
                    highCountWarning.setVisibility(View.VISIBLE);
                } else {
                    //this species is no longer high count
                    highCountWarning.setVisibility(View.GONE);
                }

                if (taxon.rare) {
                    rareWarning.setVisibility(View.VISIBLE);
                } else {
                    //this species is no longer rare
                    rareWarning.setVisibility(View.GONE);
                }

                // A flagged taxon that has a count but no comment gets the warning background on
                // both the count and the row. For example, a rare taxon with count 3 and empty
                // comments is highlighted. Adding a comment, or having no count, turns both back
                // to white.
                if (taxon.rare || taxon.highCount) {
                    rareHighCountHolder.setVisibility(View.VISIBLE);
                    if ((taxon.comments == null || taxon.comments.length() == 0) && taxon.count != null) {
                        countButton.setBackgroundColor(context.getResources().getColor(R.color.base_color_surface_container_warning));
                        row.setBackgroundColor(context.getResources().getColor(R.color.base_color_surface_container_warning));
                    } else {
                        countButton.setBackgroundColor(context.getResources().getColor(R.color.white));
                        row.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    rareHighCountHolder.setVisibility(View.GONE);
                    countButton.setBackgroundColor(context.getResources().getColor(R.color.white));
                    row.setBackgroundColor(context.getResources().getColor(R.color.white));

                }
            }

            // The media icon shows for any positive combined media count.
            if (taxon.hasCombinedMediaCount()>0){
                mediaHolder.setVisibility(View.VISIBLE);
            } else {
                mediaHolder.setVisibility(View.GONE);
            }

            //check to see if observation has audio attached
            if (checklistFragment!= null &&  checklistFragment.submissionSession != null) {
                long submissionId = checklistFragment.submissionSession.getSubmission()._ID;
                SharedAudioListManager audioManager = new SharedAudioListManager(context);
                Set<String> speciesWithAudio = audioManager.getSpeciesCodesWithAudio(submissionId);
                //Sets the audio flag to highlight if species has an audio clip attached
                if (speciesWithAudio.contains(taxon.speciesCode)){
                    audioHolder.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.setVisibility(View.GONE);
                }
            } else {
                audioHolder.setVisibility(View.GONE);
            }

            // Clearing goes through the checklist fragment; taps on an uncounted taxon do nothing.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only observations that have a count can be cleared.
                    if (taxon.count != null) {
                        checklistFragment.prepareToClearObservation(taxon);
                    }
                }
            });

            // onOpen first closes any row already marked open through closeSwiper, which clears
            // the flag and rebuilds every row. Direction 1 then marks a swipe as open, while
            // direction 2 leaves the flag as it is. onClose clears it.
            swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
                @Override
                public void onOpen(int direction, boolean isContinuous) {
                    if (swipeOpenBoolean)
                        closeSwiper();

                    if (direction == 2) {
                        //Do nothing for this direction.
                    } else if (direction == 1) {
                        swipeOpenBoolean = true;
                    }
                }

                @Override
                public void onClose() {
                    swipeOpenBoolean = false;
                }
            });

            // Swiping and the delete button are enabled only for counted taxa. The button is made
            // INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (taxon.count != null) {
                swipeLayout.setEnabledSwipe(true);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                swipeLayout.setEnabledSwipe(false);
                deleteButton.setVisibility(View.INVISIBLE);
            }

            //this is what happens when they tap on the species row
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //If it's a header, do nothing.
                    if (taxon.header) {
                        return;
                    }
                    // A tap while a swipe is open only closes it and does nothing else.
                    if(swipeOpenBoolean){
                        //close open swipe
                        closeSwiper();
                    } else {
                        // The search row tells the fragment first, then shows a non-cancelable
                        // confirmation. Close only dismisses it, while Proceed dismisses it and
                        // starts the full database search.
                        if (isSearchEntry) {
                            checklistFragment.onSearchEntireDatabaseOptionSelected();
                            final Dialog fullSearchDialog = new Dialog(fragment.getActivity());
                            fullSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            fullSearchDialog.setCancelable(false);
                            fullSearchDialog.setContentView(R.layout.dialog_full_search);
                            TextView fullSearchClose = (TextView) fullSearchDialog.findViewById(R.id.fullSearchClose);
                            TextView fullSearchProceed = (TextView) fullSearchDialog.findViewById(R.id.fullSearchProceed);
                            TextView fullSearchWarningText = (TextView) fullSearchDialog.findViewById(R.id.fullSearchWarningText);
                            fullSearchWarningText.setText(Html.fromHtml(context.getString(R.string.full_search_warning_text)));
                            fullSearchClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fullSearchDialog.dismiss();
                                }
                            });
                            fullSearchProceed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fullSearchDialog.dismiss();
                                    checklistFragment.searchEntireDatabase();
                                }
                            });
                            fullSearchDialog.show();
                            // The window is sized after show(), stretching the dialog to the full
                            // screen width with a height that fits its content.
                            Window window = fullSearchDialog.getWindow();
                            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        } else {
                            // The filter text can carry a count. A count is applied only when it
                            // is not null and some filter characters have been entered; otherwise
                            // the observation dialog opens instead.
                            final String currentFilterString = checklistFragment.getCurrentFilterString();
                            final Integer count = checklistFragment.filterCountFromFilterString(currentFilterString);

                            // For a taxon already in the checklist with a count in the filter, the
                            // count is applied, the query is cleared and the list scrolls to the
                            // taxon. The method returns straight after.
                            if (taxon.notInChecklist == false) {
                                if (checklistFragment.filterCountCharactersEntered > 0 && count != null) {
                                    fragment.applyFilterCount(taxon, count);
                                    checklistFragment.clearFilterQuery();
                                    checklistFragment.scrollToTaxon(taxon);
                                } else {
                                    checklistFragment.showObservationDialog(taxon);
                                }
                                return;
                            } else {
                                //This species user entered into search is not in the checklist. Need to add it only if
                                // they confirm the alert
                                if (checklistFragment.submissionSession.isTaxonChecked(taxon)) { // user has previously added this species so just go to count
                                    // This path applies the count without clearing the query or
                                    // scrolling.
                                    if (checklistFragment.filterCountCharactersEntered > 0 && count != null) {
                                        fragment.applyFilterCount(taxon, count);
                                    } else {
                                        checklistFragment.showObservationDialog(taxon);
                                    }
                                } else { //This species has not been added yet
                                    // Adding a taxon from outside the checklist needs
                                    // confirmation. Cancel has no listener and only closes the
                                    // alert, while OK makes the same count-or-dialog choice as
                                    // above, clearing the query but not scrolling.
                                    new AlertDialog.Builder(context, R.style.AlertDialog_Rounded)
                                            .setTitle(R.string.rare_bird_alert)
                                            .setMessage(R.string.rare_bird_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (checklistFragment.filterCountCharactersEntered > 0 && count != null) {
                                                        fragment.applyFilterCount(taxon, count);
                                                        checklistFragment.clearFilterQuery();
                                                    } else {
                                                        checklistFragment.showObservationDialog(taxon);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }
                }
            });

                // Returns true in every case, consuming the long press so the row's click listener
                // does not also fire. For counted taxa, a one-item dialog offers clearing the
                // observation.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (taxon.count == null) {
                            return true;
                        } else {
                            final String resetText = context.getString(R.string.clear_data);
                            MaterialDialogUtils.showSingleSelectDialog(context, new String[]{resetText},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checklistFragment.prepareToClearObservation(taxon);
                                        }
                                    });
                        }
                        return true;
                    }
                });

            // Each tap raises the count by one on screen and in the taxon, then reports the change
            // to the fragment and refreshes its checked-count label.
            countButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.handleHaptics(context);
                    // Rare taxa take their taxon order from the Taxon table
                    if (taxon.rare) {
                        highCountWarning.setVisibility(View.GONE);
                        Taxon t;
                        try {
                            // On a mapping failure the stack trace is only printed, and taxonOrder
                            // keeps its previous value.
                            t = (Taxon) EBirdModel.findByEBirdID(Taxon.class, taxon.speciesCode);
                            taxon.taxonOrder = (float) t.taxonOrder;
                        } catch (ClassNotMappedException e) {
                            e.printStackTrace();
                        }
                    }

                    String newCount;
                    String count = countButton.getText().toString();
                    // "+", empty and "X" all restart at 1. Otherwise the shown number is parsed
                    // and raised, so "4" becomes 5; text that is not a whole number makes
                    // Integer.valueOf throw.
                    if (count.equals("+") || count.equals("") || count.equals("X")) {
                        newCount = "1";
                        taxon.count = 1;
                    } else {
                        taxon.count = Integer.valueOf(count) + 1;
                        newCount = String.valueOf(taxon.count);
                    }
                    countButton.setText(newCount);

                    countButton.setTextColor(ContextCompat.getColor(context,R.color.base_color_text_default));
                    countButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textViewSpeciesName.setTypeface(textViewSpeciesName.getTypeface(), Typeface.BOLD);
                    // && binds tighter than ||, so this reads "+" or (empty and count 1). A first
                    // tap on "+" or empty checks the taxon and its likely entry, while "X" and any
                    // number go to incrementObservationCount.
                    if (count.equals("+") || count.equals("") && taxon.count == 1) {
                        fragment.checkTaxon(taxon, null);
                        fragment.checkLikelyTaxon(taxon, null);
                    } else {
                        fragment.incrementObservationCount(taxon);
                    }
                    fragment.updateCheckedCountLabel();
                }
            });

            // Both warning icons open an alert explaining that a comment is expected for this kind
            // of record.
            highCountWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialogUtils.materialAlert(context,
                            context.getResources().getString(R.string.add_comments_title),
                            context.getResources().getString(R.string.add_comments_text_high_counts));
                }
            });

            rareWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialogUtils.materialAlert(context,
                            context.getResources().getString(R.string.add_comments_title),
                            context.getResources().getString(R.string.add_comments_text_rare));
                }
            });

        } else {
            // Header rows only show their label, which addHeaders stored in speciesName.
            convertView = inflater.inflate(R.layout.list_row_checklist_header, parent, false);
            TextView headerText = (TextView) convertView.findViewById(R.id.checklist_row_header_text);
            headerText.setText(taxon.speciesName);
        }
        return convertView;
    }

    /**
     * One flag for the whole adapter: true after a direction-1 open until onClose, closeSwiper, or
     * any species row being rebuilt clears it.
     */
    private boolean swipeOpenBoolean = false;

    /**
     * Because getView always inflates new rows, redrawing brings every swipe layout back from its
     * layout file.
     */
    private void closeSwiper() {
        swipeOpenBoolean = false;
        notifyDataSetChanged();
    }

    // region Show unchecked,checked,rares,families and likely

    private boolean checked = false;
    /**
     * checked and rare make getCount use taxaCount. family, likely and familyLikely choose the
     * comparator and whether frequency headers are added, and startingOrder sets exactly one of
     * those three when it handles a mode.
     */
    private boolean rare = false;
    private boolean family = false;
    private boolean likely = false;
    private boolean familyLikely = false;

    @Override
    public int getCount() {
        // In checked or rare view only the first taxaCount entries of the sorted list are shown,
        // so entries past that point stay in the list but are not displayed.
        if (checked || rare) {
            return taxaCount;
        } else {
            return taxa.size();
        }
    }

    @Override
    public ObservationTaxon getItem(int position) {
        return taxa.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs change whenever the list is re-sorted or headers
        // are inserted.
        return position;
    }

    /**
     * Read from the fragment's session rather than counted from this adapter's list.
     */
    public int getCheckedCount() {
        return fragment.getSubmissionSession().getCheckedCount();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isRare() {
        return rare;
    }

    public void setRare(final boolean rare) {
        this.rare = rare;
    }

    public boolean isFamily() {
        return family;
    }

    public void setFamily(final boolean family) {
        this.family = family;
    }

    public boolean isLikely() {
        return likely;
    }

    public void setLikely(final boolean likely) {
        this.likely = likely;
    }

    public boolean isFamilyLikely() {
        return familyLikely;
    }

    public void setFamilyLikely(final boolean familyLikely) {
        this.familyLikely = familyLikely;
    }

    /**
     * Sorts by taxon order without headers. In checked view it re-runs the checked sort without
     * headers, which recounts taxaCount, sorts again with the mode's checked comparator and
     * notifies the list.
     */
    public void sortByTaxonomy() {
        removeHeaders();
        Collections.sort(this.taxa, new TaxonOrderComparator());
        if (isChecked()) {
            sortChecked(true, false);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Takes the same steps as sortByTaxonomy; neither adds headers.
     */
    public void sortByTaxonomyNoHeaders() {
        removeHeaders();
        Collections.sort(this.taxa, new TaxonOrderComparator());
        if (isChecked()) {
            sortChecked(true, false);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Does not consult the checked flag or change taxaCount; it only reorders whatever list is
     * current.
     */
    public void sortByTaxonomyAndLikely() {
        removeHeaders();
        Collections.sort(this.taxa, new TaxonWithLikelyOrderComparator());
        notifyDataSetChanged();
    }

    /**
     * Likely ordering is the only mode that adds frequency headers here, in both the checked and
     * the full view.
     */
    public void sortByLikelyAndTaxonomyOrder() {
        removeHeaders();
        if (isChecked()) {
            sortChecked(true, true);
        } else {
            Collections.sort(this.taxa, new LikelyWithTaxonOrderComparator());
            // Set before the headers are added. It is read only in checked or rare view, which
            // this branch is not in.
            taxaCount = taxa.size();
            addHeaders(false);
            notifyDataSetChanged();
        }
    }

    /**
     * The mode flags are set after the sort call, so any sortChecked run inside it reads the flags
     * from before this call. When numCompCL is positive, the mode string must not be null, because
     * a switch on a null String throws; a value matching none of the three cases leaves both the
     * order and the flags unchanged.
     */
    public void startingOrder(Double numCompCL, String atFirstHighestChildsOrFamily) {
        if (numCompCL != null && numCompCL > 0) {
            switch (atFirstHighestChildsOrFamily) {
                case "FAMILY":
                    sortByTaxonomy();
                    setFamily(true);
                    setFamilyLikely(false);
                    setLikely(false);
                    break;
                case "LIKELY":
                    sortByLikelyAndTaxonomyOrder();
                    setLikely(true);
                    setFamily(false);
                    setFamilyLikely(false);
                    break;
                case "FAMILY_LIKELY":
                    sortByTaxonomyAndLikely();
                    setFamilyLikely(true);
                    setLikely(false);
                    setFamily(false);
                    break;
            }
        } else {
            // Without completed checklists there are no frequency bins to group by, so the list is
            // ordered taxonomically without headers and family mode is set.
            sortByTaxonomyNoHeaders();
            setFamily(true);
            setFamilyLikely(false);
            setLikely(false);
        }
    }

    /**
     * Collects the header indices first, then removes them.
     */
    public void removeHeaders() {
        ArrayList<Integer> positionsToRemove = new ArrayList<>();
        for (int i = 0; i < taxa.size(); i++) {
            if (taxa.get(i).header) {
                positionsToRemove.add(i);
            }
        }
        if (positionsToRemove.size() > 0) {
            // Removing from the highest index down keeps the lower stored indices valid; removing
            // in ascending order would shift later entries onto the wrong positions.
            for (int i = positionsToRemove.size() - 1; i >= 0; i--) {
                // intValue() selects List.remove(int) by position. Passing the Integer object
                // would call remove(Object) and look for an equal element instead.
                taxa.remove(positionsToRemove.get(i).intValue());
            }
        }
    }

    /**
     * Inserts one header before the first entry of each new frequency bin and returns how many
     * were inserted, which callers add to taxaCount. Without completed checklists nothing is
     * inserted and 0 is returned.
     */
    private int addHeaders(boolean checkedOnly) {
        removeHeaders();
        if (fragment.getNumCompleteChecklists() > 0) {
            TreeMap<Integer, Integer> freqPositions = getLocationsForFrequencies(taxa, checkedOnly);
            ArrayList<Integer> positions = new ArrayList<>(freqPositions.keySet());
            if (!checkedOnly) {
                for (int i = 0; i < positions.size(); i++) {
                    Integer position = positions.get(i);
                    ObservationTaxon tempTaxa = new ObservationTaxon();
                    Integer location = freqPositions.get(position);
                    tempTaxa.header = true;
                    // The label comes from the bin value itself, since some bins may have no
                    // taxa. Bin 3 uses label index 2.
                    tempTaxa.speciesName = frequencyHeaders[position - 1];
                    tempTaxa.count = 1;
                    // Adding i moves each insert past the headers already placed. With first
                    // entries of bins 1 and 3 at indices 1 and 3, headers go to 1 and then 4.
                    taxa.add(location + i, tempTaxa);
                }
            } else {
                for (int i = 0; i < positions.size(); i++) {
                    Integer position = positions.get(i);
                    ObservationTaxon tempTaxa = new ObservationTaxon();
                    Integer location = freqPositions.get(position);
                    tempTaxa.header = true;
                    tempTaxa.speciesName = frequencyHeaders[position - 1];
                    tempTaxa.count = 1;
                    taxa.add(location + i, tempTaxa);
                }
            }
            // One header per bin entry in the map, so the return value equals the number of
            // inserts.
            return freqPositions.size();
        }
        return 0;
    }

    /**
     * Maps each bin to the index where the running maximum bin first rises to it. Because the
     * maximum starts at 0, bin 0 and any non-positive bin never get a header. For bins [0, 1, 1,
     * 3, 3], the result is {1=1, 3=3}. A later lower bin, such as a 2 after a 3, is skipped. In
     * checked-only mode, uncounted taxa are ignored, but the stored indices still refer to the
     * full list.
     */
    private TreeMap<Integer, Integer> getLocationsForFrequencies(List<ObservationTaxon> taxonList, boolean isCheckedOnly) {
        TreeMap<Integer, Integer> freqPositions = new TreeMap<>();
        int currentOrder = 0;
        if (isCheckedOnly) {//no negative freq positions here
            for (int i = 0; i < taxonList.size(); i++) {
                if (taxonList.get(i).count != null) {
                    int freq = taxonList.get(i).bin;
                    if (freq > currentOrder) {
                        currentOrder = freq;
                        freqPositions.put(currentOrder, i);
                    }
                }
            }
        } else {
            for (int i = 0; i < taxonList.size(); i++) {
                if (taxonList.get(i).bin > currentOrder) {
                    currentOrder = taxonList.get(i).bin;
                    freqPositions.put(currentOrder, i);
                }
            }
        }
        return freqPositions;
    }

    // endregion

    // region Show favourites and rares

    public void showRares(final List<ObservationTaxon> allTaxa, final List<ObservationTaxon> rareTaxa) {

        // Toggles between the rare list and the full list, leaves checked view, then sorts by the
        // current mode. Frequency headers are added only in likely mode, that is, when neither
        // family nor familyLikely is set.
        removeHeaders();
        taxaCount = 0;

        if (!rare) {//Show rares
            taxa = rareTaxa;
            rare = true;
        } else {//Show all
            taxa = allTaxa;
            rare = false;
        }
        // For example, 4 rare taxa in likely mode spread over bins 1 and 2 give taxaCount 4 + 2 =
        // 6.
        taxaCount = this.taxa.size();
        checked = false;

        if (isFamily()) {
            Collections.sort(this.taxa, new TaxonOrderComparator());
        } else {
            if (isFamilyLikely()) {
                Collections.sort(this.taxa, new TaxonWithLikelyOrderComparator());
            } else {
                Collections.sort(this.taxa, new LikelyWithTaxonOrderComparator());
                taxaCount = taxaCount + addHeaders(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles checked view. Entering it counts the taxa with a count and sorts with the checked
     * comparator for the mode. Leaving it restores the full count and order and tells the fragment
     * to reset its toggle. Both directions leave rare view.
     */
    public void sortChecked() {
        removeHeaders();
        taxaCount = 0;
        if (!checked) {//display only checked and sort by frequency-taxonomy
            // A null count means unchecked; any count, zero included, counts as checked.
            for (ObservationTaxon t : taxa) {
                if (t.count != null) {//count field empty==unchecked
                    taxaCount = taxaCount + 1;
                }
            }
            if (isLikely()) {
                Collections.sort(taxa, new CheckedSpeciesWithFreqAndTaxonOrderComparator());
                // Headers come only from counted taxa. For example, 3 counted taxa in bins 1, 1
                // and 2 give taxaCount 3 + 2 = 5.
                taxaCount = taxaCount + addHeaders(true);
            } else {
                if (isFamilyLikely()) {
                    Collections.sort(taxa, new CheckedSpeciesWithTaxonomyAndFreqComparator());
                } else {
                    Collections.sort(taxa, new CheckedSpeciesWithTaxonOrder());
                }
            }
            checked = true;
        } else {//display all and sort by species groups-taxonomy-frequency
            taxaCount = taxa.size();
            if (isLikely()) {
                Collections.sort(taxa, new LikelyWithTaxonOrderComparator());
                // In the full view, headers cover every taxon with a positive bin, counted or not.
                taxaCount = taxaCount + addHeaders(false);
            } else {
                if (isFamilyLikely()) {
                    Collections.sort(taxa, new TaxonWithLikelyOrderComparator());
                } else {
                    Collections.sort(taxa, new TaxonOrderComparator());
                }
            }

            // Only the leaving direction resets the fragment's toggle.
            fragment.setCheckedToggleState(false);
            checked = false;

        }
        // Any sort through here drops rare view, though taxa stays on whichever list showRares
        // last selected.
        rare = false;
        notifyDataSetChanged();
    }

    /**
     * Sets the checked view explicitly instead of toggling it. In likely mode, headers are added
     * only when withHeaders is true; in other modes no headers are added either way.
     */
    public void sortChecked(boolean boolCheck, boolean withHeaders) {
        removeHeaders();
        taxaCount = 0;
        if (boolCheck) {//display only checked and sort by frequency-taxonomy
            for (ObservationTaxon t : taxa) {
                if (t.count != null) {//count field empty==unchecked
                    taxaCount = taxaCount + 1;
                }
            }
            if (isLikely()) {
                Collections.sort(taxa, new CheckedSpeciesWithFreqAndTaxonOrderComparator());
                if (withHeaders) {
                    taxaCount = taxaCount + addHeaders(true);
                }
            } else {
                if (isFamilyLikely()) {
                    Collections.sort(taxa, new CheckedSpeciesWithTaxonomyAndFreqComparator());
                } else {
                    Collections.sort(taxa, new CheckedSpeciesWithTaxonOrder());
                }
            }


            checked = true;
        } else {//display all and sort by species groups-taxonomy-frequency
            taxaCount = taxa.size();
            if (isLikely()) {
                Collections.sort(taxa, new LikelyWithTaxonOrderComparator());
                if (withHeaders) {
                    taxaCount = taxaCount + addHeaders(false);
                }
            } else {
                if (isFamilyLikely()) {
                    Collections.sort(taxa, new TaxonWithLikelyOrderComparator());
                } else {
                    Collections.sort(taxa, new TaxonOrderComparator());
                }
            }

            fragment.setCheckedToggleState(false);
            checked = false;

        }

        rare = false;
        notifyDataSetChanged();

    }

    /**
     * Builds a new list of the entries in the current list whose count is not null, in their
     * current order.
     */
    public List<ObservationTaxon> getCheckedTaxaOnly() {
        List<ObservationTaxon> checkedOnly = new ArrayList<>();
        for (ObservationTaxon t : taxa) {
            if (t.count != null) {//count field empty==unchecked
                checkedOnly.add(t);
            }
        }
        return checkedOnly;
    }

    /**
     * Set once by the constructor; true turns off the rare and high-count display in getView.
     */
    private boolean usingFullTaxonomy;

    /**
     * Hebrew breeding code labels keyed by breed code ID, read only under the Israel locale.
     */
    private HashMap<String,String> hebrew;

    // endregion
}
