/*
 * Runs the checklist screen of a submission. It lists the session's taxa, filters them as the user
 * types, and opens a bottom sheet where one taxon's count, comments, breeding code and
 * per-protocol extra counts are edited and saved. onCreateView reads the session, frequency cache
 * key and stored sort order from the hosting activity. Later, setTaxa builds the list view and
 * filter layout, which switch between two adapters over taxa and taxaFilterResults and share flags
 * such as filtering and isInCheckedSpeciesOnlyMode. Saving runs through finishDialog, which writes
 * the Observation and has the main SubmissionFragment refresh and check the taxon. A separate
 * settings sheet changes the sort order, protocol, projects and nearby region filter.
 */
package edu.nornedor.birds.ebird.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.android.commons.widget.ClearFocusOnBackEditText;
import edu.nornedor.birds.android.commons.widget.ListFilterLayout;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.FilterRefreshActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewBottomSheet;
import edu.nornedor.birds.ebird.adapters.BreedingCodeSpinnerAdapter;
import edu.nornedor.birds.ebird.adapters.FilterNearestAdpaterRecycler;
import edu.nornedor.birds.ebird.adapters.ObservationTaxonArrayAdapter;
import edu.nornedor.birds.ebird.adapters.ProtocolAdapterRecycler;
import edu.nornedor.birds.ebird.models.ProtocolSpinnerModel;
import edu.nornedor.birds.ebird.util.BreedingCodeUtils;
import edu.nornedor.birds.ebird.util.DistanceBandUtils;
import edu.nornedor.birds.ebird.util.DistanceCodeHelpOnClickListener;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.SharedTextUtils;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebird.util.UtilsMerlin;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.comparators.LikelyTaxonRareComparator;
import edu.nornedor.birds.ebirdcore.comparators.ProtocolDisplayOrderComparator;
import edu.nornedor.birds.ebirdcore.database.SearchEntireDatabaseTask;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Table;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * The host must be a SubmissionActivity, because getActivity() is cast to it throughout to reach
 * the session, protocolId, freqCacheKey and the main fragment. Most view fields stay null until
 * setTaxa or one of the sheets has built them.
 */
public class SubmissionChecklistFragment extends Fragment {


    /**
     * System-wide display metrics from Resources.getSystem(), not the activity's own metrics. They
     * size the 48dp breeding code tiles and set the observation sheet's peek height to the full
     * screen height.
     */
    private DisplayMetrics dm;
    /**
     * Every breeding code, loaded in ascending displayOrder when the view is created.
     */
    private List<BreedingCode> bCodes;
    /**
     * Copy of bCodes that the breeding code tiles index into by position. Each tile's click
     * listener captures its index, so this list must not be reordered or resized after the tiles
     * are built.
     */
    private List<BreedingCode> bCodesPortalSpecific;
    private InputMethodManager imm;
    /**
     * The observation sheet that is currently open. The dismiss listener sets it back to null,
     * which is why every later dismiss call checks it first.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Session owned by SubmissionActivity. Observations are added, removed, checked and unchecked
     * through it.
     */
    public SubmissionSession submissionSession;
    /**
     * Length of the leading count prefix, for example "12 ", last seen in the filter field.
     * filterStringWithoutCount strips that many characters from later queries, and it is reset to
     * 0 when the filter loses focus or the query becomes empty.
     */
    public int filterCountCharactersEntered;
    private FragmentActivity activity;
    private SubmissionFragment mainFragment;
    private ListFilterLayout filterLayout;
    private ListView listView;
    private ObservationTaxonArrayAdapter taxaAdapter;
    private ObservationTaxonArrayAdapter taxaFilterResultsAdapter;
    /**
     * Observation being edited in the open sheet. It is loaded from the session, or created
     * unsaved, in showSpeciesDetailDialog and written by finishDialog.
     */
    private Observation observation;
    /**
     * True when the open sheet started without a stored observation. finishDialog then saves only
     * if a count was given, and calls checkTaxon for the new entry.
     */
    private boolean newObservation;
    private FlexboxLayout flexboxLayout;
    private TextView commonNameTextView;
    private TextView sciNameTextView;
    private ClearFocusOnBackEditText northField;
    private ClearFocusOnBackEditText southField;
    private ClearFocusOnBackEditText eastField;
    private ClearFocusOnBackEditText westField;
    private ClearFocusOnBackEditText oiledNotField;
    private ClearFocusOnBackEditText oiledNotSickField;
    private ClearFocusOnBackEditText oiledSickField;
    private ClearFocusOnBackEditText oiledNoDetermineField;
    private ClearFocusOnBackEditText distanceBand1Count;
    private ClearFocusOnBackEditText distanceBand2Count;
    private ClearFocusOnBackEditText distanceBand3Count;
    private ClearFocusOnBackEditText ramField1Counter;
    private ClearFocusOnBackEditText ramField2Counter;
    private ClearFocusOnBackEditText ramField3Counter;
    private ClearFocusOnBackEditText ramField4Counter;
    private ClearFocusOnBackEditText ramField5Counter;
    private ClearFocusOnBackEditText ramField6Counter;
    private TextView selectedBreedingCode;
    private TextView selectedBreedingCodeText;
    private RelativeLayout selectedBreedingCodeContainer;
    private RelativeLayout breedingCodeAddButton;
    private RelativeLayout breedingCodeAddSecondaryMessage;
    /**
     * List that filterResultsByString searches. setTaxa points it at the same list as taxa;
     * setTaxaToFilter can replace it with another.
     */
    private List<ObservationTaxon> taxaToFilter;
    /**
     * Last non-empty filter text. searchEntireDatabase falls back to it when the field is empty.
     */
    private String lastFilterQuery = "";
    /**
     * True from the moment the filter field gains focus until it loses focus. scrollToTaxon uses
     * it to decide which list's positions the list view is showing.
     */
    private boolean filtering;
    /**
     * Backing list of taxaFilterResultsAdapter. It is refilled on each keystroke and may end with
     * the "tap to search entire database" sentinel row.
     */
    private List<ObservationTaxon> taxaFilterResults = new ArrayList<>();
    /**
     * Uncounted issf, intergrade and form taxa found by the last filter while subspecies are
     * hidden. They are added back to the results after a full-database search returns.
     */
    private List<ObservationTaxon> subSpeciesOffFilteringList = new ArrayList<>();
    /**
     * Draft values for the open sheet. bandData and flightData hold list strings built by
     * ArrayList.toString, for example "[4, , 6]". finishDialog copies them onto the observation
     * and taxon.
     */
    private String breedingEvidence = "";
    private String breedingCode = "";
    private String bandData = "";
    private String flightData = "";
    /**
     * Captured from the sheet when Done is tapped, then read by finishDialog. They may also be
     * read later by the media-warning or blank-count dialogs.
     */
    private String numberObserved;
    private boolean uncountable;
    private String comments;
    private EditText numberObservedEditText;
    private EditText commentsEditText;
    private CheckBox uncountableCheckBox;
    private TextView freqBinTextView;
    /**
     * Sort flags. setPreferredSortOrder and the settings sheet keep exactly one of likely,
     * familyLikely and families true. raresOn mirrors the adapter's rare state after the rares
     * switch is toggled.
     */
    boolean familyLikely = false;
    boolean likely = true;
    boolean families = false;
    boolean raresOn = false;
    /**
     * Passed to the adapter's startingOrder. It must be set before setTaxa first builds the list
     * view.
     */
    private Double numCompleteChecklists;
    /**
     * Nearby centroids keyed by Double. The field is filled on a background thread in
     * setUpListView and stays null until that work has run.
     */
    private Map<Double, Centroid> target;
    private String checklistId = "";
    private boolean usingFullTaxonomy;
    private RecyclerView rv;
    private ImageView autoTick;
    private boolean displaySciName;
    /**
     * A value of 0 means no frequency cache is in use. It chooses between country-centroid and
     * pack names, and between unpackCountryCoreDataRow and unpackCoreDataRow.
     */
    private int freqCacheKey = 0;
    protected List<ObservationTaxon> taxa;
    private LinearLayout autoProtocolItemContainer;
    private TextView protocolName;
    private TextView regionName;
    /**
     * Display name of the chosen protocol, or the localized "automatic" string when none is
     * chosen. showProtocolSelector compares this text to decide the automatic tick.
     */
    private String selectedProtocol;
    private String selectedRegion;
    /**
     * The nearby-region sheet, kept so that closeFilterListSheet can dismiss it from outside.
     */
    private BottomSheetDialog filterList = null;
    private ProtocolAdapterRecycler protocolAdapterRecycler;
    /**
     * Pending choice in the protocol dialog. The row adapter writes it through
     * setRadioButtonProtocolCode, and Done applies it through setProtocol.
     */
    private String radioButtonProtocolCode = null;
    /**
     * Set to true by showProtocolSelector when the submission has projects, and no shown code sets
     * it back to false. It hides the automatic option and makes clearViewHolder leave autoTick
     * alone.
     */
    private boolean inProjects = false;
    public boolean isInCheckedSpeciesOnlyMode = false;
    private BreedingCodeSpinnerAdapter customAdapter;
    /**
     * Becomes true only after the background lookup finds at least one nearby centroid. Until then
     * showAlternativeFilters just shows a "still working" toast.
     */
    private boolean showFilters = false;
    private Dialog protocolDialog;
    /**
     * The activity's private preferences. CHECKLIST_SORT_PREFERENCE is stored here as "LIKELY",
     * "FAMILY_LIKELY" or "FAMILY".
     */
    private SharedPreferences prefs;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public SubmissionChecklistFragment() {
        super();
    }

    /**
     * Reads shared state from the host before returning the view. The list is not built here
     * because getView() is still null until this method returns; setTaxa builds it later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_submission_checklist, container, false);
        dm = Resources.getSystem().getDisplayMetrics();

        // The session, checklist ID, frequency cache key and taxonomy mode all come from
        // SubmissionActivity, so this cast fails for any other host.
        submissionSession = ((SubmissionActivity) activity).getSubmissionSession();

        checklistId = submissionSession.getChecklistID();
        freqCacheKey = ((SubmissionActivity) activity).getFreqCacheKey();
        displaySciName = Utils.isDisplayNameScientific(activity);
        usingFullTaxonomy = submissionSession.isUsingFullTaxonomy();

        // In DBFlow's orderBy, true means ascending, so codes come back in ascending displayOrder,
        // which is also tile order.
        bCodes = SQLite.select().from(BreedingCode.class).orderBy(BreedingCode$Table.displayOrder, true).queryList();
        bCodesPortalSpecific = new ArrayList<>();

        // Copies every code unchanged, so tile positions equal positions in bCodes.
        for (int i = 0; i < bCodes.size(); i++) {
                bCodesPortalSpecific.add(bCodes.get(i));
        }

        imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);


        // Falls back to "LIKELY" when nothing is stored, matching the field defaults.
        String checkListPreference = prefs.getString("CHECKLIST_SORT_PREFERENCE", "LIKELY");
        setPreferredSortOrder(checkListPreference);


        return view;
    }

    /**
     * Maps a stored sort name onto the three flags. An unknown string matches no case and leaves
     * the flags as they were, so the defaults (likely) stay.
     */
    private void setPreferredSortOrder(String sortOrder) {
        switch (sortOrder) {

            case "LIKELY":
                likely = true;
                familyLikely = false;
                families = false;
                break;
            case "FAMILY_LIKELY":
                familyLikely = true;
                likely = false;
                families = false;
                break;
            case "FAMILY":
                families = true;
                likely = false;
                familyLikely = false;
                break;
        }


    }

    /**
     * Must be called once the view exists. taxaAdapter is only created by setUpListView after
     * getView() is non-null, and the filter layout needs that list view and those adapters, so the
     * list view is set up first.
     */
    public void setTaxa(List<ObservationTaxon> taxa) {
        this.taxa = taxa;
        this.taxaToFilter = taxa;
        if (listView == null) {
            setUpListView();
        }
        if (filterLayout == null) {
            setUpListFilterLayout();
        }
        taxaAdapter.notifyDataSetChanged();


        /*if running the screenshots we will scroll to the wesgre taxon*/
        if ("release".equals("screenshots")) {
            for (ObservationTaxon taxon : taxa) {
                if (taxon.speciesCode.equals("wesgre")) {
                    scrollToTaxon(taxon);
                }
            }
        }
    }

    /**
     * Lets a caller make the filter search a different list from the one displayed. setTaxa resets
     * it to taxa.
     */
    public void setTaxaToFilter(List<ObservationTaxon> taxaToFilter) {
        this.taxaToFilter = taxaToFilter;
    }

    /**
     * Reads a leading optional minus sign and digits from the trimmed text. For example, "  12
     * rob" becomes "12 rob", which matches "12" and gives 12.
     */
    public Integer filterCountFromFilterString(String filterString) {
        filterString = filterString.trim();
        return NumberUtils.integerFromString(StringUtils.match(filterString, "^-?\\d+"));
    }

    /**
     * Creates both adapters: one over taxa and one over taxaFilterResults. The main list shows
     * taxaAdapter and the filter layout swaps to the results adapter. It returns early if the view
     * is not yet created.
     */
    protected void setUpListView() {
        View view = getView();
        if (view == null) {
            return;
        }
        listView = view.findViewById(R.id.list_view);
        EdgeToEdgeUtil.padViewBottom(listView);
        mainFragment = ((SubmissionActivity) activity).getMainFragment();

        taxaAdapter = new ObservationTaxonArrayAdapter(activity, 0, taxa, mainFragment, usingFullTaxonomy, this );
        taxaFilterResultsAdapter = new ObservationTaxonArrayAdapter(activity, 0, taxaFilterResults, mainFragment, usingFullTaxonomy, this );
        listView.setAdapter(taxaAdapter);
        // Refreshes rows when an "audio_removed" fragment result arrives. The listener is tied to
        // the view lifecycle, so it stops once the view is destroyed.
        getParentFragmentManager().setFragmentResultListener("audio_removed", getViewLifecycleOwner(), (requestKey, result) -> taxaAdapter.notifyDataSetChanged());
        mainFragment.setCheckedText(submissionSession.getCheckedSpeciesCount(), submissionSession.getCheckedCountAllTaxa());

        // The stored sort name is read again here, so the adapter starts in the same order the
        // flags were set to in onCreateView.
        taxaAdapter.startingOrder(numCompleteChecklists, prefs.getString("CHECKLIST_SORT_PREFERENCE", "LIKELY"));

        //only calculate showFilters for those checklists who qualify
        if (submissionSession.getLocation().locationID != null && submissionSession.getLocation().locationID.startsWith("RS")) {
            // doWork runs off the main thread and thenDoUiRelatedWork runs on the UI thread. The
            // result is 1 when any nearby centroid was found and 0 otherwise, and only 1 enables
            // the region filter sheet.
            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
                @Override
                protected Integer doWork() {
                    // Whether the frequency cache is used follows the same freqCacheKey != 0 rule
                    // as setupRapidChecklist.
                    boolean useFreqCache = freqCacheKey != 0;
                    target = Utils.getListOfNearbyCentroids(submissionSession.getLocation(), useFreqCache);

                    if (target.isEmpty()) {
                        return 0;
                    }

                    return 1;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer numberOfFilters) {
                    if (numberOfFilters > 0){
                        showFilters = true;
                    }

                }

            });

        }


        // In fast-forward or to-map mode, the screen jumps straight to the review fragment once
        // the list is ready, and nothing further is set up here.
        if (((SubmissionActivity) activity).fastForward || ((SubmissionActivity) activity).toMap) {

            mainFragment.startSubmissionReviewFragment();

            return;
        }





    }

    public void sortChecked() {
        taxaAdapter.sortChecked();
    }







    /**
     * Builds the options sheet fresh on each call from current state. The protocol label comes
     * from the activity's protocolId. The region label is empty while target is still null,
     * "select location" when no centroid matches, and otherwise the matching centroid's name.
     */
    public void showSettingBottomSheet() {

        String protocol = ((SubmissionActivity) activity).protocolId;
        selectedProtocol = activity.getString(R.string.automatic);

        Protocol selected = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocol)).querySingle();
        if (selected != null) {
            selectedProtocol = selected.getName();
        }
        selectedRegion = "";
        if (target != null) {
            Centroid centroid = null;
            // A centroid matches when its checklist ID and cache key match and it has a non-empty
            // name. If several match, the loop keeps the last one.
            for (Centroid item : target.values()) {
                if (item.getChecklistId().equals(checklistId)
                        && item.getFreqCacheKey() == freqCacheKey && item.getChecklistName().length() > 0) {
                    centroid = item;
                }
            }
            if (centroid != null) {
                // A cache key of 0 means the country-level centroid name is shown; otherwise the
                // pack filter name is shown.
                if (freqCacheKey == 0) {
                    selectedRegion = centroid.getCountryCentroidFilterName();
                } else {
                    selectedRegion = centroid.getPackFilterName();
                }

            } else {
                selectedRegion =  activity.getResources().getString(R.string.select_location);
            }
        }




        // Smart sort needs completed checklists, so with zero the flags fall back to taxonomic and
        // the taxonomic tick is drawn. Neither the adapter nor the stored preference is changed
        // here.
        if (mainFragment.getNumCompleteChecklists().doubleValue() == 0.0){
            likely = false;
            families = true;
        }


        BottomSheetDialog settings = new BottomSheetDialog(activity);
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.submission_options_sheet, null);

        LinearLayout regionContainer = sheetView.findViewById(R.id.changeFilterContainer);

        // The region row only appears for locations whose ID starts with "RS", the same rule that
        // decides whether centroids are looked up at all.
        if (submissionSession.getLocation().locationID != null && submissionSession.getLocation().locationID.startsWith("RS")) {
            regionContainer.setVisibility(View.VISIBLE);
        } else {
            regionContainer.setVisibility(View.GONE);
        }


        ImageView tickSmartSort = sheetView.findViewById(R.id.smart_sort_tick);
        ImageView tickTaxonomySort = sheetView.findViewById(R.id.taxonomic_sort_tick);


        if (likely){
            tickSmartSort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
            tickTaxonomySort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));

        }else {
            tickSmartSort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
            tickTaxonomySort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
        }

        LinearLayout smartSortContainer = sheetView.findViewById(R.id.smartSortContainer);
        LinearLayout taxonomicSortContainer = sheetView.findViewById(R.id.taxonomicSortContainer);
        smartSortContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no completed checklists the smart sort cannot apply, so the tap only shows
                // a toast and the flags, adapter and ticks stay unchanged.
                if (mainFragment.getNumCompleteChecklists() > 0){
                    familyLikely = false;
                    families = false;
                    likely = true;

                    taxaAdapter.setLikely(true);
                    taxaAdapter.setFamily(false);
                    taxaAdapter.setFamilyLikely(false);
                    taxaAdapter.sortByLikelyAndTaxonomyOrder();
                    // Sorting can change the adapter's checked-only state, so the fragment
                    // re-reads it to stay in sync.
                    isInCheckedSpeciesOnlyMode = taxaAdapter.isChecked();
                    // Stored so that the next onCreateView restores this order.
                    setPreference("CHECKLIST_SORT_PREFERENCE", "LIKELY");
                    tickSmartSort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
                    tickTaxonomySort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
                }else {
                    Toast.makeText(activity, R.string.sort_option_disabled, Toast.LENGTH_SHORT).show();
                }

            }
        });
        taxonomicSortContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                familyLikely = false;
                likely = false;
                families = true;

                taxaAdapter.setFamily(true);
                taxaAdapter.setLikely(false);
                taxaAdapter.setFamilyLikely(false);
                taxaAdapter.sortByTaxonomy();
                isInCheckedSpeciesOnlyMode = taxaAdapter.isChecked();
                setPreference("CHECKLIST_SORT_PREFERENCE", "FAMILY");
                tickSmartSort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
                tickTaxonomySort.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));

            }
        });

        LinearLayout projectContainer = sheetView.findViewById(R.id.changeProjectContainer);
        TextView p = sheetView.findViewById(R.id.projectTextView);
        String boundary = submissionSession.getSubmission().projectsList;

        // The project row is shown only when the current user has at least one active project.
        if (ProjectUtils.getAllProjects("active", User.getCurrentUser(activity)._ID).size() > 0) {
            projectContainer.setVisibility(View.VISIBLE);
            // A projects string of two characters or fewer is treated as no projects. For three
            // chosen projects the label reads "3 projects"; for exactly one it uses the singular
            // string.
            if (boundary != null && boundary.length() > 2) {
                String[] projA = ProjectUtils.getArrayFromProjectsString(boundary);
                int res = R.string.projects;
                if (projA.length == 1) {
                    res = R.string.project;
                }


                p.setText(String.format("%d %s", projA.length, activity.getString(res).toLowerCase()));
            } else {
                p.setText(activity.getString(R.string.zero_selected));
            }

            p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The settings sheet closes before the project dialog opens. The dialog
                    // receives the current projectsList under the "projectList" key.
                    settings.dismiss();
                    Bundle params = new Bundle();
                    params.putString("screen", "active_checklist");
                    Utils.logEvent("Choose_Projects_Tapped", params);
                    ProjectsActiveDialogFragment dialog = new ProjectsActiveDialogFragment();

                    Bundle args = new Bundle();

                    args.putString("projectList", submissionSession.getSubmission().projectsList);
                    dialog.setArguments(args);
                    dialog.show(getActivity().getSupportFragmentManager(), ProjectsActiveDialogFragment.TAG);

                }
            });


        } else {
            projectContainer.setVisibility(View.GONE);
        }

        protocolName = sheetView.findViewById(R.id.protocolTextView);
        protocolName.setText(selectedProtocol);
        protocolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showProtocolSelector(submissionSession.getSubmission().protocolId);

            }
        });

        regionName = sheetView.findViewById(R.id.regionTextView);
        regionName.setText(selectedRegion);
        regionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The region sheet is requested first and the settings sheet dismissed after. If
                // the lookup has not finished, only a toast appears and the settings sheet still
                // closes.
                showAlternativeFilters();
                settings.dismiss();


            }
        });

        MaterialSwitch raresSwitch = sheetView.findViewById(R.id.raresSwitch);
        raresSwitch.setChecked(raresOn);
        // The listener ignores isChecked and lets the adapter toggle rares, then reads the result
        // back into raresOn. Rares view and checked-only mode are exclusive, so checked-only mode
        // is switched off in the adapter, the toggle and the flag.
        raresSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 taxaAdapter.showRares(taxa, taxaToFilter);
                raresOn = taxaAdapter.isRare();
                taxaAdapter.setChecked(false);
                mainFragment.setCheckedToggleState(false);
                isInCheckedSpeciesOnlyMode = false;

            }
        });

        TextView raresText = sheetView.findViewById(R.id.raresText);

        raresText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the label flips the switch, which fires the switch listener above.
                if (raresSwitch.isChecked()) {
                    raresSwitch.setChecked(false);
                } else {
                    raresSwitch.setChecked(true);
                }

            }
        });

        settings.setContentView(sheetView);
        // The content view's parent is the sheet container that BottomSheetBehavior is attached
        // to, so setContentView must run first. The sheet opens fully expanded with no peek
        // height.
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setPeekHeight(0);

        settings.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {

            }
        });
        settings.show();


    }


    /**
     * Resets the choice to automatic when currentProtocol is not a protocol with
     * newSubmissionEnabled set; otherwise nothing changes. Unlike setProtocol, it does not save
     * the submission. protocolName must already exist, which means the settings sheet must have
     * been built.
     */
    public void setProtocolForPortal(Portal portalValue, String currentProtocol) {

        Protocol p = SQLite.select().
                from(Protocol.class).
                where(Protocol$Table.protocolID.eq(currentProtocol)).and(Protocol$Table.newSubmissionEnabled.eq(true)).querySingle();

        if (p == null) {
            submissionSession.getSubmission().protocolId = null;
            ((SubmissionActivity) activity).protocolId = null;

            protocolName.setText(activity.getString(R.string.automatic));
            selectedProtocol = activity.getString(R.string.automatic);
        }


    }

    public void dismissProtocolDialog() {
        if (protocolDialog != null && protocolDialog.isShowing()) {
            protocolDialog.dismiss();
        }

    }


    /**
     * Read and written by ProtocolAdapterRecycler while the protocol dialog is open.
     */
    public String getRadioButtonProtocolCode() {
        return radioButtonProtocolCode;

    }

    public void setRadioButtonProtocolCode(String radioButtonProtocolCode) {
        this.radioButtonProtocolCode = radioButtonProtocolCode;
    }

    /**
     * Applies a protocol to both the submission and the activity and updates the label, then saves
     * the submission. A null code means automatic. A non-null code must exist in the Protocol
     * table, because its name is read unchecked.
     */
    public void setProtocol(String protocolCode) {

        if (protocolCode != null) {
            submissionSession.getSubmission().protocolId = protocolCode;
            ((SubmissionActivity) activity).protocolId = protocolCode;
            Protocol p = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocolCode)).querySingle();
            protocolName.setText((p.getName()));
            selectedProtocol = p.getName();

        } else {
            submissionSession.getSubmission().protocolId = null;
            ((SubmissionActivity) activity).protocolId = null;
            protocolName.setText(activity.getString(R.string.automatic));
            radioButtonProtocolCode = null;
            selectedProtocol = activity.getString(R.string.automatic);


        }

        submissionSession.getSubmission().save();


    }

    /**
     * Builds the protocol choices. Protocols from the chosen projects come first in display order,
     * followed by the project-agnostic protocols that are not already in that project list, also
     * sorted.
     */
    private void showProtocolSelector(String currentProtocol) {
        radioButtonProtocolCode = submissionSession.getSubmission().protocolId;
        ArrayList<ProtocolSpinnerModel> ps = new ArrayList<>();

        ArrayList<String> eligableProjects = new ArrayList<>();

        if (submissionSession.getSubmission().projectsList != null && submissionSession.getSubmission().projectsList.length() > 2) {
            inProjects = true;
            // eligableProjects actually holds protocol IDs, gathered uniquely across all chosen
            // projects.
            eligableProjects = ProjectUtils.getUniqueProtocolsFromMultipleProjects(ProjectUtils.getArrayFromProjectsString(submissionSession.getSubmission().projectsList));
        }

        List<Protocol> protocolsForModel = new ArrayList<>();

        for (String protocol : eligableProjects) {
            // Quotes and whitespace are stripped from each ID before it is looked up; an unknown ID
            // is left out.
            Protocol projectProtocol = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocol.trim().replace("\"", ""))).querySingle();
            if (projectProtocol != null) {
                protocolsForModel.add(projectProtocol);
            }

        }


        Collections.sort(protocolsForModel, new ProtocolDisplayOrderComparator());

        ArrayList<String> agnosticProtocols = EBirdConstants.projectAgnosticProtocols();

        List<Protocol> nonProjectProtocols = new ArrayList<>();

        for (String proAg : agnosticProtocols) {
            Protocol p = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(proAg.trim().replace("\"", ""))).querySingle();
            // The contains test uses the agnostic ID as given, before the trim and quote removal
            // used for the lookup.
            if (!eligableProjects.contains(proAg)) {
                nonProjectProtocols.add(p);

            }

        }


        Collections.sort(nonProjectProtocols, new ProtocolDisplayOrderComparator());

        // project protocols go first, keeping their sorted order
        if (protocolsForModel.size() > 0) {
            // Inserting at index 0 from the last item backwards keeps their order. For example,
            // project list [A,B] and others [X,Y]: inserting B gives [B,X,Y], then inserting A
            // gives [A,B,X,Y].
            for (int i = protocolsForModel.size() - 1; i >= 0; i--) {
                nonProjectProtocols.add(0, (protocolsForModel.get(i)));
            }
        }

        for (int i = 0; i < nonProjectProtocols.size(); i++) {

            Protocol p = nonProjectProtocols.get(i);
            boolean principal = false;
            // The model takes the principal flag as 1 or 0.
            if (p.isPrincipal() == true) {
                principal = true;
            }
            ps.add(new ProtocolSpinnerModel(p.getName(), principal ? 1 : 0, p.getProtocolID(), p.getDesc(), p.getDisplayOrder()));
        }

        // The dialog is full screen and not cancelable, so only the Done, Cancel and close
        // controls dismiss it.
        protocolDialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        protocolDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        protocolDialog.setCancelable(false);
        protocolDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        protocolDialog.setContentView(R.layout.dialog_protocol_selection);

        NestedScrollView scrollView = (NestedScrollView) protocolDialog.findViewById(R.id.protocolsNestedScrollView);
        MaterialButton doneButton = protocolDialog.findViewById(R.id.done_button);
        MaterialButton cancelButton = protocolDialog.findViewById(R.id.cancel_button);
        ImageView closeImage = protocolDialog.findViewById(R.id.close_button);
        TextView automaticNameTextView = protocolDialog.findViewById(R.id.automaticName);
        TextView projectTextView = protocolDialog.findViewById(R.id.checklistProtocolProjectsText);
        autoProtocolItemContainer = protocolDialog.findViewById(R.id.protocolItemContainer);


        // With projects chosen, the automatic option is hidden and an explanation is shown
        // instead.
        if (inProjects) {
            projectTextView.setVisibility(View.VISIBLE);
            autoProtocolItemContainer.setVisibility(View.GONE);

        } else {
            projectTextView.setVisibility(View.GONE);
            autoProtocolItemContainer.setVisibility(View.VISIBLE);


            autoTick = protocolDialog.findViewById(R.id.automaticRadioButton);
            // The automatic tick is decided by comparing the displayed protocol name with the
            // localized "automatic" string.
            if (selectedProtocol.equals((activity.getString(R.string.automatic)))) {
                autoTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));

            } else {
                autoTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
            }

            // Choosing automatic clears every row tick and applies null straight away, without
            // waiting for Done.
            automaticNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearAllViewHolders();

                    autoTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
                    setProtocol(null);

                }
            });

        }

        rv = (RecyclerView) protocolDialog.findViewById(R.id.protocolList);

        // The adapter receives this fragment so its rows can call clearViewHolder and
        // setRadioButtonProtocolCode.
        protocolAdapterRecycler = new ProtocolAdapterRecycler(activity, ps, currentProtocol, this, eligableProjects, false, null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);

        rv.setLayoutManager(linearLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(protocolAdapterRecycler);


        // Done applies the pending row choice. Cancel and close only dismiss, so a pending row
        // choice is dropped, but an automatic choice made earlier has already been saved.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                protocolDialog.dismiss();
                setProtocol(radioButtonProtocolCode);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                protocolDialog.dismiss();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                protocolDialog.dismiss();

            }
        });

        protocolDialog.show();
        // The layout size is set after show() so that the window spans the full width.
        protocolDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Unticks the row at position and gives it a white background, and also unticks the automatic
     * option when that option is shown. A negative position, or a row that is not currently bound,
     * clears only the automatic option.
     */
    public void clearViewHolder(int position) {

        if (position >= 0 && rv.findViewHolderForAdapterPosition(position) != null) {
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(position);
            View itemView = viewHolder.itemView;
            ImageView protocolTick = itemView.findViewById(R.id.protocolGreenTick);
            protocolTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
            LinearLayout protocolItemContainer = itemView.findViewById(R.id.protocolItemContainer);

            if (!inProjects) {
                autoTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
                autoProtocolItemContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));

            }

            protocolItemContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));

        } else {
            if (!inProjects) {
                autoTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
                autoProtocolItemContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));

            }
        }
    }


    /**
     * Unticks every row and sets its background to white. Rows that are not bound have no holder
     * and are skipped.
     */
    public void clearAllViewHolders() {

        for (int i = 0; i < protocolAdapterRecycler.getItemCount(); i++) {

            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(i);
            if (null == viewHolder) continue;
            View itemView = viewHolder.itemView;
            ImageView protocolTick = itemView.findViewById(R.id.protocolGreenTick);
            protocolTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));

            LinearLayout protocolItemContainer = itemView.findViewById(R.id.protocolItemContainer);
            protocolItemContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));
        }

    }





    /**
     * Needs the settings sheet to have been built, since regionName is only assigned there.
     */
    public void updateRegionName(String title) {
        regionName.setText(title);
    }

    public void clearFilterQuery() {
        EditText editText = filterLayout.getEditText();
        editText.setText("");
    }


    /**
     * Looks the taxon up in whichever list is on screen: the filter results while filtering,
     * otherwise taxa.
     */
    public void scrollToTaxon(ObservationTaxon taxon) {
        List<ObservationTaxon> taxa = filtering ? taxaFilterResults : this.taxa;
        int position = taxa.indexOf(taxon);
        if (position == -1) {
            // the checked taxon is not in the list, so scroll all the way down to its position
            mainFragment.scrollToCheckedTaxon(taxon);
        } else {
            if (listView != null) {
                listView.setSelection(position);
            }
        }
    }


    public String getCurrentFilterString() {
        EditText editText = filterLayout.getEditText();
        return editText.getText().toString();
    }

    /**
     * Keeps the keyboard open for the coming search and records a non-empty query, so
     * searchEntireDatabase has something to use even if the field is cleared afterwards.
     */
    public void onSearchEntireDatabaseOptionSelected() {
        if (filterLayout != null) {
            filterLayout.suppressNextKeyboardDismiss();
        }

        String filterString = getCurrentFilterString();
        if (!filterString.isEmpty()) {
            lastFilterQuery = filterString;
        }
    }

    /**
     * Decides how to remove a taxon's observation. With no observation it does nothing. With
     * media, the media warning comes first and may chain into the comment confirmation. With
     * comments, it asks for confirmation. Otherwise it clears immediately.
     */
    public void prepareToClearObservation(ObservationTaxon taxon) {
        Observation obs = submissionSession.getObservation(taxon.speciesCode);
        if (obs == null) {
            return;
        }

        if (taxon.hasCombinedMediaCount() > 0) {
            confirmDeleteMediaObservation(taxon, obs);
            return;
        }

        if (obs.comments == null || obs.comments.equals("")) {
            clearObservation(taxon, obs);
        } else {
            confirmClearObservation(taxon, obs);
        }
    }

    /**
     * Confirms removal when the observation has comments that would be lost.
     */
    private void confirmClearObservation(final ObservationTaxon taxon,
                                         final Observation observation) {

        new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                .setMessage(R.string.long_click_remove_confirm)
                .setPositiveButton(getString(R.string.remove).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                clearObservation(taxon, observation);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel).toUpperCase(), null)
                .create()
                .show();
    }

    /**
     * Shows the media-loss warning. Accepting it still goes through the comments check, so an
     * observation with both media and comments takes two confirmations.
     */
    private void confirmDeleteMediaObservation(final ObservationTaxon taxon, final Observation observation) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded).create();
        View mediaQueueWarningView = activity.getLayoutInflater().inflate(R.layout.delete_media_warning, null);

        TextView deleteMediaCancel = mediaQueueWarningView.findViewById(R.id.deleteMediaCancel);
        TextView deleteMediaAction = mediaQueueWarningView.findViewById(R.id.deleteMediaAction);

        deleteMediaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });


        deleteMediaAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (observation.comments == null || observation.comments.equals("")) {
                    clearObservation(taxon, observation);
                } else {
                    confirmClearObservation(taxon, observation);
                }
                alertDialog.dismiss();


            }
        });

        alertDialog.setView(mediaQueueWarningView);
        alertDialog.show();
    }


    /**
     * Removes the observation from the session, unchecks the taxon and deletes this submission's
     * shared audio entries for the species. It then refreshes the main fragment's lists and
     * checked count.
     */
    private void clearObservation(ObservationTaxon taxon, Observation observation) {
        submissionSession.removeObservation(observation);
        submissionSession.uncheckTaxon(taxon);
        new SharedAudioListManager(activity).removeAllForSpecies(submissionSession.getSubmission()._ID, taxon.speciesCode);
        SubmissionFragment mainFragment = ((SubmissionActivity) activity)
                .getMainFragment();
        mainFragment.updateAllLists();
        mainFragment.updateCheckedCountLabel();
    }


    public boolean isInCheckedSpeciesOnlyMode() {
        return isInCheckedSpeciesOnlyMode;
    }

    public void setInCheckedSpeciesOnlyMode(boolean inCheckedSpeciesOnlyMode) {
        this.isInCheckedSpeciesOnlyMode = inCheckedSpeciesOnlyMode;
    }


    /**
     * Wires the ListFilterLayout to the list view and both adapters, which setUpListView must
     * already have created. It returns early if the view or layout is missing.
     */
    protected void setUpListFilterLayout() {
        View view = getView();
        if (view == null) {
            return;
        }
        filterLayout = view.findViewById(R.id.layout_list_filter);
        if (filterLayout == null) {
            return;
        }
        filterLayout.setListView(listView);
        filterLayout.setFullResultsAdapter(taxaAdapter);
        filterLayout.setFilterResultsAdapter(taxaFilterResultsAdapter);

        String checklistFilterText = activity.getResources().getString(R.string.checklist_filter_new_text);
        filterLayout.getEditText().setHint(checklistFilterText);
        filterLayout.getEditText().setTextAppearance(R.style.TextAppearance_Lichen_LabelLarge);
        filterLayout.getEditText().setHintTextColor(getResources().getColor(R.color.base_color_text_default));
        filterLayout.setListener(new ListFilterLayout.ListFilterListener() {

            public void filter(String filterText) {
                // We need to keep track of the last non-empty filter query in
                // order to support searching the entire database for species
                // that aren't in the observation list. If the user leaves the
                // filter query blank, pressing the search icon will use the
                // filter query of the previous time searching the entire
                // database.
                if (!filterText.isEmpty()) {
                    lastFilterQuery = filterText;
                }
                filterResultsByString(filterText);

            }

            // On focus, headers are removed and the results are seeded with the current view
            // (checked taxa only, or all taxa), so an empty query shows the same rows. The main UI
            // is hidden while filtering.
            public void onHasFocus() {
                taxaAdapter.removeHeaders();
                isInCheckedSpeciesOnlyMode = taxaAdapter.isChecked();

                if (isInCheckedSpeciesOnlyMode) {
                    taxaAdapter.sortChecked(false, false);
                }

                ((SubmissionActivity) activity).getMainFragment().hideUI();

                taxaFilterResults.clear();
                if (isInCheckedSpeciesOnlyMode) {
                    taxaFilterResults.addAll(taxaAdapter.getCheckedTaxaOnly());
                } else {
                    taxaFilterResults.addAll(taxa);
                }
                filtering = true;
            }

            // On focus loss, the fragment clears results and the count prefix, and re-sorts by
            // taxonomy or likelihood to match the adapter's family flag. It then reapplies
            // checked-only mode and restores the toggle if that mode was on.
            public void onLostFocus() {
                SubmissionFragment sf = ((SubmissionActivity) activity).getMainFragment();
                sf.showUI();

                filterCountCharactersEntered = 0;
                taxaFilterResults.clear();

                if (taxaAdapter.isFamily()) {
                    taxaAdapter.sortByTaxonomy();
                } else {
                    taxaAdapter.sortByLikelyAndTaxonomyOrder();
                }


                if (isInCheckedSpeciesOnlyMode) {
                    sf.setCheckedToggleState(true);
                }

                taxaAdapter.sortChecked(isInCheckedSpeciesOnlyMode, true);

                filtering = false;
            }
        });
    }

    /**
     * Removes a typed leading count from the query. When the whole query is a valid count, its
     * length is recorded and "" is returned. For example, with 3 recorded for "12 ", the query "12
     * rob" becomes "rob". Deleting back to "1" leaves 3 > 1, so the text is returned unchanged.
     * Only prefixes of 1 to 9 characters are stripped.
     */
    private String filterStringWithoutCount(String filterQuery) {
        int numChars = filterQuery.length();

        if (SubmissionSession.isValidFilterCount(filterQuery)) {
            filterCountCharactersEntered = numChars;
            return "";
        }
        int prevFCCE = filterCountCharactersEntered;
        if ((prevFCCE <= 9) && (prevFCCE > 0) && (prevFCCE <= numChars)) {
            // leading "count" and separating space characters have been entered in the filter field
            return filterQuery.substring(prevFCCE);
        }
        return filterQuery;
    }


    /**
     * Changes the filtered list of taxa based on a filter query.
     *
     * @param filterQuery String from the list filter editText field.
     */
    protected void filterResultsByString(String filterQuery) {
        // Both lists are cleared first. numChars is taken from the raw input before stripping, so
        // the later zero test means the field itself is empty.
        taxaFilterResults.clear();
        subSpeciesOffFilteringList.clear();
        int numChars = filterQuery.length();

        filterQuery = filterStringWithoutCount(filterQuery);

        if (!filterQuery.isEmpty()) {
            // The query is normalized with EBirdUtils.getFilterableString before it is compared
            // with each taxon's filterableSpeciesName.
            String filterString = EBirdUtils.getFilterableString(filterQuery);

            for (ObservationTaxon taxon : taxaToFilter) {
                // A name match is tried first; otherwise any taxon code starting with the query
                // counts. The else-if and the break each add a taxon at most once.
                if (StringUtils.anyWordStartsWith(filterString, taxon.filterableSpeciesName)) {
                    taxaFilterResults.add(taxon);
                } else if (taxon.taxonCodeList == null) {
                    continue;
                } else {
                    for (String taxonCode : taxon.taxonCodeList) {
                        if (taxonCode.startsWith(filterString)) {
                            taxaFilterResults.add(taxon);
                            break;
                        }
                    }
                }
            }

            // subspecies are hidden: remember the uncounted ones and trim them from the results
            if (!Utils.isSubSpeciesShowing(activity)) {
                for (ObservationTaxon taxon : taxaFilterResults) {
                    // Only uncounted taxa are remembered. Issf and intergrade taxa always are;
                    // form taxa only when reportAs is non-empty.
                    if (taxon.count == null) {
                        if (taxon.category.equals("issf") || taxon.category.equals("intergrade") || taxon.category.equals("form")) {
                            if (taxon.category.equals("form")) {
                                if (taxon.reportAs.length() == 0) {
                                    continue;
                                }
                            }

                            subSpeciesOffFilteringList.add(taxon);
                        }

                    }
                }
                // trimSubspecies returns a list whose contents replace those of taxaFilterResults.
                List<ObservationTaxon> trimmedResults = new ArrayList<>(EBirdUtils.trimSubspecies(taxaFilterResults));
                taxaFilterResults.clear();
                taxaFilterResults.addAll(trimmedResults);
            }



            // With the partial taxonomy, results are sorted by LikelyTaxonRareComparator and a
            // sentinel row is added last. The sentinel is recognised only by its speciesName text,
            // which searchEntireDatabase later matches to remove it.
            if (!usingFullTaxonomy) {
                Collections.sort(taxaFilterResults,
                        new LikelyTaxonRareComparator());
                ObservationTaxon searchEntireDatabaseItem = new ObservationTaxon();
                searchEntireDatabaseItem.speciesName = activity
                        .getString(R.string.tap_to_search_entire_db);
                taxaFilterResults.add(searchEntireDatabaseItem);
            }
            taxaFilterResultsAdapter.notifyDataSetChanged();

            // After each filter change the list jumps back to the first result.
            listView.setSelection(0);

        } else {
            // An empty remaining query, such as only a count typed so far, shows the same full set
            // as on focus.
            if (isInCheckedSpeciesOnlyMode) {
                taxaFilterResults.addAll(taxaAdapter.getCheckedTaxaOnly());
            } else {
                taxaFilterResults.addAll(taxa);
            }
            // Only a truly empty field resets the prefix length. Typing "5" alone keeps it at 1,
            // so "5 rob" later strips correctly.
            if (numChars == 0) {
                filterCountCharactersEntered = 0;
            }
            taxaFilterResultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In checked-only mode the adapter re-sorts the checked view instead of only refreshing; the
     * results adapter is refreshed in both cases.
     */
    public void notifyTaxaChanged() {

        if (taxaAdapter.isChecked()){
            taxaAdapter.sortChecked(true, true);
            taxaFilterResultsAdapter.notifyDataSetChanged();
        }else {
            taxaAdapter.notifyDataSetChanged();
            taxaFilterResultsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Searches all taxa for the current query, or the last non-empty one, with any count prefix
     * stripped. On results, the sentinel row is dropped, the hidden subspecies are added back and
     * the new matches are appended. Zero matches only show a toast and leave the list as it was.
     */
    public void searchEntireDatabase() {
        String filterString = getCurrentFilterString();
        if (filterString.isEmpty()) {
            filterString = lastFilterQuery;
        }
        filterString = filterStringWithoutCount(filterString);
        Utilities.hideKeyboard(activity);
        final ProgressDialog progressDialog = DialogUtils
                .showIndeterminateProgressDialog(activity, null,
                        getString(R.string.searching_entire_db));
        new SearchEntireDatabaseTask(filterString,
                submissionSession, displaySciName,
                EBirdUtils.taxonomyLocale(activity),
                new SearchEntireDatabaseTask.OnPostExecuteListener() {
                    public void onPostExecute(List<ObservationTaxon> newTaxa) {
                        progressDialog.dismiss();
                        int numMatches = newTaxa.size();
                        if (numMatches == 0) {
                            Toast.makeText(activity, R.string.no_matches_found,
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            // The sentinel is recognised by comparing its text with the localized
                            // "tap to search" string.
                            if (!taxaFilterResults.isEmpty()) {
                                ObservationTaxon olditem = taxaFilterResults.get(taxaFilterResults.size() - 1);
                                if (olditem != null && activity.getString(R.string.tap_to_search_entire_db).equals(olditem.speciesName)) {
                                    taxaFilterResults.remove(taxaFilterResults.size() - 1);
                                }
                            }

                            taxaFilterResults.addAll(subSpeciesOffFilteringList);
                            taxaFilterResults.addAll(newTaxa);
                            taxaFilterResultsAdapter.notifyDataSetChanged();
                        }
                    }
                }, Utils.isSubSpeciesShowing(activity));
    }

    public void focusOnFilterField() {
        EditText filterEditText = filterLayout.getEditText();
        filterEditText.requestFocus();
    }

    /**
     * Guarded by a flag on the main fragment, which every close path of the sheet resets: Done,
     * close, back and dismiss.
     */
    public void showObservationDialog(ObservationTaxon taxon) {
        if (mainFragment.isObservationDialogShown()) {
            return; // avoid showing multiple dialogs
        }

        showSpeciesDetailDialog(taxon, null, null);
        mainFragment.setObservationDialogShown(true);
    }

    /**
     * Opens the sheet with a count already filled in. The sheet then puts focus on the comments
     * field instead of the count field.
     */
    private void showObservationDialog(ObservationTaxon taxon,
                                       int prefilledCount) {
        if (mainFragment.isObservationDialogShown()) {
            return; // avoid showing multiple dialogs
        }
        showSpeciesDetailDialog(taxon, null, prefilledCount);
        mainFragment.setObservationDialogShown(true);
    }

    /**
     * Warns that the count is blank. Continuing closes the sheet and runs finishDialog with a null
     * count, which removes an existing observation and saves nothing for a new one.
     */
    public void secondDialog(final ObservationTaxon anObs, final String comments, final Integer prefilledCount) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.number_observed_blank))
                .setPositiveButton(R.string.continue_string,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                mainFragment.setObservationDialogShown(false);
                                dialog.dismiss();
                                if (mBottomSheetDialog != null) {
                                    mBottomSheetDialog.dismiss();
                                }
                                finishDialog(anObs);


                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }


    /**
     * mainFragment is only assigned in setUpListView, so a call made before that hits the null
     * case caught here.
     */
    public void updateCheckedToggle() {
        try {
            mainFragment.setCheckedText(
                    submissionSession.getCheckedSpeciesCount(), submissionSession
                            .getCheckedCountAllTaxa());
        } catch (NullPointerException mne) {
            mne.printStackTrace();
        }
    }

    /**
     * apply() writes the preference asynchronously.
     */
    private void setPreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }


    public void setNumCompleteChecklists(Double numCompleteChecklists) {
        this.numCompleteChecklists = numCompleteChecklists;
    }

    public ObservationTaxonArrayAdapter getTaxaAdapter() {
        return taxaAdapter;
    }

    /**
     * Shows nearby centroids in a sheet, but only once the background lookup has set showFilters.
     */
    public void showAlternativeFilters() {


        if (showFilters) {
            filterList = new BottomSheetDialog(getActivity());

            View sheetView = getActivity().getLayoutInflater().inflate(R.layout.filter_nearest_list, null);
            // The local names rv and filterList shadow the fields: this.filterList is the dialog
            // and the local filterList is the RecyclerView inside it.
            FilterNearestAdpaterRecycler rv = new FilterNearestAdpaterRecycler(activity, target, checklistId, freqCacheKey, this, submissionSession.getLocation(), submissionSession.getSubmission());
            RecyclerView filterList = sheetView.findViewById(R.id.filterList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            filterList.setLayoutManager(linearLayoutManager);
            filterList.setItemAnimator(new DefaultItemAnimator());
            filterList.setAdapter(rv);

            this.filterList.setContentView(sheetView);
            BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetBehavior.setPeekHeight(0);

            this.filterList.show();
        } else {
            Toast.makeText(activity, getString(R.string.still_working), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Skipped while the activity is finishing, and when no region sheet has been opened.
     */
    public void closeFilterListSheet() {
        if (!activity.isFinishing()) {

            if (filterList != null) {
                filterList.dismiss();
            }
        }
    }


    /**
     * Switches the submission to a centroid's checklist. It uses the stored Checklist, or else
     * unpacks one from the centroid (pack data when a cache key is set, country data otherwise).
     * Both location and submission are saved before FilterRefreshActivity starts, so it reads the
     * updated state, and then this activity finishes.
     */
    public void setupRapidChecklist(Centroid centroid, BirdingLocation location, Submission submission) {

        Checklist checklist =  SQLite.select().from(Checklist.class).where(Checklist$Table.checklistID.eq(centroid.getChecklistId())).querySingle();
        boolean useFreqCache = freqCacheKey != 0;

        if (checklist==null){
            if (useFreqCache) {
                checklist = PackUtils.unpackCoreDataRow(centroid);
            } else {
                checklist = PackUtils.unpackCountryCoreDataRow(centroid);

            }
        }

        location.setChecklist(checklist);

        location.freqCacheKey = centroid.getFreqCacheKey();
        location.save();

        // The location's coordinates are copied into originalLat and originalLng before the
        // location is attached.
        submission.originalLat = location.latitude;
        submission.originalLng = location.longitude;
        submission.setLocation(location);
        submission.save();

        final Intent detailIntent = new Intent(activity, FilterRefreshActivity.class);
        detailIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submission._ID);
        detailIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", location.name);
        detailIntent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", submission.offline);
        detailIntent.putExtra("EXISTING_SUB", false);
        detailIntent.putExtra("TRACK_ENABLED", ((SubmissionActivity) activity).isTrackEnabled());
        detailIntent.putExtra("EDIT_MODE", false);

        // FREQUENCY_LOCID is sent only for a non-zero cache key.
        if (location.freqCacheKey != 0) {
            detailIntent.putExtra("FREQUENCY_LOCID", location.freqCacheKey);
        }

        detailIntent.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);
        detailIntent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        activity.startActivity(detailIntent);

        activity.finish();


    }


    /**
     * Builds and shows the observation sheet for one taxon. Which sections appear depends on the
     * protocol: distance bands, or the flight and behaviour counters. The fields are seeded from
     * the stored observation or from the taxon. Done validates and saves through finishDialog, and
     * every close path clears the main fragment's dialog-shown flag.
     */
    public void showSpeciesDetailDialog(ObservationTaxon taxon, String atomId, Integer prefilledCount) {

        String protocol = ((SubmissionActivity) activity).protocolId;
        boolean showDistanceBands = DistanceBandUtils.showDistanceBands(protocol);
        boolean showRamDetails = DistanceBandUtils.showRamDetails(protocol);
        DistanceBandUtils.showOiledBirdField(protocol);
        int bands = DistanceBandUtils.getNumDistanceBandsForProjectProtocol(protocol);
        mBottomSheetDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);

        Bundle params = new Bundle();
        Utils.logEvent("Obs_Dialog_Clicked", params);

        @SuppressLint("InflateParams") View sheetView = View.inflate(activity, R.layout.obs_details_bottomsheet, null);
        numberObservedEditText = sheetView.findViewById(R.id.edittext_number_observed);
        commentsEditText = sheetView.findViewById(R.id.edittext_comments);
        uncountableCheckBox = sheetView.findViewById(R.id.checkbox_uncountable);
        commonNameTextView = sheetView.findViewById(R.id.textview_common_name);
        AutofitHelper.create(commonNameTextView);
        sciNameTextView = sheetView.findViewById(R.id.textview_sci_name);
        freqBinTextView = sheetView.findViewById(R.id.obs_dialog_freq_bin);
        ImageButton bCodeHelp = sheetView.findViewById(R.id.bcode_info);
        LinearLayout distanceBandParentLayout = sheetView.findViewById(R.id.distance_band_container);
        // Visibility is set on the container's parent so that the whole section, not just the
        // input row, appears or disappears.
        ViewGroup distanceBandLayoutGrandParent = (ViewGroup) distanceBandParentLayout.getParent();
        if (showDistanceBands) {
            distanceBandLayoutGrandParent.setVisibility(View.VISIBLE);
            displayDistanceBands(sheetView, taxon, bands, protocol);
        } else {
            distanceBandLayoutGrandParent.setVisibility(View.GONE);
        }

        LinearLayout flightFieldsParentLayout = sheetView.findViewById(R.id.flight_direction_container);
        ViewGroup flightGrandParent = (ViewGroup) flightFieldsParentLayout.getParent();
        LinearLayout behaviourFieldParentLayout = sheetView.findViewById(R.id.behavior_container);
        ViewGroup behaviourLayoutGrandParent = (ViewGroup) behaviourFieldParentLayout.getParent();
        if (showRamDetails) {
            flightGrandParent.setVisibility(View.VISIBLE);
            behaviourLayoutGrandParent.setVisibility(View.VISIBLE);
            displayFlightFields(sheetView, taxon);
            displayBehaviourFields(sheetView, taxon);
        } else {
            flightGrandParent.setVisibility(View.GONE);
            behaviourLayoutGrandParent.setVisibility(View.GONE);
        }

        LinearLayout oiledBirdParentLayout = sheetView.findViewById(R.id.oil_container);
        ViewGroup oiledBirdGrandParent = (ViewGroup) oiledBirdParentLayout.getParent();
        // The oiled-bird section is always hidden here, whatever the protocol.
        oiledBirdGrandParent.setVisibility(View.GONE);

        RelativeLayout hasMediaContainer = sheetView.findViewById(R.id.hasMediaContainer);

        LinearLayout mediaHasPhoto = sheetView.findViewById(R.id.media_has_photo);
        LinearLayout mediaHasVideo = sheetView.findViewById(R.id.media_has_video);
        LinearLayout mediaHasAudio = sheetView.findViewById(R.id.media_has_audio);
        TextView mediaHasPhotoCount = sheetView.findViewById(R.id.mediaPhotoCount);
        TextView mediaHasVideoCount = sheetView.findViewById(R.id.mediaVideoCount);
        TextView mediaHasAudioCount = sheetView.findViewById(R.id.mediaAudioCount);

        LinearLayout merlinOptionsLayout = sheetView.findViewById(R.id.merlin_options_layout);
        TextView doneButton = sheetView
                .findViewById(R.id.obsDetailDoneButton);
        ImageView closeImage = sheetView.findViewById(R.id.obsDialogCloseButton);
        ImageView countClose = sheetView.findViewById(R.id.countClose);
        countClose.setVisibility(View.GONE);
        LinearLayout countContainer = sheetView.findViewById(R.id.countContainer);
        LinearLayout presenceContainer = sheetView.findViewById(R.id.presentContainer);

        // If the session has no observation for this species, a new one is built in memory with
        // the taxon's count. It is not saved until finishDialog receives a count.
        observation = submissionSession.getObservation(taxon.speciesCode);

        if (observation == null) {
            observation = new Observation();
            observation.associateSubmission(submissionSession
                    .getSubmission());
            observation.speciesCode = taxon.speciesCode;
            observation.count = taxon.count;
            newObservation = true;
        } else {
            newObservation = false;
        }

        // Drafts start from the taxon's stored values, so an unchanged Done keeps them.
        bandData = taxon.extraCounts;
        flightData = taxon.flightCounts;
        breedingCode = taxon.breedingCode;


        // taxon.speciesName holds whichever name is being displayed. In common-name mode the
        // scientific name comes from Taxon; in scientific mode the common name comes from
        // LocalizedTaxon for the taxonomy locale.
        if (!Utils.isDisplayNameScientific(activity)) {
            Taxon t = SQLite.select(Taxon$Table.scientificName)
                    .from(Taxon.class)
                    .where(Taxon$Table.speciesCode.eq(taxon.speciesCode))
                    .querySingle();

            commonNameTextView.setText(taxon.speciesName);
            sciNameTextView.setText(t.scientificName);

        } else {
            String locale = EBirdUtils.taxonomyLocale(activity);
            LocalizedTaxon lt = SQLite.select(LocalizedTaxon$Table.commonName)
                    .from(LocalizedTaxon.class)
                    .where(LocalizedTaxon$Table.speciesCode.eq(taxon.speciesCode))
                    .and(LocalizedTaxon$Table.locale.eq(locale)).querySingle();

            commonNameTextView.setText(lt.commonName);
            sciNameTextView.setText(taxon.speciesName);

        }


        merlinOptionsLayout.setOnClickListener(UtilsMerlin.merlinClickListener(activity, taxon));

        // The merlinOptionsLayout is hidden for spuh, slash and hybrid, and for domestic taxa
        // without a reportAs. INVISIBLE keeps its space in the layout.
        if (taxon.category.equals("spuh") || taxon.category.equals("slash") || taxon.category.equals("hybrid")) {
            merlinOptionsLayout.setVisibility(View.INVISIBLE);
        } else {

            if (taxon.category.equals("domestic")) {
                if (taxon.reportAs.length() == 0) {
                    merlinOptionsLayout.setVisibility(View.INVISIBLE);
                } else {
                    merlinOptionsLayout.setVisibility(View.VISIBLE);

                }
            } else {
                merlinOptionsLayout.setVisibility(View.VISIBLE);
            }

        }


        // A bin of 0 hides the label, 1 shows "infrequent", and any other value shows
        // "unreported". The label appears only for categories in
        // getPrimarySpeciesForFrequencyLabels, and domestic taxa also need a reportAs.
        if (taxon.bin == 0) {
            freqBinTextView.setVisibility(View.GONE);
        } else {

            //only show for primary species
            if (EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels().contains(taxon.category)) {


                //do more checks for domestic status
                if (taxon.category.equals("domestic")) {
                    if (taxon.reportAs.length() == 0) {
                        freqBinTextView.setVisibility(View.GONE);
                    } else {
                        freqBinTextView.setVisibility(View.VISIBLE);
                        if (taxon.bin == 1) {
                            freqBinTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freq_uncommon, 0, 0, 0);
                            freqBinTextView.setText(getResources().getString(R.string.group_infrequent));
                            freqBinTextView.setTextColor(getResources().getColor(R.color.base_color_warning_weak));
                        } else {
                            freqBinTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freq_rare, 0, 0, 0);
                            freqBinTextView.setText(getResources().getString(R.string.obs_dialog_unreported));
                            freqBinTextView.setTextColor(getResources().getColor(R.color.base_color_critical_default));
                        }
                    }

                } else {


                    freqBinTextView.setVisibility(View.VISIBLE);
                    if (taxon.bin == 1) {
                        freqBinTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freq_uncommon, 0, 0, 0);
                        freqBinTextView.setText(getResources().getString(R.string.group_infrequent));
                        freqBinTextView.setTextColor(getResources().getColor(R.color.base_color_warning_weak));
                    } else {
                        freqBinTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freq_rare, 0, 0, 0);
                        freqBinTextView.setText(getResources().getString(R.string.obs_dialog_unreported));
                        freqBinTextView.setTextColor(getResources().getColor(R.color.base_color_critical_default));
                    }
                }
            } else {
                freqBinTextView.setVisibility(View.GONE);
            }


        }


        if (observation.comments != null && observation.comments.length() != 0) {
            commentsEditText.setText(observation.comments);
        } else {
            commentsEditText.setText("");
        }

        String initialCount;

        // Each media type row shows only when that count is above zero. Tapping a row opens the
        // checklist page for the submission's uploadId on the photos, video or audio view.
        if (taxon.hasCombinedMediaCount() > 0) {
            hasMediaContainer.setVisibility(View.VISIBLE);
            mediaHasPhotoCount.setText(String.valueOf(taxon.getPhotoCount()));
            mediaHasVideoCount.setText(String.valueOf(taxon.getVideoCount()));
            mediaHasAudioCount.setText(String.valueOf(taxon.getAudioCount()));

            if (taxon.photoCount > 0) {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasPhoto, true);
            } else {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasPhoto, false);
            }

            if (taxon.videoCount > 0) {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasVideo, true);
            } else {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasVideo, false);
            }

            if (taxon.audioCount > 0) {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasAudio, true);
            } else {
                SubmissionUtils.setMediaCompenentVisibility(mediaHasAudio, false);
            }


            mediaHasPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.openURL(EBirdCoreConstants.getBaseEBirdUrl() + "/checklist/" + submissionSession.getSubmission().uploadId + "?view=photos", activity);
                }
            });
            mediaHasVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.openURL(EBirdCoreConstants.getBaseEBirdUrl() + "/checklist/" + submissionSession.getSubmission().uploadId + "?view=video", activity);
                }
            });
            mediaHasAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.openURL(EBirdCoreConstants.getBaseEBirdUrl() + "/checklist/" + submissionSession.getSubmission().uploadId + "?view=audio", activity);
                }
            });


        } else {
            hasMediaContainer.setVisibility(View.GONE);
            SubmissionUtils.setMediaCompenentVisibility(mediaHasPhoto, false);
            SubmissionUtils.setMediaCompenentVisibility(mediaHasVideo, false);
            SubmissionUtils.setMediaCompenentVisibility(mediaHasAudio, false);
            mediaHasPhotoCount.setText(String.valueOf(0));
            mediaHasVideoCount.setText(String.valueOf(0));
            mediaHasAudioCount.setText(String.valueOf(0));
        }


        // The audio rows are rebuilt from the SharedAudioListManager entries for this submission
        // and species each time the sheet opens, so the old views are removed first.
        LinearLayout audioInfoContainer = (LinearLayout) sheetView.findViewById(R.id.audioInfoContainer);
        SharedAudioListManager audioManager = new SharedAudioListManager(activity);
        List<SharedAudioEntry> speciesAudioEntries = audioManager.getForSpecies(submissionSession.getSubmission()._ID, taxon.speciesCode);
        if (!speciesAudioEntries.isEmpty()) {
            audioInfoContainer.setVisibility(View.VISIBLE);
            audioInfoContainer.removeAllViews();

            TextView audioLabelTextView = new TextView(activity);
            audioLabelTextView.setText(R.string.audio_label);
            audioLabelTextView.setTextAppearance(R.style.TextAppearance_Lichen_BodySmall);
            audioLabelTextView.setTextColor(activity.getResources().getColor(R.color.base_color_neutral_weak));
            audioLabelTextView.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 4dp is converted with the screen density. For example, density 2.75 gives (int) 11.0
            // = 11px.
            labelParams.bottomMargin = (int) (4 * activity.getResources().getDisplayMetrics().density);
            audioInfoContainer.addView(audioLabelTextView, labelParams);

            LayoutInflater inflater = LayoutInflater.from(activity);
            for (SharedAudioEntry audioEntry : speciesAudioEntries) {
                View entryView = inflater.inflate(R.layout.item_audio_entry, audioInfoContainer, false);
                TextView fileName = entryView.findViewById(R.id.audioFileName);
                TextView metadata = entryView.findViewById(R.id.audioMetadata);
                ImageView warningIcon = entryView.findViewById(R.id.audioWarningIcon);
                TextView warningBanner = entryView.findViewById(R.id.audioWarningBanner);

                fileName.setText(audioEntry.displayName());

                String duration = formatAudioDuration(audioEntry.durationMs);
                String size = Formatter.formatFileSize(activity, audioEntry.fileSize);
                // Metadata reads "duration • size"; the time and date are appended only when
                // dateMs is positive.
                StringBuilder meta = new StringBuilder(duration + " \u2022 " + size);
                if (audioEntry.dateMs > 0) {
                    java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault());
                    java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.getDefault());
                    java.util.Date date = new java.util.Date(audioEntry.dateMs);
                    meta.append(" \u2022 ").append(timeFormat.format(date));
                    meta.append(" \u2022 ").append(dateFormat.format(date));
                }
                metadata.setText(meta.toString());

                // Rows whose file is larger than 500 × 1024 × 1024 = 524,288,000 bytes get the
                // warning icon and banner.
                boolean warning = audioEntry.fileSize > 500L * 1024 * 1024;
                warningIcon.setVisibility(warning ? View.VISIBLE : View.GONE);
                warningBanner.setVisibility(warning ? View.VISIBLE : View.GONE);

                // Opening a review first closes this sheet.
                entryView.setOnClickListener(v -> openAudioReview(audioEntry));

                audioInfoContainer.addView(entryView);
            }
        } else {
            audioInfoContainer.setVisibility(View.GONE);
        }

        // A prefilled count replaces the stored one and moves focus to the comments field.
        if (prefilledCount == null) {
            initialCount = EBirdUtils.stringCount(observation.count);
        } else {
            initialCount = EBirdUtils.stringCount(prefilledCount);
            commentsEditText.requestFocus();
        }

        // The string "X" means presence only. The box is ticked, the count area dimmed to 0.3
        // alpha and the band, flight and behaviour controls disabled.
        if (initialCount.equals("X")) {
            uncountableCheckBox.setChecked(true);
            countContainer.setAlpha(0.3f);
            presenceContainer.setAlpha(1.0f);
            distanceBandParentLayout.setAlpha(0.3f);
            DistanceBandUtils.disableEnableControls(false, distanceBandLayoutGrandParent);
            flightFieldsParentLayout.setAlpha(0.3f);
            behaviourFieldParentLayout.setAlpha(0.3f);
            DistanceBandUtils.disableEnableControls(false, flightGrandParent);
            DistanceBandUtils.disableEnableControls(false, behaviourLayoutGrandParent);
        } else {
            numberObservedEditText.setText(initialCount);
            // The clear button and the dimmed presence area appear only when a stored count
            // exists.
            if (observation.count != null) {
                countClose.setVisibility(View.VISIBLE);
                countContainer.setAlpha(1.0f);
                presenceContainer.setAlpha(0.3f);
            } else {
                countClose.setVisibility(View.INVISIBLE);
                countContainer.setAlpha(1.0f);
                presenceContainer.setAlpha(1.0f);

            }
            distanceBandParentLayout.setAlpha(1.0f);
            DistanceBandUtils.disableEnableControls(true, distanceBandLayoutGrandParent);
            flightFieldsParentLayout.setAlpha(1.0f);
            behaviourFieldParentLayout.setAlpha(1.0f);
            DistanceBandUtils.disableEnableControls(true, flightGrandParent);
            DistanceBandUtils.disableEnableControls(true, behaviourLayoutGrandParent);

        }

        numberObservedEditText.addTextChangedListener(SharedTextUtils.numberTextWatcher(countClose, presenceContainer));

        countClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberObservedEditText.setText("");
            }
        });


        bCodeHelp.setOnClickListener(new BreedingCodeHelpOnClickListener());

        // Follows the same rules as the initial state. Ticking uncountable empties the count and
        // disables the extra counters; unticking re-enables them and returns focus to the count
        // field.
        uncountableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean isChecked) {
                if (isChecked) {
                    numberObservedEditText.setText("");
                    countContainer.setAlpha(0.3f);
                    presenceContainer.setAlpha(1.0f);
                    countClose.setVisibility(View.INVISIBLE);

                    distanceBandParentLayout.setAlpha(0.3f);
                    DistanceBandUtils.disableEnableControls(false, distanceBandLayoutGrandParent);
                    flightFieldsParentLayout.setAlpha(0.3f);
                    behaviourFieldParentLayout.setAlpha(0.3f);
                    DistanceBandUtils.disableEnableControls(false, flightGrandParent);
                    DistanceBandUtils.disableEnableControls(false, behaviourLayoutGrandParent);


                } else {

                    numberObservedEditText.setFocusable(true);
                    numberObservedEditText.requestFocus();

                    if (observation.count != null) {
                        countClose.setVisibility(View.VISIBLE);
                        countContainer.setAlpha(1.0f);
                        presenceContainer.setAlpha(0.3f);
                    } else {
                        countClose.setVisibility(View.INVISIBLE);
                        countContainer.setAlpha(1.0f);
                        presenceContainer.setAlpha(1.0f);
                    }

                    distanceBandParentLayout.setAlpha(1.0f);
                    DistanceBandUtils.disableEnableControls(true, distanceBandLayoutGrandParent);
                    flightFieldsParentLayout.setAlpha(1.0f);
                    behaviourFieldParentLayout.setAlpha(1.0f);
                    DistanceBandUtils.disableEnableControls(true, flightGrandParent);
                    DistanceBandUtils.disableEnableControls(true, behaviourLayoutGrandParent);

                }
            }
        });

        // Reads the fields, then validates in order: distance bands, flight totals, behaviour
        // totals. Any mismatch shows an alert and returns, leaving the sheet open for correction.
        // Behaviour rows are written once the observation is saved, so they carry its _ID.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberObserved = numberObservedEditText.getText().toString();

                uncountable = uncountableCheckBox.isChecked();
                comments = commentsEditText.getText().toString();

                if (showDistanceBands) {
                    addDistanceBandCounts(bands);
                    boolean distanceCountMatchesTotal = DistanceBandUtils.checkDistanceBandsMatchTotal(numberObserved, bandData, protocol);
                    if (!distanceCountMatchesTotal) {
                        MaterialDialogUtils.materialAlert(activity, getString(R.string.validation_error), getString(R.string.count_mismatch_text));

                        return;
                    }
                }

                if (showRamDetails) {
                    addFlightCounts();
                    boolean flightCountMatchesTotal = DistanceBandUtils.checkFlightTotalIsValid(numberObserved, flightData);
                    if (!flightCountMatchesTotal) {
                        MaterialDialogUtils.materialAlert(activity, getString(R.string.validation_error), getString(R.string.ram_flight_validation_text));

                        return;
                    }
                    Behavior obsBehaviours = getBehaveObjectFromFields();
                    boolean behaviourTotalMatches = DistanceBandUtils.checkBehaviourTotalIsValid(numberObserved, obsBehaviours);
                    if (!behaviourTotalMatches) {
                        MaterialDialogUtils.materialAlert(activity, getString(R.string.validation_error), getString(R.string.ram_behavior_validation_text));

                        return;
                    }
                }


                // A blank count with neither uncountable nor media, but with comments or media,
                // lands here. When media exist, the media-loss warning is shown before anything is
                // removed.
                if (numberObserved.isEmpty() && !uncountable
                        && (!comments.isEmpty() || taxon.hasCombinedMediaCount() > 0)) {

                    if (taxon.hasCombinedMediaCount() > 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded).create();
                        View mediaQueueWarningView = activity.getLayoutInflater().inflate(R.layout.delete_media_warning, null);

                        TextView deleteMediaCancel = mediaQueueWarningView.findViewById(R.id.deleteMediaCancel);
                        TextView deleteMediaAction = mediaQueueWarningView.findViewById(R.id.deleteMediaAction);

                        deleteMediaCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });


                        deleteMediaAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Without comments the observation is cleared at once. With
                                // comments, secondDialog asks once more before finishDialog runs.
                                if (comments.isEmpty()) {

                                    alertDialog.dismiss();
                                    clearObservation(taxon, observation);
                                    mainFragment.setObservationDialogShown( false);
                                    mBottomSheetDialog.dismiss();
                                    return;
                                } else {
                                    alertDialog.dismiss();
                                    secondDialog(taxon, comments, prefilledCount);
                                }
                            }
                        });

                        alertDialog.setView(mediaQueueWarningView);
                        alertDialog.show();

                    } else {
                        secondDialog(taxon, comments, prefilledCount);
                    }

                } else {
                    // Every other case saves through finishDialog and closes the sheet.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    finishDialog(taxon);
                    if (showRamDetails) {
                        addBehaviourCounts(observation._ID);
                    }
                    mainFragment.setObservationDialogShown(false);
                    mBottomSheetDialog.dismiss();
                }
            }

        });

        // The sheet cannot be cancelled by touch or back, so back is handled here on ACTION_UP.
        // That keeps the dialog-shown flag in step with the dismissal.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mainFragment.setObservationDialogShown( false);
                    mBottomSheetDialog.dismiss();
                    return true;
                }
                return false;
            }
        });


        // Runs on every dismissal, including from openAudioReview. It clears the guard and the
        // field so a new sheet can open.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainFragment.setObservationDialogShown(false);
                mBottomSheetDialog = null;
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                mainFragment.setObservationDialogShown(false);
                mBottomSheetDialog.dismiss();
            }

        });

        // The 100 ms delay lets the sheet attach before the count field takes focus and the
        // keyboard opens.
        numberObservedEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                numberObservedEditText.requestFocus();
                imm.showSoftInput(numberObservedEditText, 0);
            }
        }, 100);

        flexboxLayout = sheetView.findViewById(R.id.flexbox_layout);
        flexboxLayout.setFlexDirection(0);

        HashMap<String, String> hebrewCodeMap = BreedingCodeUtils.getHebrewCodes();

        // Adds one tile per code. When the default locale's ISO3 country is "ISR", the label comes
        // from BreedingCodeUtils.getHebrewCodes. Otherwise it is the part of the name before the
        // first space, so a name like "AB Some text" gives "AB".
        for (int i = 0; i < bCodesPortalSpecific.size(); i++) {
            final int pos = i;

            BreedingCode code = bCodesPortalSpecific.get(i);
            String name = code.getName();
            String breedingCode = "";
            if (Locale.getDefault().getISO3Country().equals("ISR")) {
                breedingCode = hebrewCodeMap.get(code.getBreedCodeID());
            } else {
                breedingCode = name.substring(0, name.indexOf(" "));
            }


            flexboxLayout.addView(getBreedingCodeTextView(pos, breedingCode, dm, code.getDisplayOrder()));

        }

        breedingCodeAddButton = sheetView.findViewById(R.id.breedingCodeAddButton);
        breedingCodeAddSecondaryMessage = sheetView.findViewById(R.id.breedingCodeAddSecondaryMessage);
        selectedBreedingCodeContainer = sheetView.findViewById(R.id.selectedBreedingCodeContainer);
        selectedBreedingCode = sheetView.findViewById(R.id.selectedBreedingCode);
        selectedBreedingCodeText = sheetView.findViewById(R.id.selectedBreedingCodeText);


        ImageView remoteBreedingTrashIV = sheetView.findViewById(R.id.closeBreedingMessageImage);
        ImageView breedingMessageTrashIV = sheetView.findViewById(R.id.closeSelectedBreedingImage);


        // If any chosen project URI is in EBirdConstants.listOfBoundaries, the code grid opens
        // straight away with the secondary message.
        boolean isInBoundary = false;

        if (submissionSession.getSubmission().projectsList != null && submissionSession.getSubmission().projectsList.length() > 2) {

            String[] chosenProjects = ProjectUtils.getArrayFromProjectsString(submissionSession.getSubmission().projectsList);

            for (int i = 0; i < chosenProjects.length; i++) {


                String projectUri = chosenProjects[i].trim();

                if (EBirdConstants.listOfBoundaries().contains(projectUri)) {
                    isInBoundary = true;
                }


            }

        }

        if (isInBoundary) {
            selectedBreedingCodeContainer.setVisibility(View.GONE);
            breedingCodeAddButton.setVisibility(View.GONE);
            breedingCodeAddSecondaryMessage.setVisibility(View.VISIBLE);
            flexboxLayout.setVisibility(View.VISIBLE);
        }


        // An existing breeding code is highlighted and shown as selected, which overrides the
        // boundary layout above.
        if (taxon.breedingCode != null && taxon.breedingCode.length() > 0) {
            BreedingCode code = SQLite.select().from(BreedingCode.class).where(BreedingCode$Table.breedCodeID.eq(taxon.breedingCode)).querySingle();
            BreedingCodeUtils.updateSelectedBreedingCode(activity, bCodesPortalSpecific, flexboxLayout, code, selectedBreedingCode, selectedBreedingCodeText);

            selectedBreedingCodeContainer.setVisibility(View.VISIBLE);
            breedingCodeAddButton.setVisibility(View.GONE);
            breedingCodeAddSecondaryMessage.setVisibility(View.GONE);
            flexboxLayout.setVisibility(View.VISIBLE);


        }

        breedingCodeAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                breedingCodeAddButton.setVisibility(View.GONE);
                breedingCodeAddSecondaryMessage.setVisibility(View.VISIBLE);
                selectedBreedingCodeContainer.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.VISIBLE);
                commentsEditText.clearFocus();
                numberObservedEditText.clearFocus();
            }
        });

        // This trash icon only collapses the grid and keeps the chosen code.
        remoteBreedingTrashIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                breedingCodeAddButton.setVisibility(View.VISIBLE);
                breedingCodeAddSecondaryMessage.setVisibility(View.GONE);
                selectedBreedingCodeContainer.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.GONE);

            }
        });

        // This one also clears the chosen code and its grey highlights, so Done saves an empty
        // breeding code.
        breedingMessageTrashIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                breedingCodeAddButton.setVisibility(View.VISIBLE);
                breedingCodeAddSecondaryMessage.setVisibility(View.GONE);
                selectedBreedingCodeContainer.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.GONE);
                breedingCode = "";
                breedingEvidence = "";

                BreedingCodeUtils.clearOutGreySelections(activity, bCodesPortalSpecific, flexboxLayout);


            }
        });


        // The peek height is the full screen height and hiding is disabled, so the sheet cannot be
        // dragged away.
        mBottomSheetDialog.setContentView(sheetView);
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight(dm.heightPixels);

        if (!activity.isFinishing()) {

            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.show();
            }
        }
    }

    /**
     * Saves the sheet's values. The count text is parsed, and uncountable becomes -1.
     * requiresConfirmation is set for taxa not in the checklist and for counts above limit; for
     * example, limit 50 and count 60 sets highCount. A blank count saves nothing for a new
     * observation and removes an existing one along with its audio entries.
     */
    private void finishDialog(ObservationTaxon anObs) {

        Integer anObservationCount = EBirdUtils.integerCount(numberObserved);
        if (uncountable) {
            anObservationCount = -1;
        }
        anObs.count = anObservationCount;




        if (anObs.notInChecklist) {
            //also want to require confirmation for NIC's
            anObs.requiresConfirmation = true;
        } else {
            anObs.requiresConfirmation = false;
        }

        if ((anObs.count != null) && (anObs.count > anObs.limit)) {
            anObs.highCount = true;
            anObs.requiresConfirmation = true;
        } else {
            anObs.highCount = false;
        }
        SubmissionFragment mainFragment = ((SubmissionActivity) activity)
                .getMainFragment();
        // A new observation is both checked and marked likely; an existing one only has its likely
        // state refreshed.
        if (newObservation) {
            if (anObservationCount != null) {

                observation.count = anObservationCount;
                anObs.comments = comments;
                observation.comments = comments;

                anObs.breedingCode = breedingCode;
                observation.breedingCode = breedingCode;
                // breedingCode and bandData are reset after being copied, so stale drafts do not
                // leak into the next sheet.
                breedingCode = "";

                observation.requiresConfirmation = anObs.requiresConfirmation;

                observation.extraCounts = bandData;
                anObs.extraCounts = bandData;

                observation.flightCounts = flightData;
                anObs.flightCounts = flightData;
                bandData = "";


                observation.save();
                mainFragment.checkTaxon(anObs, observation);
                mainFragment.checkLikelyTaxon(anObs, observation);
            }
        } else {

            if (anObservationCount == null) {
                submissionSession.removeObservation(observation);
                submissionSession.uncheckTaxon(anObs);
                new SharedAudioListManager(activity).removeAllForSpecies(submissionSession.getSubmission()._ID, anObs.speciesCode);
                mainFragment.updateCheckedCountLabel();
            } else {
                observation.count = anObservationCount;
                anObs.comments = comments;
                observation.comments = comments;
                anObs.breedingCode = breedingCode;
                observation.breedingCode = breedingCode;
                breedingCode = "";
                observation.requiresConfirmation = anObs.requiresConfirmation;
                observation.extraCounts = bandData;
                anObs.extraCounts = bandData;
                observation.flightCounts = flightData;
                anObs.flightCounts = flightData;
                bandData = "";
                observation.save();
                mainFragment.checkLikelyTaxon(anObs, observation);
            }
        }
        mainFragment.updateAllLists();
        // Any non-null count, including -1 for uncountable, clears the filter and scrolls the list
        // to the taxon.
        if (anObs.count != null) {
            clearFilterQuery();
            scrollToTaxon(anObs);
        }


    }

    /**
     * Copies the values into an array of length bands; slots beyond the data stay null.
     */
    private String[] getDistanceBandsAsArray(int bands, ArrayList<String> originalBandData) {

        String[] bandDataAsArray = new String[bands];
        for (int i = 0; i < originalBandData.size(); i++) {
            bandDataAsArray[i] = originalBandData.get(i);

        }

        return bandDataAsArray;
    }

    public List<String> getBreedingCodes() {

        return null;

    }

    /**
     * Builds a square 48dp tile with 10px margins, coloured by display order. The click handler
     * looks up the code by the captured pos in bCodesPortalSpecific and stores its ID as both
     * breedingCode and breedingEvidence.
     */
    private TextView getBreedingCodeTextView(final int pos, String value, DisplayMetrics
            dm, int order) {
        TextView tv = new TextView(activity);
        tv.setText(value);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.setMargins(10, 10, 10, 10);
        linearLayoutParams.height = Utils.convertDpToPx(48, dm);
        linearLayoutParams.width = Utils.convertDpToPx(48, dm);
        tv.setLayoutParams(linearLayoutParams);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.border_breeding_code);
        BreedingCodeUtils.setBreedingCodeColour(activity, order, tv);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BreedingCode code = bCodesPortalSpecific.get(pos);
                BreedingCodeUtils.updateSelectedBreedingCode(activity, bCodesPortalSpecific, flexboxLayout, code, selectedBreedingCode, selectedBreedingCodeText);
                breedingEvidence = code.getBreedCodeID();
                breedingCode = code.getBreedCodeID();
                selectedBreedingCodeContainer.setVisibility(View.VISIBLE);
                breedingCodeAddButton.setVisibility(View.GONE);
                breedingCodeAddSecondaryMessage.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.VISIBLE);

            }
        });


        return tv;
    }


    /**
     * Wires the north, south, east and west counters and fills them from the observation stored in
     * the database for this submission and species. A "0" is shown as blank, so "[3, 0, 0, 1]"
     * fills "3", "", "", "1". The field order must match addFlightCounts.
     */
    private void displayFlightFields(View sheetView, ObservationTaxon taxon) {
        northField = sheetView.findViewById(R.id.north_count_field);
        ImageButton northFieldPlusButton = sheetView.findViewById(R.id.north_count_plus);

        southField = sheetView.findViewById(R.id.south_count_field);
        ImageButton southFieldPlusButton = sheetView.findViewById(R.id.south_count_plus);

        eastField = sheetView.findViewById(R.id.east_count_field);
        ImageButton eastFieldPlusButton = sheetView.findViewById(R.id.east_count_plus);

        westField = sheetView.findViewById(R.id.west_count_field);
        ImageButton westFieldPlusButton = sheetView.findViewById(R.id.west_count_plus);

        DistanceBandUtils.handleRamView(northField, northFieldPlusButton);
        DistanceBandUtils.handleRamView(southField, southFieldPlusButton);
        DistanceBandUtils.handleRamView(eastField, eastFieldPlusButton);
        DistanceBandUtils.handleRamView(westField, westFieldPlusButton);

        Observation a = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(submissionSession.getSubmission()._ID)).and(Observation$Table.speciesCode.eq(taxon.speciesCode)).querySingle();
        List<ClearFocusOnBackEditText> flightFields = new ArrayList<>();
        flightFields.add(northField);
        flightFields.add(southField);
        flightFields.add(eastField);
        flightFields.add(westField);

        if (a != null && a.flightCounts != null) {
            flightData = a.flightCounts;
            taxon.flightCounts = flightData;

            // Brackets are stripped and the text split on commas. Each value is trimmed before
            // display, and the values fill the fields by index.
            ArrayList<String> loadedData = new ArrayList<>(Arrays.asList(flightData.replaceAll("\\[|\\]", "").split(",")));

            for (int i = 0; i < loadedData.size(); i++) {
                ClearFocusOnBackEditText currentEditText = flightFields.get(i);
                String rowString = loadedData.get(i).trim();
                if (rowString.equals("0")) {
                    rowString = "";
                }

                currentEditText.setText(rowString);
            }
        }


    }

    private void displayOiledFields(View sheetView, ObservationTaxon taxon) {

        oiledNotField = sheetView.findViewById(R.id.oiledNot1_counter);
        ImageButton oiledNotFieldPlusButton = sheetView.findViewById(R.id.oiledNot1_plus);

        oiledNotSickField = sheetView.findViewById(R.id.oiledNotSick2_counter);
        ImageButton oiledNotSickPlusButton = sheetView.findViewById(R.id.oiledNotSick2_plus);

        oiledSickField = sheetView.findViewById(R.id.oiledSick3_counter);
        ImageButton oiledSickPlusButton = sheetView.findViewById(R.id.oiledSick3_plus);

        oiledNoDetermineField = sheetView.findViewById(R.id.oiledNoDet4_counter);
        ImageButton oiledNoDeterminePlusButton = sheetView.findViewById(R.id.oiledNoDet4_plus);

        DistanceBandUtils.handleRamView(oiledNotField, oiledNotFieldPlusButton);
        DistanceBandUtils.handleRamView(oiledNotSickField, oiledNotSickPlusButton);
        DistanceBandUtils.handleRamView(oiledSickField, oiledSickPlusButton);
        DistanceBandUtils.handleRamView(oiledNoDetermineField, oiledNoDeterminePlusButton);

        Observation a = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(submissionSession.getSubmission()._ID)).and(Observation$Table.speciesCode.eq(taxon.speciesCode)).querySingle();
        List<ClearFocusOnBackEditText> oiledFields = new ArrayList<>();
        oiledFields.add(oiledNotField);
        oiledFields.add(oiledNotSickField);
        oiledFields.add(oiledSickField);
        oiledFields.add(oiledNoDetermineField);

    }


    /**
     * Wires the six ramField counters and fills them from the Behavior row of the stored
     * observation, showing zeros as blank. Values are placed by index, and
     * getBehaveObjectFromFields reads ramField1 to ramField6 as searching through
     * associatedCetaceans, so getAllBehaviours must follow the same order.
     */
    private void displayBehaviourFields(View sheetView, ObservationTaxon taxon) {

        ramField1Counter = sheetView.findViewById(R.id.ramField1_counter);
        ImageButton ramField1PlusButton = sheetView.findViewById(R.id.ramField1_plus);

        ramField2Counter = sheetView.findViewById(R.id.ramField2_counter);
        ImageButton ramField2PlusButton = sheetView.findViewById(R.id.ramField2_plus);

        ramField3Counter = sheetView.findViewById(R.id.ramField3_counter);
        ImageButton ramField3PlusButton = sheetView.findViewById(R.id.ramField3_plus);

        ramField4Counter = sheetView.findViewById(R.id.ramField4_counter);
        ImageButton ramField4PlusButton = sheetView.findViewById(R.id.ramField4_plus);

        ramField5Counter = sheetView.findViewById(R.id.ramField5_counter);
        ImageButton ramField5PlusButton = sheetView.findViewById(R.id.ramField5_plus);

        ramField6Counter = sheetView.findViewById(R.id.ramField6_counter);
        ImageButton ramField6PlusButton = sheetView.findViewById(R.id.ramField6_plus);


        DistanceBandUtils.handleRamView(ramField1Counter, ramField1PlusButton);
        DistanceBandUtils.handleRamView(ramField2Counter, ramField2PlusButton);
        DistanceBandUtils.handleRamView(ramField3Counter, ramField3PlusButton);
        DistanceBandUtils.handleRamView(ramField4Counter, ramField4PlusButton);
        DistanceBandUtils.handleRamView(ramField5Counter, ramField5PlusButton);
        DistanceBandUtils.handleRamView(ramField6Counter, ramField6PlusButton);

        Observation a = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(submissionSession.getSubmission()._ID)).and(Observation$Table.speciesCode.eq(taxon.speciesCode)).querySingle();
        List<ClearFocusOnBackEditText> ramFields = new ArrayList<>();
        ramFields.add(ramField1Counter);
        ramFields.add(ramField2Counter);
        ramFields.add(ramField3Counter);
        ramFields.add(ramField4Counter);
        ramFields.add(ramField5Counter);
        ramFields.add(ramField6Counter);

        if (a != null) {
            Behavior x = SQLite.select().from(Behavior.class).where(Behavior$Table.obsId.eq(a._ID)).querySingle();

            if (x != null) {
                ArrayList<Integer> counts = x.getAllBehaviours();
                if (counts != null) {
                    for (int i = 0; i < counts.size(); i++) {
                        ClearFocusOnBackEditText currentEditText = ramFields.get(i);
                        String rowString = String.valueOf(counts.get(i));
                        if (rowString.equals("0")) {
                            rowString = "";
                        }
                        currentEditText.setText(rowString);
                    }
                }
            }
        }


    }

    /**
     * Titles come from the protocol's auxiliary fields. With two bands the middle row is hidden
     * and the second title goes on the third field.
     */
    private void displayDistanceBands(View sheetView, ObservationTaxon taxon, int bands, String protocolCode) {
        TextView distanceBandTitle = sheetView.findViewById(R.id.distance_band_title);
        ImageButton distanceBandInfo = sheetView.findViewById(R.id.distance_band_info);
        distanceBand1Count = sheetView.findViewById(R.id.distance_band_1);
        distanceBand2Count = sheetView.findViewById(R.id.distance_band_2);
        distanceBand3Count = sheetView.findViewById(R.id.distance_band_3);
        ImageButton distanceBand1Plus = sheetView.findViewById(R.id.distance_band_1_plus);
        ImageButton distanceBand2Plus = sheetView.findViewById(R.id.distance_band_2_plus);
        ImageButton distanceBand3Plus = sheetView.findViewById(R.id.distance_band_3_plus);
        LinearLayout bandLayout2 = sheetView.findViewById(R.id.distance_2);
        TextView distanceBand1Title = sheetView.findViewById(R.id.distance_1_title);
        TextView distanceBand2Title = sheetView.findViewById(R.id.distance_2_title);
        TextView distanceBand3Title = sheetView.findViewById(R.id.distance_3_title);

        distanceBandTitle.setText(activity.getString(R.string.distance_bands));

        List<String> bandTitles = Protocol.getProtocol(protocolCode).getObsAuxFieldsAsList();


        distanceBand1Title.setText(bandTitles.get(0));

        if (bands == 2) {
            bandLayout2.setVisibility(View.GONE);
            distanceBand3Title.setText(bandTitles.get(1));
        } else {
            bandLayout2.setVisibility(View.VISIBLE);
            distanceBand2Title.setText(bandTitles.get(1));
            distanceBand3Title.setText(bandTitles.get(2));
        }


        View.OnClickListener bandPlusListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int id = view.getId();
                if (id == R.id.distance_band_1_plus) {
                    DistanceBandUtils.incrementTextField(distanceBand1Count);
                } else if (id == R.id.distance_band_2_plus) {
                    DistanceBandUtils.incrementTextField(distanceBand2Count);
                } else if (id == R.id.distance_band_3_plus) {
                    DistanceBandUtils.incrementTextField(distanceBand3Count);

                }


            }
        };

        distanceBand1Plus.setOnClickListener(bandPlusListener);
        distanceBand2Plus.setOnClickListener(bandPlusListener);
        distanceBand3Plus.setOnClickListener(bandPlusListener);


        Observation a = SQLite.select().from(Observation.class).where(Observation$Table.submissionId.eq(submissionSession.getSubmission()._ID)).and(Observation$Table.speciesCode.eq(taxon.speciesCode)).querySingle();
        List<ClearFocusOnBackEditText> bandFields = new ArrayList<>();
        bandFields.add(distanceBand1Count);
        bandFields.add(distanceBand2Count);
        bandFields.add(distanceBand3Count);

        if (a != null) {
            if (a.extraCounts != null) {
                bandData = a.extraCounts;
                taxon.extraCounts = bandData;

                // Stored data with more than two values fills the fields in order. Otherwise the
                // first value goes to band 1 and the second to band 3, matching the two-band
                // layout.
                ArrayList<String> loadedData = new ArrayList<>(Arrays.asList(bandData.replaceAll("\\[|\\]", "").split(",")));
                if (loadedData.size() > 2) {
                    for (int i = 0; i < loadedData.size(); i++) {
                        ClearFocusOnBackEditText currentEditText = bandFields.get(i);
                        currentEditText.setText(loadedData.get(i).trim());
                    }
                } else {

                    // two bands: the second value belongs to the outer band field
                    ClearFocusOnBackEditText currentEditText = bandFields.get(0);
                    currentEditText.setText((loadedData.get(0).trim()));
                    // A single stored value makes get(1) throw, which is logged and leaves band 3
                    // empty.
                    try {
                        currentEditText = bandFields.get(2);
                        currentEditText.setText((loadedData.get(1).trim()));
                    } catch (Exception e) {
                        Log.d(e.toString());
                    }
                }
            }
        }

        distanceBandInfo.setOnClickListener(new DistanceCodeHelpOnClickListener(protocolCode, activity));

    }

    /**
     * Builds bandData from the raw field text in list form, skipping the middle field unless there
     * are three bands. For example, two bands with "4" and "6" give "[4, 6]", and three with a
     * blank middle give "[4, , 6]".
     */
    private void addDistanceBandCounts(int bands) {
        ArrayList<String> extraBandDataCounts = new ArrayList<>();
        extraBandDataCounts.add(distanceBand1Count.getText().toString());
        if (bands == 3) {
            extraBandDataCounts.add(distanceBand2Count.getText().toString());

        }

        extraBandDataCounts.add(distanceBand3Count.getText().toString());
        bandData = extraBandDataCounts.toString();


    }

    /**
     * Flight counts are stored in north, south, east, west order, each passed through
     * returnZeroOrNumber first.
     */
    private void addFlightCounts() {
        ArrayList<String> returnFlightData = new ArrayList<>();
        returnFlightData.add(DistanceBandUtils.returnZeroOrNumber(northField.getText().toString()));
        returnFlightData.add(DistanceBandUtils.returnZeroOrNumber(southField.getText().toString()));
        returnFlightData.add(DistanceBandUtils.returnZeroOrNumber(eastField.getText().toString()));
        returnFlightData.add(DistanceBandUtils.returnZeroOrNumber(westField.getText().toString()));
        flightData = returnFlightData.toString();

    }

    /**
     * Deleting before inserting keeps at most one Behavior row per observation ID.
     */
    private void addBehaviourCounts(long obsId) {
        //delete behaviours if already present
        new Delete().from(Behavior.class).where(Behavior$Table.obsId.eq(obsId)).query();
        Behavior behaviours = getBehaveObjectFromFields();
        behaviours.obsId = obsId;
        behaviours.save();
    }

    /**
     * Integer.valueOf throws if returnZeroOrNumber returns text that is not a number.
     */
    private Behavior getBehaveObjectFromFields() {
        Behavior b = new Behavior();
        b.searching = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField1Counter.getText().toString()));
        b.feeding = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField2Counter.getText().toString()));
        b.resting = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField3Counter.getText().toString()));
        b.kleptoparasitism = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField4Counter.getText().toString()));
        b.associatedVessel = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField5Counter.getText().toString()));
        b.associatedCetaceans = Integer.valueOf(DistanceBandUtils.returnZeroOrNumber(ramField6Counter.getText().toString()));
        return b;
    }

    /**
     * Integer division drops leftover milliseconds and minutes never roll into hours. For example,
     * 65,400 ms gives 65 s, shown as "1:05"; 3,725,000 ms gives "62:05".
     */
    private String formatAudioDuration(long durationMs) {
        long totalSeconds = durationMs / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The observation sheet is dismissed first, which also clears the dialog-shown flag. The
     * review sheet uses the same parent fragment manager that setUpListView listens on for
     * "audio_removed".
     */
    private void openAudioReview(SharedAudioEntry entry) {
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog = null;
        }
        AudioReviewBottomSheet.newInstance(entry._ID)
                .show(getParentFragmentManager(), "AudioReviewBottomSheet");
    }

    /**
     * Opens the breeding code help text as an HTML dialog.
     */
    private class BreedingCodeHelpOnClickListener implements
            View.OnClickListener {
        public void onClick(View v) {
            HtmlDialogUtils
                    .htmlInfoMaterialDialog(activity,
                            activity.getString(R.string.breeding_code),
                            activity.getString(R.string.breeding_code_help_text));
        }
    }

}
