/*
 * Drives the review screen for a checklist before it is sent. It shows the saved submission's
 * observer count, protocol, effort fields, location, comments, species summary, attached audio,
 * project details and any recorded track on a small map, and updateSubmission writes edits back to
 * the Submission row. The host SubmissionActivity owns the SubmissionSession and the submit
 * button; this fragment reads the session and relabels the button. onCreateView builds the
 * protocol map pMap before populateFields, and most other methods read that map. Sending runs as a
 * chain: review, prepareToSubmit, checkCompleteQuestion, optional personal-location creation,
 * submit, the media license check, a sharing-names confirmation and the JSON upload, whose outcome
 * reaches submissionSuccessful or submissionFailed; dialogs along the way resume the chain through
 * callbacks or fragment result listeners.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.divider.MaterialDivider;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.android.commons.widget.ClearFocusOnBackEditText;
import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.CellularUploadDialogFragment;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileProcessingUtils;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioUploadChecker;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.MediaUploadManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.activities.audioshare.medialicence.MediaLicenseAgreementBottomSheet;
import edu.nornedor.birds.ebird.activities.audioshare.medialicence.MediaLicensePreference;
import edu.nornedor.birds.ebird.activities.audioshare.medialicence.MediaLicensePreferenceGate;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionBottomSheet;
import edu.nornedor.birds.ebird.activities.tracks.TracksEditDraftRoute;
import edu.nornedor.birds.ebird.adapters.ProjectsHorizontalAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.ProtocolAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.ReviewObservationTaxonViewHolderAdapter;
import edu.nornedor.birds.ebird.adapters.SubMetaDataRecyclerAdapter;
import edu.nornedor.birds.ebird.models.ProtocolSpinnerModel;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.sharing.ShareChecklistActivity;
import edu.nornedor.birds.ebird.sharing.SharingReferencedUsers;
import edu.nornedor.birds.ebird.util.AppMapView;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.DistanceBandUtils;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.NonScrollList;
import edu.nornedor.birds.ebird.util.PortalUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.TrackDistanceUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.beans.Submissions;
import edu.nornedor.birds.ebirdcore.beans.SubmissionsTracks;
import edu.nornedor.birds.ebirdcore.comparators.ProtocolDisplayOrderComparator;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonApiRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueueDefaults;
import edu.nornedor.birds.ebirdcore.network.EnhancedErrorResponseListener;
import edu.nornedor.birds.ebirdcore.network.RESTClient;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;
import edu.nornedor.birds.ebirdcore.validation.ObservationValidator;
import edu.nornedor.birds.ebirdcore.validation.SubmissionValidator;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AndroidEntryPoint(Fragment.class)
public class SubmissionReviewFragment extends Hilt_SubmissionReviewFragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {
	public static final String TAG = "SubmissionReviewFragment";
	/**
	 * Key of the nested Bundle that carries the MapView's own saved state: onSaveInstanceState
	 * writes it and onCreateView passes it back to mapView.onCreate.
	 */
	private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; either audio
	 * code leads to handleAudioPickerResult, but only when the result is OK and carries a data
	 * URI.
	 */
	private static final int REQUEST_CODE_AUDIO_FILE_PICKER = 3;
	private static final int REQUEST_CODE_AUDIO_MEDIA_PICKER = 4;

	private ImageView sharingPeopleIcon;

	/**
	 * Protocol code last applied by setProtocol. resetCompleteSegmentedButtonNew reads it to tell
	 * whether the forced "no" answer set for P20 must be cleared when another protocol is chosen.
	 */
	private String previousProtocolCode;

	private TextView fixObsWarning;

	private ClearFocusOnBackEditText activeDurationEditText;
	private ImageButton activeDurationCalcIcon;
	private TextView inactiveDistance;
	private TextView commentsEditText;
	private TextView textViewMinutes;
	private TextView commentsTitle;
	private TextView observationTypeTitle;
	private LinearLayout addCommentsButton;
	private LinearLayout fullDetailsContainer;
	/**
	 * Formats track distances to at most two decimals; onCreateView forces a '.' separator so the
	 * text parses back with Double.valueOf. For example, 1234.5678 becomes "1234.57".
	 */
	private DecimalFormat decFormat = new DecimalFormat("#.##");
	private LinearLayout addDetailsButton;
	private TextView requiredDetailsNotice;
	private MaterialDivider projectsHorizontalRecyclerDivider;

	/**
	 * Inline adapter for project detail questions; showMetaDataDetailsListInPage rebuilds it and
	 * the details modal refreshes it when it closes.
	 */
	public SubMetaDataRecyclerAdapter reviewMetadataRecycler;
	private boolean usingFullTaxonomy;
	private View addDetailsDivider;
	private BirdingLocation birdLoc;
	private RelativeLayout locationContainer;
	private ClearFocusOnBackEditText numberOfObserversEditText;
	private ClearFocusOnBackEditText distanceEditText;
	private LinearLayout sharingLayout;
	private TextView sharingText;
	private ClearFocusOnBackEditText areaEditText;
	private TextView locationName;
	private ImageView locationIcon;
	private ImageView locationWarning;
	private MaterialDivider divider;
	private ReviewObservationTaxonViewHolderAdapter adapter;
	private ProtocolAdapterRecycler protocolAdapterRecycler;
	private ArrayList<String> projectProtocolOptions;
	private ProjectsHorizontalAdapterRecycler phAdapter;
	private ActionBar actionBar;
	private Portal portal;
	private TextView nonSpeciesSummaryTextView;
	private TextView speciesSummaryTextView;
	private ImageButton speciesSummaryEditLink;
	private TextView textViewDistance;
	private TextView textViewArea;
	private ImageButton mapButton, mapButtonInactive;
	private RecyclerView projectsHorizontalRecycler;
	private ImageButton inactiveDurationIcon;
	private TextView inactiveDurationTextView;
	private LinearLayout durationContainer;
	private LinearLayout distanceContainer;
	private LinearLayout areaContainer;
	private NonScrollList non_scroll_list;

	private TableLayout protocolContainer;
	private TableRow travelling;
	private TableRow stationary;
	private TableRow incidental;
	private TableRow other;
	private TextView effortValidationText;
	private LinearLayout effortValidationContainer;

	/**
	 * Track points of the current submission. onCreateView, onResume and toggleMap reload them
	 * through LocationUtils, and addFullTrackToSubmissions reloads them in time order. An empty
	 * list means there is no recorded track.
	 */
	private List<LocationTrack> tracks = new ArrayList<>();
	private List<ObservationTaxon> taxa;
	/**
	 * Maps protocol ID to Protocol and keeps the first entry seen for each ID;
	 * populateProtocolAdapterContainers fills it. setProtocol, disableNonRelevantFields,
	 * highlightMissingFields and populateFields look codes up here, so it must be built before any
	 * of them runs.
	 */
	private HashMap pMap;
	private View view;
	private Fragment fragment;
	private FragmentActivity activity;

	@Inject MediaLicensePreferenceGate mediaLicenseGate;

	/**
	 * Set in onMapReady; addTrackLine does nothing while this is still null.
	 */
	private GoogleMap gmap;
	/**
	 * Shared by the protocol picker and the complete-checklist question, so dismissBottomSheet
	 * closes whichever of the two was opened last.
	 */
	private BottomSheetDialog bottomSheetAlert = null;

	/**
	 * Progress dialog of the current network step. dismissProgressDialog nulls it after
	 * dismissing, so a second call does nothing.
	 */
	private ProgressDialog progressDialog;
	private SubmissionSession submissionSession;

	private LinearLayout areaLayout;
	private ImageView protocolDropDown;
	private RecyclerView recyclerView;
	private MaterialButtonToggleGroup materialButtonToggleGroup;
	private MaterialButton yes;
	private MaterialButton no;
	private AppMapView mapView;
	private View mapHider;

	private final boolean testJsonMode = false;
	private ArrayList protocolNames = new ArrayList<>();
	private ArrayList protocolCodes = new ArrayList<>();
	/**
	 * Rows for the protocol picker's adapter, one per distinct protocol ID, with project protocols
	 * first.
	 */
	private ArrayList<ProtocolSpinnerModel> protocolModels2_0 = new ArrayList<>();
	private int startingPortalLocation = 0;

	/**
	 * Receives the code chosen in the protocol picker; the picker's Done button passes the stored
	 * code to setProtocol.
	 */
	public void setRadioButtonProtocolCode(String radioButtonProtocolCode) {
		this.radioButtonProtocolCode = radioButtonProtocolCode;
	}

	private String radioButtonProtocolCode = null;

	/**
	 * Minutes offered as a hint while the duration field has focus. onResume reads it from prefs,
	 * and zero means no hint is shown.
	 */
	private int TRACK_DURATION_HINT = 0;

	/**
	 * Copied from SubmissionActivity in onCreateView. When true, the upload uses PATCH and sends
	 * the subId, the sharing bar stays hidden and the button reads save.
	 */
	private boolean editMode = false;
	private int httpDeliveryMethod = Request.Method.POST;
	/**
	 * True until the first onResume, which then skips reloading the submission from the database.
	 * The TEMP_FAST_FORWARD argument can start it false, so even the first resume reloads.
	 */
	private boolean fastForwardLoad = true;
	/**
	 * One-shot flags from the fragment arguments: onResume opens the track editor, or clears the
	 * effort fields, once and then resets the flag.
	 */
	private boolean toMapLoad = false;
	private boolean toDeleteDialog = false;
	private ObjectMapper objectMapper;
	private ArrayList<SharingReferencedUsers> recentUsers = new ArrayList<>();

	/**
	 * Auth token from the last media-license check or upload. signMediaLicenseAndSubmit and the
	 * audio upload in submissionSuccessful reuse it, so both need a token fetch earlier in the
	 * same flow.
	 */
	private String currentAuthToken;
	/**
	 * Collects every point drawn by addTrackLine for the camera fit. Because it is a field, it
	 * also keeps points from earlier calls.
	 */
	private LatLngBounds.Builder builder2 = new LatLngBounds.Builder();

	/**
	 * Builds and wires the whole form, and the order matters. populateProtocolAdapterContainers
	 * fills pMap before populateFields reads it, and tracks are loaded before populateFields
	 * infers a protocol from them. The effort text watchers are attached after populateFields, so
	 * its first fill does not fire them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.activity = getActivity();
		((SubmissionActivity)SubmissionReviewFragment.this.activity).populateTracks();
		Bundle args = getArguments();
		if (args != null) {
			fastForwardLoad = args.getBoolean("TEMP_FAST_FORWARD", false);
			toMapLoad = args.getBoolean("TEMP_TO_MAP", false);
			toDeleteDialog = args.getBoolean("TEMP_DELETE_DIALOG", false);
		}
		view = inflater.inflate(R.layout.fragment_submission_review_new, container, false);
		// Forces a '.' decimal separator on decFormat whatever the device locale, so formatted
		// distances parse with Double.valueOf in addFullTrackToSubmissions.
		DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols(Locale.US);
		decFormatSymbols.setDecimalSeparator('.');
		decFormat.setDecimalFormatSymbols(decFormatSymbols);

		// Requests the latest map renderer with this fragment as the callback;
		// onMapsSdkInitialized has an empty body.
		MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

		// Initialize the Places SDK
		Places.initialize(getActivity(), "YOUR_PLACES_API_KEY");

		actionBar = ((AppCompatActivity) SubmissionReviewFragment.this.activity).getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);
		// Starts from an empty list and refills it from the prefs archive, so only the saved
		// sharing groups are present.
		recentUsers.clear();
		loadRecentUsersArray();

		setHasOptionsMenu(true);
		((SubmissionActivity) SubmissionReviewFragment.this.activity).showTimeAndTrackDetails(true);
		// Edit mode switches the upload to HTTP PATCH; a new checklist keeps POST.
		editMode = ((SubmissionActivity)activity).editMode;
		if (editMode) {
			httpDeliveryMethod = Request.Method.PATCH;
		}
		Bundle mapViewBundle = null;
		// On first creation this stays null; on recreation it holds the map state saved under
		// MAP_VIEW_BUNDLE_KEY.
		if (savedInstanceState != null) {
			mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
		}

		mapView = (AppMapView) view.findViewById(R.id.mapView);
		// MapView needs its lifecycle calls forwarded: onResume, onPause, onSaveInstanceState,
		// onDestroy and onLowMemory pass on the rest. getMapAsync later calls onMapReady.
		mapView.onCreate(mapViewBundle);
		mapView.getMapAsync(this);
		mapHider = view.findViewById(R.id.mapHider);
		submissionSession = ((SubmissionActivity)activity).getSubmissionSession();
		projectsHorizontalRecycler = (RecyclerView) view.findViewById(R.id.projectsHorizontalRecycler);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		projectsHorizontalRecycler.setLayoutManager(llm);
		projectsHorizontalRecycler.setHasFixedSize(true);
		projectsHorizontalRecyclerDivider = (MaterialDivider) view.findViewById(R.id.projectsHorizontalRecyclerDiv);
		// A projects string of two characters or fewer, such as "[]", counts as no projects and
		// hides the chip row and its divider.
		if (submissionSession.getSubmission().projectsList != null &&
				submissionSession.getSubmission().projectsList.length() > 2) {
			String[] projects = ProjectUtils.getArrayFromProjectsString(submissionSession.getSubmission().projectsList);
			ArrayList<Integer> projectsList = new ArrayList<>();
			// Only IDs that still have a local Project row become chips. If two IDs are listed and
			// one has a local row, one chip is shown; if none do, the row is hidden.
			for (int i = 0; i < projects.length; i++) {
				Project project = SQLite.select().from(Project.class).where(Project$Table.projId.eq(Integer.valueOf(projects[i].trim()))).querySingle();
				if (project != null) {
					projectsList.add(Integer.valueOf(projects[i].trim()));
				}
			}
			if (projectsList.size() > 0) {
				phAdapter = new ProjectsHorizontalAdapterRecycler(projectsList, getContext(), this, false);
				projectsHorizontalRecycler.setAdapter(phAdapter);
				projectsHorizontalRecycler.setVisibility(View.VISIBLE);
				projectsHorizontalRecyclerDivider.setVisibility(View.VISIBLE);
			} else {
				projectsHorizontalRecycler.setVisibility(View.GONE);
				projectsHorizontalRecyclerDivider.setVisibility(View.GONE);
			}
		} else {
			projectsHorizontalRecycler.setVisibility(View.GONE);
			projectsHorizontalRecyclerDivider.setVisibility(View.GONE);
		}
		this.birdLoc = this.submissionSession.getLocation();
		this.usingFullTaxonomy = this.submissionSession.isUsingFullTaxonomy();

		textViewDistance = (TextView) view.findViewById(R.id.distanceFieldTitle);
		textViewArea = (TextView) view.findViewById(R.id.areaFieldTitle);
		textViewMinutes = (TextView) view.findViewById(R.id.minutesFieldTitle);
		numberOfObserversEditText = (ClearFocusOnBackEditText) view.findViewById(R.id.edittext_number_of_observers);
		activeDurationEditText = (ClearFocusOnBackEditText)view.findViewById(R.id.edittext_duration);
		distanceEditText = (ClearFocusOnBackEditText)view.findViewById(R.id.edittext_distance);
		areaEditText = (ClearFocusOnBackEditText)view.findViewById(R.id.edittext_area);
		commentsEditText = (TextView)view.findViewById(R.id.edittext_comments);
		commentsTitle = (TextView)view.findViewById(R.id.commentsTitle);
		addCommentsButton = (LinearLayout)view.findViewById(R.id.add_comments_button);
		fullDetailsContainer = (LinearLayout)view.findViewById(R.id.fullDetailsContainer);
		addDetailsDivider = (View)view.findViewById(R.id.add_details_divider);
		addDetailsButton = (LinearLayout)view.findViewById(R.id.add_details_button);
		requiredDetailsNotice = (TextView)view.findViewById(R.id.requiredDetailsNotice);
		speciesSummaryTextView = (TextView) view.findViewById(R.id.species_summary_count);
		nonSpeciesSummaryTextView = (TextView) view.findViewById(R.id.nonspecies_summary_count);
		speciesSummaryEditLink  = (ImageButton) view.findViewById(R.id.species_summary_edit);
		LinearLayout audioActionsContainer = view.findViewById(R.id.audioActionsContainer);
		audioActionsContainer.setVisibility(View.VISIBLE);
		View audioEditButton = view.findViewById(R.id.audioEditButton);
		audioEditButton.setVisibility(View.VISIBLE);
		// The audio edit button and the species edit icon both leave review through popBackStack,
		// which saves the form first.
		audioEditButton.setOnClickListener(v -> popBackStack());
		View audioTrimButton = view.findViewById(R.id.audioTrimButton);
		audioTrimButton.setOnClickListener(v -> showAddAudioPopup(v));
		// Audio sheets report back here. Each result refreshes the adapter's audio data, the
		// oversized-audio warning and the species line. Tying the listeners to the view lifecycle
		// removes them together with the view.
		getParentFragmentManager().setFragmentResultListener("audio_committed", getViewLifecycleOwner(), (requestKey, result) -> {
			if (adapter != null) {
				adapter.refreshAudioData();
			}
			refreshAudioWarningNotice();
			updateSpeciesTotalTextView();
		});
		getParentFragmentManager().setFragmentResultListener("audio_removed", getViewLifecycleOwner(), (requestKey, result) -> {
			if (adapter != null) {
				adapter.refreshAudioData();
			}
			refreshAudioWarningNotice();
			updateSpeciesTotalTextView();
		});
		// The license sheet reports agree or decline. Agree signs the license and continues
		// submitting, decline drops the attached audio, and any other value is ignored.
		getParentFragmentManager().setFragmentResultListener("media_license_agreement_result", getViewLifecycleOwner(), (requestKey, result) -> {
			String action = result.getString("media_license_agreement_action");
			if ("agree".equals(action)) {
				signMediaLicenseAndSubmit();
			} else if ("decline".equals(action)) {
				declineMediaLicenseAgreement();
			}
		});
		// Only an "upload" answer from the cellular dialog continues submitting; any other answer
		// leaves the checklist unsent.
		getParentFragmentManager().setFragmentResultListener("cellular_upload_dialog_result", getViewLifecycleOwner(), (requestKey, result) -> {
			if ("upload".equals(result.getString("cellular_upload_dialog_action"))) {
				prepareToSubmit();
			}
		});
		fixObsWarning = (TextView)view.findViewById(R.id.newRareNotice);
		protocolContainer = (TableLayout) view.findViewById(R.id.initialProtocolContainer);
		travelling = (TableRow) view.findViewById(R.id.travelingProtocol);
		stationary = (TableRow) view.findViewById(R.id.stationaryProtocol);
		incidental = (TableRow) view.findViewById(R.id.incidentalProtocol);
		other = (TableRow) view.findViewById(R.id.otherProtocol);
		observationTypeTitle = (TextView) view.findViewById(R.id.observation_type_title);
		protocolDropDown = (ImageView) view.findViewById(R.id.protocolDropdown);
		ImageView completeChecklistInfoButton = (ImageView) view.findViewById(R.id.completeChecklistInfoButton);
		completeChecklistInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HtmlDialogUtils.htmlInfoMaterialDialog (activity,
						getString(R.string.complete_checklist_title),
						getString(R.string.complete_checklist_info));
			}
		});
		non_scroll_list = (NonScrollList) view.findViewById(R.id.reviewSpeciesListView);
		portal = submissionSession.getSubmission().getPortal();
		// Must run before populateFields below, which looks protocols up in pMap.
		populateProtocolAdapterContainers();
		materialButtonToggleGroup = view.findViewById(R.id.segmented_complete_checklist);
		yes = view.findViewById(R.id.complete_checklist_yes_button);
		no = view.findViewById(R.id.complete_checklist_no_button);
		// Only checked events restyle the two buttons; an uncheck event changes nothing, because
		// the newly checked button's own event styles both.
		materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				if (isChecked) {
					if (checkedId == R.id.complete_checklist_yes_button) {
						yes = DesignUtils.returnStyledButton(activity, yes, true);
						no = DesignUtils.returnStyledButton(activity, no, false);
					} else {
						yes = DesignUtils.returnStyledButton(activity, yes, false);
						no = DesignUtils.returnStyledButton(activity, no, true);
					}
				}
			}
		});
		mapButton = (ImageButton) view.findViewById(R.id.button_distance_map);
		mapButtonInactive = (ImageButton) view.findViewById(R.id.button_distance_inactive);
		sharingLayout = (LinearLayout) view.findViewById(R.id.sharingLayout);
		if (editMode) {
			sharingLayout.setVisibility(View.GONE);
		}
		sharingText = (TextView) view.findViewById(R.id.sharingText);
		sharingPeopleIcon = (ImageView) view.findViewById(R.id.sharing_people_icon);
		activeDurationCalcIcon = (ImageButton)view.findViewById(R.id.button_duration_calc);
		inactiveDurationIcon = (ImageButton)view.findViewById(R.id.inactiveDurationButton);
		// Fills both the editable and read-only duration views with the value
		// EBirdUtils.calculateEffortDuration derives from the submission. A null result shows an
		// alert instead and leaves the fields as they were.
		activeDurationCalcIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String duration = EBirdUtils.calculateEffortDuration(submissionSession.getSubmission());
				if(duration != null) {
					activeDurationEditText.setText(duration);
					inactiveDurationTextView.setText(duration);
				} else {
					MaterialDialogUtils.materialAlert(activity, R.string.cannot_calc_duration);
				}
			}
		});
		effortValidationContainer = view.findViewById(R.id.effortValidationContainer);
		effortValidationText = view.findViewById(R.id.effortValidationText);
		// The effort warning starts hidden; highlightMissingFields shows it when a required field
		// is missing.
		effortValidationContainer.setVisibility(View.GONE);
		durationContainer = view.findViewById(R.id.durationContainer);
		distanceContainer = view.findViewById(R.id.distanceContainer);
		inactiveDurationTextView = (TextView) view.findViewById(R.id.inactiveDuration);
		inactiveDistance = (TextView) view.findViewById(R.id.inactiveDistance);
		areaContainer = view.findViewById(R.id.areaContainer);
		areaLayout = (LinearLayout) view.findViewById(R.id.areaLayout);
		// Tracks must be loaded before populateFields, which infers a protocol from them and locks
		// effort fields to them.
		tracks = LocationUtils.getTracksUtility(submissionSession.getSubmission()._ID);
		populateFields(view);
		// Later setText calls from populateFields, disableNonRelevantFields and deleteEffortFields
		// fire this watcher, so each of those refreshes the button label and the warnings.
		areaEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
				updateSubmitButton();
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				// A leading separator gets a zero: ".5" becomes "0.5" and the cursor moves to the
				// end. The setText re-enters this callback with text that no longer starts with a
				// separator, so the else branch then runs the checks.
				if(areaEditText.getText().toString().startsWith(".") || areaEditText.getText().toString().startsWith(",")){
					areaEditText.setText("0" + areaEditText.getText().toString());
					areaEditText.setSelection(areaEditText.getText().length());
				} else {
					updateSubmitButton();
					highlightMissingFields(submissionSession.getSubmission());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		// Same leading-separator handling as the area field, here for duration.
		activeDurationEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
				updateSubmitButton();
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				if(activeDurationEditText.getText().toString().startsWith(".") || activeDurationEditText.getText().toString().startsWith(",")){
					activeDurationEditText.setText("0" + activeDurationEditText.getText().toString());
					activeDurationEditText.setSelection(activeDurationEditText.getText().length());
				} else {
					updateSubmitButton();
					highlightMissingFields(submissionSession.getSubmission());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		// Shows TRACK_DURATION_HINT as a hint only while the field is focused and the value is
		// positive; losing focus, or a zero value, clears it.
		activeDurationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused && TRACK_DURATION_HINT > 0) {
					setDurationHint(TRACK_DURATION_HINT);
				} else {
					activeDurationEditText.setHint(null);
				}
			}
		});
		// Same handling for distance. highlightMissingFields parses the text with ',' turned into
		// '.', so "0,5" counts as filled.
		distanceEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
				updateSubmitButton();
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				if(distanceEditText.getText().toString().startsWith(".") || distanceEditText.getText().toString().startsWith(",")){
					distanceEditText.setText("0" + distanceEditText.getText().toString());
					distanceEditText.setSelection(distanceEditText.getText().length());
				} else {
					updateSubmitButton();
					highlightMissingFields(submissionSession.getSubmission());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		ImageButton observationTypeInfoButton = (ImageButton) view.findViewById(R.id.button_info_observation_type);
		observationTypeInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HtmlDialogUtils.htmlInfoMaterialDialog (activity,
						getString(R.string.observation_type_label),
						getString(R.string.observation_type_info));
			}
		});
		ImageButton observersPlusOneButton = (ImageButton)view.findViewById(R.id.button_observers_plus_one);
		observersPlusOneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incrementObserverCount();
			}
		});

		speciesSummaryEditLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popBackStack();
			}
		});

		if (editMode) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(R.string.save);
		}

		toggleMap();
		sharingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSharingIntent();
			}
		});

		// Keeps the sharing bar in step with the observer count outside edit mode: more than one
		// observer shows it, and one shows it only when buddies are set. Non-numeric text is reset
		// to "1", which fires this watcher again.
		numberOfObserversEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {updateSubmitButton();}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Empty text skips the parse and only refreshes the button, which then reads
				// continue.
				if (s.length() != 0) {
					try {
						int n = getNumberObservers(s.toString());
						// At 9999 the callback returns before the sharing-bar and button updates,
						// including the one after the try block.
						if (n == 9999) {
							return;
						}
						if (n > 1 && !editMode) {
							hideSharingBar(false);
						} else if (!editMode) {
							String buddies = submissionSession.getSubmission().buddies;
							if (buddies == null || buddies.length() == 0) {
								hideSharingBar(true);
							} else {
								hideSharingBar(false);
							}
						}
					} catch (NumberFormatException nfe) {
						numberOfObserversEditText.setText("1");
					}
				}
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {updateSubmitButton();}
		});
		// Each quick row sets a fixed code and title. setProtocol replaces the title with the
		// protocol's own name once it finds the code in pMap.
		travelling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				observationTypeTitle.setText(R.string.traveling_title);
				protocolContainer.setVisibility(View.GONE);
				setProtocol("P22");
			}
		});
		stationary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				observationTypeTitle.setText(R.string.stationary_title);
				protocolContainer.setVisibility(View.GONE);
				setProtocol("P21");
			}
		});
		incidental.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				observationTypeTitle.setText(R.string.incidental_title);
				protocolContainer.setVisibility(View.GONE);
				setProtocol("P20");
			}
		});
		// The other row, the title and the dropdown icon all open the full protocol picker.
		other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProtocolRecycler();
			}
		});
		observationTypeTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProtocolRecycler();
			}
		});
		protocolDropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProtocolRecycler();
			}
		});
		locationName = (TextView) view.findViewById(R.id.reviewLocationName);
		locationIcon = (ImageView) view.findViewById(R.id.reviewLocationIcon);
		locationWarning = (ImageView) view.findViewById(R.id.reviewLocationWarningImage);
		locationContainer = view.findViewById(R.id.review_location_container);

		locationName.setTextAppearance(R.style.TextAppearance_Lichen_BodyLarge);
		locationName.setTypeface(Typeface.DEFAULT_BOLD);

		BirdingLocation currentLocation = submissionSession.getSubmission().getLocation();
		// A location ID starting with "RS" puts the row in a warning state that asks for a
		// location. updateSubmitButton and review treat the same prefix as not ready to submit.
		if ((currentLocation.locationID != null) && (currentLocation.locationID.startsWith("RS"))) {
			locationName.setText(R.string.choose_location);
			locationName.setTextColor(this.activity.getResources().getColor(R.color.base_color_text_warning));
			locationWarning.setVisibility(View.VISIBLE);
			locationIcon.setVisibility(View.GONE);
		} else {
			locationName.setText(currentLocation.name);
			locationName.setTextColor(this.activity.getResources().getColor(R.color.base_color_text_default));
			locationWarning.setVisibility(View.GONE);
			locationIcon.setVisibility(View.VISIBLE);
			// Icon priority: hotspot first, then project location, then the plain marker.
			if (currentLocation.hotspot) {
				locationIcon.setImageResource(R.drawable.ic_marker_hotspot_flame_blue_24);
			} else if (currentLocation.projectLoc) {
				locationIcon.setImageResource(R.drawable.ic_marker_project_blue_24);
			} else {
				locationIcon.setImageResource(R.drawable.ic_marker_empty_blue_16);
			}
		}

		locationContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.logEvent("Match_Location_Review", new Bundle());
				((SubmissionActivity) activity).promptForLocationSelection(submissionSession.getSubmission(), true, false);
			}
		});
		divider = (MaterialDivider)view.findViewById(R.id.divider);
		return view;
	}

	/**
	 * Saves the form into the submission before restoring the activity's toolbar and time details
	 * and popping this fragment, so edits survive leaving review.
	 */
	public void popBackStack(){
		updateSubmission();
		((SubmissionActivity) SubmissionReviewFragment.this.activity).showActionBarStuff();
		((SubmissionActivity) SubmissionReviewFragment.this.activity).showTimeAndTrackDetails(false);
		((SubmissionActivity) SubmissionReviewFragment.this.activity).toggleGridWarning(0);
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Builds the API 2.0 address ending in ref/protocols. setProtocol downloads from it when a
	 * code is unknown.
	 */
	private static String urlForRequest() {
		Uri.Builder builder = EBirdJsonApiRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
		builder.appendPath("ref");
		builder.appendPath("protocols");

		return builder.build().toString();
	}

	/**
	 * Opens the sharing screen with the current buddies, or an empty string when none are set. The
	 * reply arrives in onActivityResult with request code 2.
	 */
	private void doSharingIntent() {
		Intent intent = new Intent(activity, ShareChecklistActivity.class);
		// Add extras
		Bundle extras = new Bundle();
		extras.putString("USERS", submissionSession.getSubmission().buddies != null ? submissionSession.getSubmission().buddies : "");
		intent.putExtra("SHARING_INTENT", extras);
		startActivityForResult(intent, 2);
	}

	/**
	 * Applies a protocol code to the submission and the activity, then re-derives the
	 * complete-checklist buttons, effort fields, warnings, button label, species sort and map. A
	 * code missing from pMap triggers a download of the protocol list; on success pMap is rebuilt
	 * and the method calls itself again. Any exception there, such as the code still being absent,
	 * is printed and the protocol stays as it was.
	 */
	public void setProtocol(String pCode){
		protocolDropDown.setVisibility(View.VISIBLE);
		Protocol p = (Protocol) pMap.get(pCode);
		if (p == null) {
			GenericDownload downloadDataRequest = new GenericDownload(this.activity, urlForRequest());

			// Unknown code: refresh the protocol list, then try again
			downloadDataRequest.grabLocaleSpecificJSONData(new GenericDownload.VolleyCallback() {

				@Override
				public void onSuccess(String result) {
					try {
						PortalUtils.updateProtocols(portal.getPortalID(), result);
						populateProtocolAdapterContainers();
						Protocol p2 = (Protocol) pMap.get(pCode);
						setProtocol(p2.getProtocolID());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// Stored on both the submission and SubmissionActivity so that both read the same
			// protocol.
			submissionSession.getSubmission().protocolId = p.getProtocolID();
			((SubmissionActivity) activity).protocolId = p.getProtocolID();
			// Called before previousProtocolCode is updated, so it still sees the old code and
			// clears the forced answer only when leaving P20.
			resetCompleteSegmentedButtonNew();
			disableNonRelevantFields(submissionSession.getSubmission());
			highlightMissingFields(submissionSession.getSubmission());
			// P20 forces the complete-checklist answer to no and disables yes, dimmed to 60%
			// opacity. Any other code re-enables yes at full opacity.
			if (p.getProtocolID().equals("P20")) {
				materialButtonToggleGroup.check(R.id.complete_checklist_no_button);
				yes.setChecked(false);
				yes.setEnabled(false);
				yes.setAlpha(0.6f);
				no.setChecked(true);
				no = DesignUtils.returnStyledButton(activity, no, true);
				yes = DesignUtils.returnStyledButton(activity, yes, false);
			} else {
				yes.setEnabled(true);
				yes.setAlpha(1.0f);
				resetCompleteSegmentedButtonNew();
			}

			observationTypeTitle.setText(p.getName());
			protocolContainer.setVisibility(View.GONE);
			// Updated only after the resets above have read the old value.
			previousProtocolCode = pCode;
			updateSubmitButton();
			if (adapter != null) {
				adapter.accessAndSort();
			}
			toggleMap();
		}
	}

	/**
	 * Writes recentUsers to the prefs archive as Status_size plus one JSON string per index,
	 * Status_0 up to Status_(size-1). An entry that fails to serialize is skipped, but the size
	 * still counts it. Returns the result of commit.
	 */
	private boolean saveRecentUsersArray() {
		this.objectMapper = new ObjectMapper();

		SharedPreferences statusPrefs = activity.getSharedPreferences("RECENT_SHARING_USERS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
		SharedPreferences.Editor statusEditor = statusPrefs.edit();

		statusEditor.putInt("Status_size", recentUsers.size());

		for(int i = 0; i < recentUsers.size(); i++) {
			statusEditor.remove("Status_" + i);
			try {
				String json = this.objectMapper.writeValueAsString(recentUsers.get(i));
				statusEditor.putString("Status_" + i, json);

			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}

		return statusEditor.commit();
	}

	/**
	 * Reverses saveRecentUsersArray: reads Status_size and parses each Status_i back. Entries that
	 * fail to parse are left out, so the list can end up shorter than the stored size.
	 */
	public void loadRecentUsersArray() {
		this.objectMapper = new ObjectMapper();
		SharedPreferences statusPrefs = activity.getSharedPreferences("RECENT_SHARING_USERS_PREFS_ARCHIVE", Context.MODE_PRIVATE);
		this.recentUsers.clear();

		int size = statusPrefs.getInt("Status_size", 0);
		for(int i=0; i< size; i++)
		{
			try {
				String json = statusPrefs.getString("Status_" + i, null);
				recentUsers.add(objectMapper.readValue(json, SharingReferencedUsers.class));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Sets how each effort field looks and whether it can be edited, from the protocol's field
	 * list and required list. When both duration and distance are required and a track passes the
	 * route and bounds checks, both values come from the track and show as read-only text that
	 * opens the track editor when tapped. Setting text here fires the field watchers.
	 */
	private void disableNonRelevantFields(Submission submission){
		Protocol p = (Protocol) pMap.get(submission.protocolId);
		ArrayList<String> projectAndProtocolUnion = new ArrayList<>();
		ArrayList<String> projectAndProtocolReqs = new ArrayList<>();
		if (p != null) {
			// With no protocol, both lists stay empty, so duration and distance end up cleared and
			// disabled and the area row is hidden.
			projectAndProtocolUnion = EBirdUtils.trimFrontAndBack(p.getFieldsAsList());
			projectAndProtocolReqs = EBirdUtils.trimFrontAndBack(p.getRequiredFieldsAsList());
		}
		if (projectAndProtocolReqs.contains("duration")) {
			textViewMinutes.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
			activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_default), PorterDuff.Mode.SRC_IN);
			if (tracks != null && tracks.size() > 0 && projectAndProtocolReqs.contains("distance")) {
				float[] minLatLng = LocationUtils.getTrackBoundsMeasurement(this.tracks);
				double routedistance = Utils.routeDistance(new ArrayList<LocationTrack>(tracks));
				// A track is used only when its route distance is positive and its first bounds
				// value is at least 60; otherwise the editable field is shown.
				if (routedistance > 0.0 && minLatLng[0] >= 60.0f) {
					long time = Utils.routeTime(new ArrayList<LocationTrack>(tracks));
					// A track time under one minute rounds up to 1, so 45,000 ms gives 1, while
					// 150,000 ms goes to getMinsFromLongTimestamp. A time of 0 leaves the stored
					// duration as it was.
					if (time > 0 && time < 60000) {
						submission.duration = 1;
					} else if (time >= 60000) {
						submission.duration = Utils.getMinsFromLongTimestamp(time);
					}

					activeDurationEditText.setText(String.valueOf(submission.duration));
					activeDurationEditText.setVisibility(View.GONE);
					activeDurationEditText.setEnabled(false);

					activeDurationCalcIcon.setVisibility(View.GONE);
					inactiveDurationTextView.setText(String.valueOf(submission.duration));
					inactiveDurationTextView.setVisibility(View.VISIBLE);
					inactiveDurationIcon.setVisibility(View.VISIBLE);
					inactiveDurationIcon.setOnClickListener(new EditMapListener());
					durationContainer.setOnClickListener(new EditMapListener());
					durationContainer.setBackgroundColor(activity.getColor(R.color.base_color_surface_container_weak));
				} else {
					// A zero duration shows as empty text rather than "0", and
					// highlightMissingFields treats empty text as missing.
					String s = submission.duration == 0 ? "" : "" + submission.duration;
					activeDurationEditText.setText(s);
					activeDurationEditText.setVisibility(View.VISIBLE);
					activeDurationEditText.setEnabled(true);

					activeDurationCalcIcon.setVisibility(View.VISIBLE);
					inactiveDurationTextView.setText(s);
					inactiveDurationTextView.setVisibility(View.GONE);
					inactiveDurationIcon.setVisibility(View.GONE);
					durationContainer.setBackgroundColor(activity.getColor(R.color.white));
				}
			} else {
				String s = submission.duration == 0 ? "" : "" + submission.duration;
				activeDurationEditText.setText(s);
				activeDurationEditText.setVisibility(View.VISIBLE);
				activeDurationEditText.setEnabled(true);

				activeDurationCalcIcon.setVisibility(View.VISIBLE);
				activeDurationCalcIcon.setEnabled(true);
				inactiveDurationTextView.setText(s);
				inactiveDurationTextView.setVisibility(View.GONE);
				inactiveDurationIcon.setVisibility(View.GONE);
				durationContainer.setBackgroundColor(activity.getColor(R.color.white));
			}
		} else {
			// An optional duration stays editable, but the calculator icon is disabled and greyed.
			if(projectAndProtocolUnion.contains("duration")){
				textViewMinutes.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
				String s = submission.duration == 0 ? "" : "" + submission.duration;
				activeDurationEditText.setText(s);
				activeDurationEditText.setEnabled(true);
				activeDurationEditText.setVisibility(View.VISIBLE);

				inactiveDurationIcon.setVisibility(View.GONE);
				inactiveDurationTextView.setVisibility(View.GONE);

				activeDurationCalcIcon.setEnabled(false);
				activeDurationCalcIcon.setVisibility(View.VISIBLE);
				activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_hint), PorterDuff.Mode.SRC_IN);
			} else {
				// A duration the protocol does not use is cleared and disabled but stays visible
				// with weak text color.
				textViewMinutes.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
				activeDurationEditText.setText("");
				activeDurationEditText.setEnabled(false);
				activeDurationEditText.setVisibility(View.VISIBLE);

				inactiveDurationIcon.setVisibility(View.GONE);
				inactiveDurationTextView.setVisibility(View.GONE);

				activeDurationCalcIcon.setEnabled(false);
				activeDurationCalcIcon.setVisibility(View.VISIBLE);
				activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_hint), PorterDuff.Mode.SRC_IN);
			}
		}
		if (projectAndProtocolReqs.contains("distance")) {
			if (tracks != null && tracks.size() > 0) {
				float[] minLatLng = LocationUtils.getTrackBoundsMeasurement(this.tracks);
				double routedistance = Utils.routeDistance(new ArrayList<LocationTrack>(tracks));
				if (routedistance > 0.0 && minLatLng[0] >= 60.0f) {
					// The unique track distance in meters is divided by 1000 and passed through
					// kmToMiles, so the submission stores miles; 2500 m, for example, becomes
					// kmToMiles(2.5).
					submission.distance = Utilities.kmToMiles(TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(new ArrayList<LocationTrack>(tracks))) / 1000.0);
					distanceEditText.setText(Utils.distanceStringInPreferredUnit(submission.distance, activity));
					distanceEditText.setEnabled(false);
					distanceEditText.setVisibility(View.GONE);
					inactiveDistance.setText(Utils.distanceStringInPreferredUnit(submission.distance, activity));
					inactiveDistance.setVisibility(View.VISIBLE);
					textViewDistance.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
					mapButton.setEnabled(false);
					mapButton.setVisibility(View.GONE);
					mapButtonInactive.setVisibility(View.VISIBLE);
					mapButtonInactive.setOnClickListener(new EditMapListener());
					inactiveDistance.setOnClickListener(new EditMapListener());
				} else {
					// A manual distance of zero shows as empty; any other value shows in the
					// user's preferred unit.
					String s = submission.distance == 0.0 ? "" : Utils.distanceStringInPreferredUnit(submission.distance, activity);
					distanceEditText.setText(s);
					distanceEditText.setEnabled(true);
					distanceEditText.setVisibility(View.VISIBLE);
					inactiveDistance.setText(Utils.distanceStringInPreferredUnit(submission.distance, activity));
					inactiveDistance.setVisibility(View.GONE);
					textViewDistance.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
					mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_default), PorterDuff.Mode.SRC_IN);
					mapButton.setEnabled(true);
					mapButton.setVisibility(View.VISIBLE);
					mapButtonInactive.setVisibility(View.GONE);
				}
			} else {
				String s = submission.distance == 0.0 ? "" : Utils.distanceStringInPreferredUnit(submission.distance, activity);
				distanceEditText.setText(s);
				distanceEditText.setEnabled(true);
				distanceEditText.setVisibility(View.VISIBLE);
				inactiveDistance.setText(Utils.distanceStringInPreferredUnit(submission.distance, activity));
				inactiveDistance.setVisibility(View.GONE);
				textViewDistance.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
				mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_default), PorterDuff.Mode.SRC_IN);
				mapButton.setEnabled(true);
				mapButton.setVisibility(View.VISIBLE);
				mapButtonInactive.setVisibility(View.GONE);
			}
		} else {
			if(projectAndProtocolUnion.contains("distance")){
				String s = submission.distance == 0.0 ? "" : Utils.distanceStringInPreferredUnit(submission.distance, activity);
				distanceEditText.setText(s);
				distanceEditText.setEnabled(true);
				distanceEditText.setVisibility(View.VISIBLE);

				inactiveDistance.setText(Utils.distanceStringInPreferredUnit(submission.distance, activity));
				inactiveDistance.setVisibility(View.GONE);
				textViewDistance.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
				mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_default), PorterDuff.Mode.SRC_IN);
				mapButton.setEnabled(true);
				mapButton.setVisibility(View.VISIBLE);
				mapButtonInactive.setVisibility(View.GONE);
			} else {
				distanceEditText.setText("");
				distanceEditText.setEnabled(false);
				distanceEditText.setVisibility(View.VISIBLE);

				inactiveDistance.setVisibility(View.GONE);
				textViewDistance.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
				mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_hint), PorterDuff.Mode.SRC_IN);
				mapButton.setEnabled(false);
				mapButton.setVisibility(View.VISIBLE);
				mapButtonInactive.setVisibility(View.GONE);
			}
		}
		// The area row shows only when the protocol lists area, required or not; otherwise the row
		// is hidden and its text cleared.
		if (projectAndProtocolUnion.contains("area")) {
			String s = submission.area == 0.0 ? "" : Utils.areaStringInPreferredUnit(submission.area, activity);
			areaEditText.setText(s);
			areaLayout.setVisibility(View.VISIBLE);
		} else {
			areaEditText.setText("");
			areaLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks required effort fields that are empty or too small and toggles the shared warning. The
	 * text watchers, setProtocol, populateFields, onResume and updateAfterProjectChange call it.
	 * Optional fields are never flagged.
	 */
	private void highlightMissingFields(Submission submission){
		Protocol p = (Protocol) pMap.get(submission.protocolId);
		ArrayList<String> projectAndProtocolReqs = new ArrayList<>();
		if (p != null) {
			projectAndProtocolReqs = EBirdUtils.trimFrontAndBack(p.getRequiredFieldsAsList());
		}
		boolean emptyDuration = false;
		boolean emptyDistance = false;
		boolean emptyArea = false;
		if(projectAndProtocolReqs.contains("duration")){
			// Duration is missing when empty or below 1, so "0" is flagged and "1" is not.
			if(Objects.requireNonNull(activeDurationEditText.getText()).length() == 0 || Integer.parseInt(activeDurationEditText.getText().toString()) < 1){
				emptyDuration = true;
			}
		}
		if(projectAndProtocolReqs.contains("distance")){
			// Distance text has ',' changed to '.' before parsing, so "" and "0,0" are flagged
			// while "0,3" is not.
			if(Objects.requireNonNull(distanceEditText.getText()).length() == 0 || Double.parseDouble(distanceEditText.getText().toString().replace(',', '.')) == 0.0){
				emptyDistance = true;
			}
		}
		if(projectAndProtocolReqs.contains("area")){
			// Area below 0.01 is flagged: "0,005" parses to 0.005 and counts as missing.
			if(Objects.requireNonNull(areaEditText.getText()).length() == 0 || Double.parseDouble(areaEditText.getText().toString().replace(',', '.')) < 0.01){
				emptyArea = true;
			}
		}
		effortValidationText.setText(activity.getString(R.string.please_fill_in_effort));
		if(!emptyDuration && !emptyDistance && !emptyArea){
			effortValidationContainer.setVisibility(View.GONE);
			// With every required field filled, a protocol that requires distance and has track
			// points gets the weak surface color to show the locked fields; otherwise the fields
			// are white.
			if (tracks != null && tracks.size() > 0 && projectAndProtocolReqs.contains("distance")) {
				durationContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_weak_filled));
				distanceContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_weak_filled));
				activeDurationEditText.setBackgroundTintList(activity.getResources().getColorStateList(R.color.base_color_surface_container_weak, null));
				distanceEditText.setBackgroundTintList(activity.getResources().getColorStateList(R.color.base_color_surface_container_weak, null));
				activeDurationCalcIcon.setBackgroundColor(activity.getColor(R.color.base_color_surface_container_weak));
				inactiveDurationIcon.setBackgroundColor(activity.getColor(R.color.base_color_surface_container_weak));
				mapButton.setBackgroundColor(activity.getColor(R.color.base_color_surface_container_weak));
				mapButtonInactive.setBackgroundColor(activity.getColor(R.color.base_color_surface_container_weak));
			} else {
				durationContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
				distanceContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
				activeDurationEditText.setBackgroundTintList(activity.getResources().getColorStateList(R.color.white, null));
				distanceEditText.setBackgroundTintList(activity.getResources().getColorStateList(R.color.white, null));
				activeDurationCalcIcon.setBackgroundColor(activity.getColor(R.color.white));
				inactiveDurationIcon.setBackgroundColor(activity.getColor(R.color.white));
				mapButton.setBackgroundColor(activity.getColor(R.color.white));
				mapButtonInactive.setBackgroundColor(activity.getColor(R.color.white));
			}
			activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);
			mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);
			areaContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
		} else {
			// Only containers of flagged fields get the validation style; the others are reset to
			// white with weak icons.
			effortValidationContainer.setVisibility(View.VISIBLE);
			if(emptyDuration){
				durationContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_validation_filled));
				activeDurationCalcIcon.setBackgroundColor(activity.getColor(R.color.base_color_on_warning_weak));
				activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_warning_weak), PorterDuff.Mode.SRC_IN);
			} else {
				durationContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
				activeDurationCalcIcon.setBackgroundColor(activity.getColor(R.color.white));
				activeDurationCalcIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);
			}
			if(emptyDistance){
				distanceContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_validation_filled));
				mapButton.setBackgroundColor(activity.getColor(R.color.base_color_on_warning_weak));
				mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_warning_weak), PorterDuff.Mode.SRC_IN);
			} else {
				distanceContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
				mapButton.setBackgroundColor(activity.getColor(R.color.white));
				mapButton.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);
			}
			if(emptyArea){
				areaContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_validation_filled));
			} else {
				areaContainer.setBackground(activity.getDrawable(R.drawable.border_8rad_white_filled));
			}
		}
	}

	/**
	 * Clears both complete-checklist buttons only when the previous protocol was P20, undoing the
	 * "no" forced for it.
	 */
	private void resetCompleteSegmentedButtonNew(){
		if (previousProtocolCode != null && previousProtocolCode.equals("P20")) {
			materialButtonToggleGroup.clearChecked();
			no = DesignUtils.returnStyledButton(activity, no, false);
			yes = DesignUtils.returnStyledButton(activity, yes, false);
		}
	}

	/**
	 * Opens a full-height, non-draggable sheet that lists protocolModels2_0, with the current code
	 * marked or an empty code when none is set. Cancel and close only dismiss the sheet.
	 */
	private void showProtocolRecycler(){
		bottomSheetAlert = new BottomSheetDialog(getActivity());
		String pId = submissionSession.getSubmission().protocolId;
		if (pId == null) {pId = "";}
		protocolAdapterRecycler = new ProtocolAdapterRecycler (activity,
				protocolModels2_0,
				pId,
				this,
				projectProtocolOptions);
		View bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.protocol_bottom_sheet, null);
		MaterialButton done_button = bottomSheetView.findViewById(R.id.done_button);
		MaterialButton cancel_button = bottomSheetView.findViewById(R.id.cancel_button);
		ImageView close_button = bottomSheetView.findViewById(R.id.close_button);
		recyclerView = (RecyclerView) bottomSheetView.findViewById(R.id.protocols_recycler_view);
		LinearLayoutManager protocolLlm = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(protocolLlm);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(protocolAdapterRecycler);
		done_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissBottomSheet();
				// Applies whatever code the picker last stored through setRadioButtonProtocolCode.
				setProtocol(radioButtonProtocolCode);
				toggleMap();
			}
		});
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissBottomSheet();
			}
		});
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissBottomSheet();
			}
		});
		bottomSheetAlert.setContentView(bottomSheetView);
		BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		bottomSheetBehavior.setDraggable(false);
		bottomSheetBehavior.setPeekHeight(0);
		// The sheet is not shown once the activity is finishing.
		if (!activity.isFinishing() && bottomSheetAlert != null) {
			bottomSheetAlert.show();
		}
	}

	/**
	 * Resets the tick and background of the picker row at the given position. A row that is off
	 * screen has no view holder and is skipped. Relies on the recyclerView set by
	 * showProtocolRecycler.
	 */
	public void clearViewHolder(int previousSelectedPosition) {
		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(previousSelectedPosition);
		if(null!=viewHolder){
			View view = viewHolder.itemView;
			ImageView protocolGreenTick = (ImageView) view.findViewById(R.id.protocolGreenTick);
			protocolGreenTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
			LinearLayout protocolItemContainer = (LinearLayout) view.findViewById(R.id.protocolItemContainer);
			protocolItemContainer.setBackgroundColor(activity.getResources().getColor(R.color.white, null));
		}
	}

	public void dismissBottomSheet(){
		if (bottomSheetAlert != null && bottomSheetAlert.isShowing()){
			bottomSheetAlert.dismiss();
		}
	}

	/**
	 * Throws NumberFormatException for empty or non-integer text; each of its callers catches it.
	 */
	private int getNumberObservers(String s) {
		return Integer.valueOf(s);
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		// Clears the menu first so that only the review menu's items remain.
		m.clear();
		inflater.inflate(R.menu.menu_review_edit, m);
	}

	/**
	 * Rebuilds pMap and protocolModels2_0. Protocols of the attached projects that exist locally
	 * come first, sorted by display order, followed by project-agnostic protocols that no project
	 * lists, also sorted. Duplicate IDs keep their first, project-derived entry.
	 */
	public void populateProtocolAdapterContainers(){
		projectProtocolOptions = new ArrayList<>();
		if (submissionSession.getSubmission().projectsList != null && submissionSession.getSubmission().projectsList.length() > 2) {
			projectProtocolOptions = ProjectUtils.getUniqueProtocolsFromMultipleProjects(ProjectUtils.getArrayFromProjectsString(submissionSession.getSubmission().projectsList));
		}
		ArrayList<Protocol> projectProtocolModelsLocalPrincipals = new ArrayList<>();
		for (String projectProtocolCode : projectProtocolOptions) {
			// Codes are trimmed and stripped of double quotes before lookup; project codes with no
			// local Protocol row are dropped.
			Protocol projectProtocol = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(projectProtocolCode.trim().replace("\"", ""))).querySingle();
			if (projectProtocol != null) {
				projectProtocolModelsLocalPrincipals.add(projectProtocol);
			}
		}
		Collections.sort(projectProtocolModelsLocalPrincipals, new ProtocolDisplayOrderComparator());
		ArrayList<String> projectAgnosticProtocols = EBirdConstants.projectAgnosticProtocols();
		ArrayList<Protocol> projectAgnosticProtocolsModels = new ArrayList<>();
		for (String code : projectAgnosticProtocols) {
			Protocol protocol = (Protocol) SQLite.select().from(Protocol.class)
					.where(Protocol$Table.protocolID.eq(code.trim().replace("\"", ""))).querySingle();
			// Agnostic codes that a project already lists are skipped, since the project's copy
			// goes in first.
			if (!projectProtocolOptions.contains(code)) {
				projectAgnosticProtocolsModels.add(protocol);
			}
		}
		Collections.sort(projectAgnosticProtocolsModels, new ProtocolDisplayOrderComparator());

		//Project protocols go first
		if (projectProtocolModelsLocalPrincipals.size() > 0) {
			// Inserting from the last index down at position 0 keeps the sorted order: project
			// list [A, B] in front of agnostic [C] gives [A, B, C].
			for (int i = projectProtocolModelsLocalPrincipals.size()-1; i >= 0; i--) {
				projectAgnosticProtocolsModels.add(0, projectProtocolModelsLocalPrincipals.get(i));
			}
		}
		//remove duplicates
		pMap = new HashMap<>();
		protocolModels2_0.clear();
		for (int i = 0; i < projectAgnosticProtocolsModels.size(); i++) {
			Protocol protocol = projectAgnosticProtocolsModels.get(i);
			// Keeps the first protocol per ID. Its ID also goes into protocolCodes, which
			// populateFields checks.
			if (!pMap.containsKey(protocol.getProtocolID())) {
				protocolNames.add(protocol.getName());
				protocolCodes.add(protocol.getProtocolID());
				pMap.put(protocol.getProtocolID(), protocol);
				ProtocolSpinnerModel m = new ProtocolSpinnerModel(protocol.getName(), protocol.isPrincipal() ? 1 : 0, protocol.getProtocolID(), protocol.getDesc(), protocol.getDisplayOrder());
				protocolModels2_0.add(m);
			}
		}
	}

	/**
	 * Saves the form to the database on every pause, so leaving the app keeps the entered values.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		updateSubmission();
	}

	/**
	 * Adds one observer unless the count is already 9999, so "3" becomes "4", then updates the
	 * sharing bar outside edit mode. Non-numeric text is reset to "1".
	 */
	private void incrementObserverCount(){
		String s = numberOfObserversEditText.getText().toString();
		try {
			int num = Integer.valueOf(s);
			if (num != 9999) {
				num++;
				s = "" + num;
				numberOfObserversEditText.setText(s);
				if (num > 1 && !editMode) {
					hideSharingBar(false);
				} else if (!editMode) {
					String buddies = submissionSession.getSubmission().buddies;
					if (buddies == null || buddies.length() == 0) {
						hideSharingBar(true);
					} else {
						hideSharingBar(false);
					}
				}
			}
		} catch (NumberFormatException nfe) {
			numberOfObserversEditText.setText("1");
		}
	}

	/**
	 * Reloads tracks and, except on the first fast-forward resume, merges protocol, start time and
	 * duration from the stored row into the session. It then applies the deleted-track and
	 * one-shot flags, redraws the map and repopulates the whole form. showMapModal also calls it
	 * directly when its modal closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		tracks.clear();
		tracks = LocationUtils.getTracksUtility(submissionSession.getSubmission()._ID);
		if (fastForwardLoad) {
			fastForwardLoad = false;
		} else {
			Submission newSub = SQLite.select().from(Submission.class).where(Submission$Table._ID.eq(submissionSession.getSubmission()._ID)).querySingle();
			// The stored protocol replaces the session's protocol only when it is non-null and
			// different.
			if (newSub.protocolId != null && !newSub.protocolId.equals(submissionSession.getSubmission().protocolId)) {
				submissionSession.getSubmission().protocolId = newSub.protocolId;
			}
			// A changed start time also tells the activity to reset its start time.
			if (newSub.startTime.getTime() != submissionSession.getSubmission().startTime.getTime()) {
				submissionSession.getSubmission().startTime = newSub.startTime;
				((SubmissionActivity)activity).resetStartTime();
			}
			// Only a positive stored duration is copied, so a zero in the database does not wipe
			// the session value.
			if (newSub.duration > 0) {
				submissionSession.getSubmission().duration = newSub.duration;
			}
		}
		((SubmissionActivity) activity).setMapAsHomeAsUpIndicator(false, true);

		if (tracks != null && tracks.size() > 0) {
			// Drawing waits 300 ms on this thread's looper; addTrackLine does nothing if the map
			// has not arrived yet.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					addTrackLine(tracks);
				}
			}, 300);
		}
		toggleMap();
		SharedPreferences prefs = Utilities.getPrefs(activity);
		long deletedSubID = prefs.getLong("DELETED_TRACK_SUB_ID", 0);
		// The activity's trackDeleted flag mirrors the stored DELETED_TRACK value, and the upload
		// reads it to ask for track deletion.
		boolean deleted = prefs.getBoolean("DELETED_TRACK", false);
		((SubmissionActivity) getActivity()).trackDeleted = deleted;
		TRACK_DURATION_HINT = prefs.getInt("TRACK_DURATION_HINT", 0);
		// A track deletion is applied only when it was for this submission: tracking is turned off
		// and duration and distance are zeroed in both the submission and the fields.
		if ((deletedSubID == submissionSession.getSubmission()._ID) && deleted) {
			((SubmissionActivity) getActivity()).setTrackEnabled(false);
			submissionSession.getSubmission().duration = 0;
			submissionSession.getSubmission().distance = 0.0;
			deleteEffortFields(true, true);
			highlightMissingFields(submissionSession.getSubmission());
		}
		// Each one-shot flag is cleared on both the activity and this fragment, so later resumes
		// do not repeat it.
		if (toMapLoad) {
			((SubmissionActivity) activity).toMap = false;
			toMapLoad = false;
			editMap();
		}
		if (toDeleteDialog) {
			((SubmissionActivity) activity).deleteDialog = false;
			((SubmissionActivity) getActivity()).setTrackEnabled(false);
			((SubmissionActivity) getActivity()).deleteEffortFields(true, true);
			submissionSession.getSubmission().duration = 0;
			submissionSession.getSubmission().distance = 0.0;
			toDeleteDialog = false;
		}
		// Rebuilds every field from the submission, so the values changed above show at once; it
		// also creates a new species adapter.
		populateFields(view);
		if (adapter != null) {
			adapter.refreshAudioData();
		}
		refreshAudioWarningNotice();
		updateSpeciesTotalTextView();
	}

	/**
	 * Oversized audio forces the warning on. Otherwise the warning is hidden unless the adapter
	 * still reports a rare-species notice under the partial taxonomy.
	 */
	private void refreshAudioWarningNotice() {
		if (hasAudioWarning()) {
			fixObsWarning.setVisibility(View.VISIBLE);
		} else if (usingFullTaxonomy || adapter == null || !adapter.toggleRareNotice()) {
			fixObsWarning.setVisibility(View.GONE);
		}
	}

	/**
	 * The external app entry is visible only when its package is installed. Choosing it opens that
	 * app; choosing files opens the system picker.
	 */
	private void showAddAudioPopup(View anchor) {
		PopupMenu popupMenu = new PopupMenu(activity, anchor);
		popupMenu.getMenuInflater().inflate(R.menu.menu_add_audio_popup, popupMenu.getMenu());
		popupMenu.getMenu().findItem(R.id.add_audio_merlin).setVisible(
				Utils.isPackageInstalled("com.labs.merlinbirdid.app", activity.getPackageManager()));
		popupMenu.setOnMenuItemClickListener(item -> {
			int itemId = item.getItemId();
			if (itemId == R.id.add_audio_merlin) {
				launchMerlinSessions();
			} else if (itemId == R.id.add_audio_files) {
				launchFilePicker();
			}
			return true;
		});
		popupMenu.show();
	}

	/**
	 * Opens the external app through its custom URI. If nothing handles the URI, the exception is
	 * caught and nothing happens.
	 */
	private void launchMerlinSessions() {
		try {
			Uri merlinUri = Uri.parse("merlinbirdid://sound-id/sessions");
			Intent intent = new Intent(Intent.ACTION_VIEW, merlinUri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Merlin app isn't installed or doesn't handle this URI
		}
	}

	/**
	 * Asks for openable, local-only audio through a chooser; the result comes back with
	 * REQUEST_CODE_AUDIO_FILE_PICKER.
	 */
	private void launchFilePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.audio_file_picker_title)), REQUEST_CODE_AUDIO_FILE_PICKER);
	}

	/**
	 * Checks the chosen file's type and size, copies it to the cache, records its details in
	 * shared prefs under the shared_audio keys and opens species selection with a summary line. A
	 * rejected file shows an alert and stops before anything is stored.
	 */
	private void handleAudioPickerResult(Uri data) {
		ContentResolver contentResolver = activity.getContentResolver();
		if (!AudioFileProcessingUtils.isValidAudioType(data, contentResolver)) {
			MaterialDialogUtils.materialAlert(activity,
					getString(R.string.audio_share_invalid_format_title),
					getString(R.string.audio_share_invalid_format_message));
			return;
		}

		long fileSize = AudioFileProcessingUtils.getFileSize(data, contentResolver);
		// Files above the byte limit are rejected, as are files of 1 to 1023 bytes; a reported
		// size of 0 or less passes both checks.
		if (fileSize > 534773760L) {
			MaterialDialogUtils.materialAlert(activity,
					getString(R.string.audio_share_file_too_large_title),
					getString(R.string.audio_share_file_too_large_message));
			return;
		} else if (fileSize > 0 && fileSize < 1024L) {
			MaterialDialogUtils.materialAlert(activity,
					getString(R.string.audio_share_file_too_small_title),
					getString(R.string.audio_share_file_too_small_message));
			return;
		}

		AudioFileProcessingUtils.AudioMetadata metadata = AudioFileProcessingUtils.extractAudioMetadata(activity, data);
		// The cache copy is named after the metadata file name; the original URI is stored
		// alongside its local path.
		String localPath = AudioFileProcessingUtils.copyAudioToCache(activity, data, metadata.getFileName());

		SharedPreferences prefs = Utilities.getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("edu.nornedor.birds.ebird.shared_audio_uri", data.toString());
		editor.putString("edu.nornedor.birds.ebird.shared_audio_file_name", metadata.getFileName());
		editor.putLong("edu.nornedor.birds.ebird.shared_audio_file_size", metadata.getFileSize());
		editor.putLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", metadata.getDurationMs());
		editor.putLong("edu.nornedor.birds.ebird.shared_audio_date", metadata.getDateMs());
		editor.putString("edu.nornedor.birds.ebird.shared_audio_local_path", localPath);
		editor.apply();

		// Duration prints as minutes and zero-padded seconds: 125,000 ms is 125 s and prints
		// "2:05", followed by a middle dot and the formatted file size.
		long seconds = metadata.getDurationMs() / 1000;
		String durationStr = String.format("%d:%02d", seconds / 60, seconds % 60);
		String fileSizeStr = Formatter.formatFileSize(activity, metadata.getFileSize());
		String metadataSummary = durationStr + " \u00b7 " + fileSizeStr;

		SpeciesSelectionBottomSheet speciesSelectionBottomSheet =
				SpeciesSelectionBottomSheet.newInstance(metadata.getFileName(), metadataSummary, true);
		speciesSelectionBottomSheet.show(activity.getSupportFragmentManager(), "SpeciesSelectionBottomSheet");
	}

	/**
	 * Fills every field from the session's submission, infers a protocol from the track when
	 * needed, rebuilds the species adapter and the sharing state, and ends with the field rules,
	 * the warnings and the button label. onCreateView and each onResume call it.
	 */
	private void populateFields(View view){
		Submission submission = submissionSession.getSubmission();
		// A null allReported leaves both buttons unchecked, which later makes
		// checkCompleteQuestion ask the question.
		if (submission.allReported != null) {
			if (submission.allReported) {
				yes.setChecked(true);
				yes = DesignUtils.returnStyledButton(activity, yes, true);
				no = DesignUtils.returnStyledButton(activity, no, false);
			} else {
				no.setChecked(true);
				yes = DesignUtils.returnStyledButton(activity, yes, false);
				no = DesignUtils.returnStyledButton(activity, no, true);
			}
		}
		String s = "";
		// Zero or negative observer counts show as "1".
		if (submission.observers <= 1) {
			s = "1";
		} else {
			s = ""+submission.observers;
		}
		numberOfObserversEditText.setText(s);

		// The effort titles show the user's preferred distance and area units, the same ones
		// updateSubmission converts from.
		String distance = getString(Utils.isDistanceUnitMiles(activity) ? R.string.miles_capitalized : R.string.kilometers);
		textViewDistance.setText(distance);
		String area = getString(Utils.isAreaUnitHectares(activity) ? R.string.hectares : R.string.acres);
		textViewArea.setText(StringUtils.capitalize(area));

		// When the submission's protocol is not among the loaded codes and a track exists, a
		// protocol is chosen for it: a duration of 1 gives P20; otherwise a first bounds value of
		// at least 60 gives P22 and a smaller one P21.
		if ((protocolCodes.indexOf(submission.protocolId) == -1) && tracks != null && tracks.size() > 0) {
			float[] minLatLng = LocationUtils.getTrackBoundsMeasurement(tracks);
			if (submission.duration == 1) {
				submission.protocolId = "P20";
				observationTypeTitle.setText(R.string.incidental_title);
			} else {
				if (minLatLng[0] >= 60.0f) {
					submission.protocolId = "P22";
					observationTypeTitle.setText(R.string.traveling_title);
				} else {
					submission.protocolId = "P21";
					observationTypeTitle.setText(R.string.stationary_title);
				}
			}
			protocolContainer.setVisibility(View.GONE);
			setProtocol(submission.protocolId);
		} else {
			// Otherwise a known protocol is reapplied so its field rules run; an unknown protocol
			// without a track leaves the protocol rows visible.
			Protocol p = (Protocol) pMap.get(submission.protocolId);
			if( p != null) {
				observationTypeTitle.setText(p.getName());
				protocolContainer.setVisibility(View.GONE);
				setProtocol(p.getProtocolID());
			}
		}
		// Non-empty comments show the comment text and its title; empty comments show only the add
		// button.
		if (submission.comments != null && submission.comments.length() > 0) {
			commentsTitle.setVisibility(View.VISIBLE);
			commentsEditText.setVisibility(View.VISIBLE);
			addCommentsButton.setVisibility(View.GONE);
		} else {
			commentsTitle.setVisibility(View.GONE);
			commentsEditText.setVisibility(View.GONE);
			addCommentsButton.setVisibility(View.VISIBLE);
		}
		addCommentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCommentsForEditing();
			}
		});
		commentsEditText.setText(submission.comments);
		commentsEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCommentsForEditing();
			}
		});
		updateSpeciesTotalTextView();
		taxa = submissionSession.getCheckedTaxa();
		// The species adapter receives the fragment tagged SubmissionFragment, which is null when
		// no such fragment is in the manager.
		fragment = this.activity.getSupportFragmentManager().findFragmentByTag("SubmissionFragment");

		adapter = new ReviewObservationTaxonViewHolderAdapter(
				activity,
				submissionSession.getSubmission().getPortal().getPortalID(),
				0, taxa,
				submissionSession.getObservations(),
				fragment,
				usingFullTaxonomy,
				submissionSession.getSubmission()._ID);
		non_scroll_list.setAdapter(adapter);

		// Unlike the watchers, a non-numeric observer field is emptied here rather than reset to
		// "1".
		try {
			int observers = getNumberObservers(numberOfObserversEditText.getText().toString());
			if (observers > 1 && !editMode) {
				hideSharingBar(false);
			} else if (!editMode) {
				String buddies = submissionSession.getSubmission().buddies;
				if (buddies == null || buddies.length() == 0) {
					hideSharingBar(true);
				} else {
					hideSharingBar(false);
				}
			}
		} catch (NumberFormatException nfe) {
			numberOfObserversEditText.setText("");
		}

		// Outside edit mode, a non-empty buddies list shows its size. Names split on commas with
		// any surrounding spaces, so "a, b ,c" counts as three.
		if (!editMode && submission.buddies != null && submission.buddies.length() > 0) {
			List<String> users = Arrays.asList(submission.buddies.split("\\s*,\\s*"));
			sharingText.setText(String.valueOf(activity.getString(R.string.will_be_shared_with_x_ebirders, users.size())));
			sharingText.setTextColor(getResources().getColor(R.color.base_color_text_default, null));
			sharingText.setTextAppearance(R.style.TextAppearance_Lichen_LabelMedium);
			sharingPeopleIcon.setImageResource(R.drawable.lichen_ic_people);
			hideSharingBar(false);
		}

		updateRequiredDetailsNotice(submission);
		// Details container rule, repeated in updateSubmitButton and updateAfterProjectChange:
		// required project details always show the inline list; optional ones show it only once an
		// answer exists and show the add-details button otherwise; no project details hides the
		// list, the button and the divider.
		if (ProjectUtils.doesProjectCollectSubMetaDetails(submission)) {
			if (ProjectUtils.doesProjectCollectRequiredSubMetaDetails(submission)) {
				showFullDetailsContainer(true);
				showMetaDataDetailsListInPage(submission);
			} else {
				if (SubMetaDataUtils.doesSubMetaDataExistForSubmission(submission._ID)) {
					showFullDetailsContainer(true);
					showMetaDataDetailsListInPage(submission);
				} else {
					showFullDetailsContainer(false);
				}
			}
		} else {
			//grey divider
			addDetailsDivider.setVisibility(View.GONE);
			//add details button
			addDetailsButton.setVisibility(View.GONE);
			fullDetailsContainer.setVisibility(View.GONE);
		}
		// The add-details button opens the inline list even when no answer exists yet.
		addDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFullDetailsContainer(true);
				showMetaDataDetailsListInPage(submission);
			}
		});
		disableNonRelevantFields(submissionSession.getSubmission());
		highlightMissingFields(submissionSession.getSubmission());
		updateSubmitButton();
	}

	/**
	 * True shows the detail list and hides the add button and its divider; false does the reverse.
	 */
	public void showFullDetailsContainer(boolean showDetails) {
		if (showDetails) {
			//grey divider
			addDetailsDivider.setVisibility(View.GONE);
			//add details button
			addDetailsButton.setVisibility(View.GONE);
			fullDetailsContainer.setVisibility(View.VISIBLE);
		} else {
			//grey divider
			addDetailsDivider.setVisibility(View.VISIBLE);
			//add details button
			addDetailsButton.setVisibility(View.VISIBLE);
			fullDetailsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Utils.showCommentField edits the comment through these views and the session's submission.
	 */
	public void openCommentsForEditing() {
		Utils.showCommentField(activity, commentsEditText, commentsTitle, addCommentsButton, submissionSession.getSubmission());
	}

	/**
	 * Builds the inline detail list with vertical scrolling turned off so that the page scrolls
	 * it, and adds the divider decoration only once across rebuilds. Tapping the title opens the
	 * modal editor, and closing the adapter's own dialog rechecks the required-details notice.
	 */
	private void showMetaDataDetailsListInPage (Submission submission) {
		TextView detailsExpand = view.findViewById(R.id.detailsTitle);
		detailsExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMetaDataDetailsListAsModal();
			}
		});
		this.reviewMetadataRecycler = new SubMetaDataRecyclerAdapter(activity, SubMetaDataUtils.getRelevantQuestions(submission), submission, true);
		this.reviewMetadataRecycler.setDialogDismissRunnable(() -> updateRequiredDetailsNotice(submission));
		//Recycler View
		RecyclerView rv = view.findViewById(R.id.checklistDetailsRecyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		};
		rv.setLayoutManager(linearLayoutManager);
		if (rv.getItemDecorationCount() == 0) {
			rv.addItemDecoration(new SimpleDividerItemDecoration(activity));
		}
		rv.setAdapter(reviewMetadataRecycler);
	}

	/**
	 * Counts how many required detail IDs have a stored answer for this submission, using a join
	 * from answers to questions. With 3 required and 2 answered the notice stays visible; 3 of 3
	 * hides it.
	 */
	private void updateRequiredDetailsNotice(Submission submission) {
		ArrayList<String> requiredMeta = new ArrayList<>(ProjectUtils.getCombinedProjectRequiredSubAuxFields(submission));
		int completedMetas = 0;
		//count the required metas that have values
		for (String id : requiredMeta) {
			long count = SQLite.select(com.raizlabs.android.dbflow.sql.language.Method.count()).from(SubMetaDataStore.class)
					.join(SubMetaData.class, Join.JoinType.INNER)
					.on(SubMetaDataStore$Table.questionIdKey.withTable().eq(SubMetaData$Table.questionIdKey.withTable()))
					.where(SubMetaDataStore$Table.submissionID.eq(submission._ID)).and(SubMetaData$Table.id.eq(id)).count();
			if (count > 0) {
				completedMetas++;
			}
		}
		int totalRequiredMetas = requiredMeta.size();
		if (completedMetas < totalRequiredMetas) {
			requiredDetailsNotice.setVisibility(View.VISIBLE);
		} else {
			requiredDetailsNotice.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an editable detail list in a full-height sheet with the comments section hidden. Done
	 * rechecks the notice and rebuilds the inline list when answers exist; close only dismisses;
	 * releasing the back key dismisses and refreshes the inline list.
	 */
	public void showMetaDataDetailsListAsModal() {
		BottomSheetDialog bottomSheetDetails = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
		View bottomSheetDetailsView = activity.getLayoutInflater().inflate(R.layout.checklist_details_bottom_sheet, null);
		LinearLayout commentsContainer = bottomSheetDetailsView.findViewById(R.id.commentsContainer);
		commentsContainer.setVisibility(View.GONE);
		TextView done = (TextView)bottomSheetDetailsView.findViewById(R.id.detailsDone);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bottomSheetDetails.dismiss();
				updateRequiredDetailsNotice(submissionSession.getSubmission());
				reviewMetadataRecycler.notifyDataSetChanged();
				boolean metaExists = SubMetaDataUtils.doesSubMetaDataExistForSubmission(submissionSession.getSubmission()._ID);
				if (metaExists) {
					showFullDetailsContainer(true);
					showMetaDataDetailsListInPage(submissionSession.getSubmission());
				} else {
					showFullDetailsContainer(false);
				}
			}
		});
		ImageView close = (ImageView)bottomSheetDetailsView.findViewById(R.id.detailsClose);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bottomSheetDetails.dismiss();
			}
		});
		bottomSheetDetails.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						bottomSheetDetails.dismiss();
						reviewMetadataRecycler.notifyDataSetChanged();
						return true;
					}
				}
				return false;
			}
		});
		SubMetaDataRecyclerAdapter subMetaDataRecyclerAdapter = new SubMetaDataRecyclerAdapter(activity, SubMetaDataUtils.getRelevantQuestions(submissionSession.getSubmission()), submissionSession.getSubmission(), false);
		RecyclerView checklistDetailsRecyclerView = (RecyclerView)bottomSheetDetailsView.findViewById(R.id.checklistDetailsRecyclerView);
		checklistDetailsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
		checklistDetailsRecyclerView.setItemAnimator(new DefaultItemAnimator());
		checklistDetailsRecyclerView.setAdapter(subMetaDataRecyclerAdapter);
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		bottomSheetDetails.setContentView(bottomSheetDetailsView);
		BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetDetailsView.getParent());
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		bottomSheetBehavior.setHideable(false);
		// A peek height equal to the screen height, with hiding turned off, keeps the sheet fully
		// open.
		bottomSheetBehavior.setPeekHeight(displayMetrics.heightPixels);
		bottomSheetDetails.show();
	}

	/**
	 * Chooses the host button's label and then reapplies the details container rule. The location
	 * check reads birdLoc, the session location captured in onCreateView.
	 */
	public void updateSubmitButton(){
		Submission s = submissionSession.getSubmission();
		// Continue is shown while the location ID starts with "RS", no protocol is set, the
		// observer field is empty, or P21, P22 or P23 lacks duration, distance or area. Otherwise
		// the label is save in edit mode and submit for a new checklist. The && binds before the
		// ||, so the RS test stands as its own alternative.
		if ((birdLoc.locationID != null) && (birdLoc.locationID.startsWith("RS")) ||
				s.protocolId == null ||
				numberOfObserversEditText.getText().toString().length() == 0) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.continue_string));
		} else if (s.protocolId.equals("P21") && activeDurationEditText.getText().toString().length() == 0) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.continue_string));
		} else if (s.protocolId.equals("P22") && distanceEditText.getText().toString().length() == 0) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.continue_string));
		} else if (s.protocolId.equals("P23") && areaEditText.getText().toString().length() == 0) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.continue_string));
		} else if (editMode) {
			((SubmissionActivity)SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.save));
		} else {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).reviewSubmitButton.setText(this.activity.getString(R.string.submit_lowercase));
		}
		if (ProjectUtils.doesProjectCollectSubMetaDetails(s)) {
			if (ProjectUtils.doesProjectCollectRequiredSubMetaDetails(s)) {
				showFullDetailsContainer(true);
				showMetaDataDetailsListInPage(s);
			} else {
				if (SubMetaDataUtils.doesSubMetaDataExistForSubmission(s._ID)) {
					showFullDetailsContainer(true);
					showMetaDataDetailsListInPage(s);
				} else {
					showFullDetailsContainer(false);
				}
			}
		} else {
			//grey divider
			addDetailsDivider.setVisibility(View.GONE);
			//add details button
			addDetailsButton.setVisibility(View.GONE);
			fullDetailsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows "N species", plus a normal-weight suffix in the weak color counting checked taxa that
	 * have shared audio, and a separate other-taxa line that is hidden at zero.
	 */
	public void updateSpeciesTotalTextView() {
		List<ObservationTaxon> checkedTaxa = submissionSession.getCheckedTaxa();
		int species = EBirdUtils.getCheckedSpeciesCount(checkedTaxa, EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).first;
		int nonSpeciesCount = EBirdUtils.getCheckedSpeciesCount(checkedTaxa, EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).second;

		String speciesTextDisplay = String.format("%d %s", species, activity.getString(R.string.species));
		SharedAudioListManager audioListManager = new SharedAudioListManager(activity);
		Set<String> speciesWithAudio = audioListManager.getSpeciesCodesWithAudio(submissionSession.getSubmission()._ID);
		if (!speciesWithAudio.isEmpty()) {
			int audioSpeciesCount = 0;
			for (ObservationTaxon taxon : checkedTaxa) {
				if (speciesWithAudio.contains(taxon.speciesCode)) {
					audioSpeciesCount++;
				}
			}
			if (audioSpeciesCount > 0) {
				String audioString =
						"  " + String.format(activity.getString(R.string.species_with_audio_count), audioSpeciesCount);
				SpannableString spannableString = new SpannableString(speciesTextDisplay + audioString);
				// Spans start where the species text ends, so only the audio suffix is restyled:
				// "5 species" ends at index 9 and the suffix runs from 9 to the end.
				int startIndex = speciesTextDisplay.length();
				spannableString.setSpan(new StyleSpan(Typeface.NORMAL), startIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.base_color_text_weak)), startIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				speciesSummaryTextView.setText(spannableString);
			} else {
				speciesSummaryTextView.setText(speciesTextDisplay);
			}
		} else {
			speciesSummaryTextView.setText(speciesTextDisplay);
		}

		if (nonSpeciesCount > 0) {
			nonSpeciesSummaryTextView.setVisibility(View.VISIBLE);
			String nonSpeciesTextDisplay = String.format("%d %s", nonSpeciesCount, getString(R.string.other_taxa));
			nonSpeciesSummaryTextView.setText(nonSpeciesTextDisplay);
		} else {
			nonSpeciesSummaryTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the form into the session's submission and saves the row; most steps of the submit
	 * chain call it first so the database matches the screen. Toggle state maps to true, false or
	 * null for allReported.
	 */
	private Submission updateSubmission(){
		Submission submission = submissionSession.getSubmission();
		if (yes.isChecked()) {
			submission.allReported = true;
		} else if (no.isChecked()) {
			submission.allReported = false;
		} else {
			submission.allReported = null;
		}
		// Observer and duration text go through NumberUtils.integerFromString, which reads empty
		// fields.
		submission.observers = NumberUtils.integerFromString(numberOfObserversEditText.getText().toString());
		submission.duration = NumberUtils.integerFromString(activeDurationEditText.getText().toString());

		double areaEntered = EBirdUtils.doubleFromString(areaEditText.getText().toString().replace(',', '.'));
		// Area is stored in hectares: acres are converted and hectares are stored as entered.
		submission.area = Utils.isAreaUnitHectares(activity) ? areaEntered : Utilities.acreToHectares(areaEntered);

		double distEntered = EBirdUtils.doubleFromString(distanceEditText.getText().toString().replace(',', '.'));
		// Distance is stored in miles: miles are stored as entered and kilometers go through
		// kmToMiles. The unit the user entered is recorded as "mi" or "km".
		submission.distance = Utils.isDistanceUnitMiles(activity) ? distEntered : Utilities.kmToMiles(distEntered);

		submission.comments = commentsEditText.getText().toString();
		submission.setEffortDistanceEnteredUnit(Utils.isDistanceUnitMiles(activity) ? "mi" : "km");
		submission.save();
		return submission;
	}

	/**
	 * Starts sending. It saves the form and blocks on missing required project details. For online
	 * checklists at a chosen location it then checks audio sizes, observation validity and the
	 * all-ones count before the cellular check. Offline submissions and locations whose ID starts
	 * with "RS" go to location selection instead.
	 */
	public void review(){
		Submission toSave = updateSubmission();
		BirdingLocation birdingLocation = toSave.getLocation();

		if (ProjectUtils.doesProjectCollectSubMetaDetails(toSave)) {
			HashSet<String> requiredMetaIds = ProjectUtils.getCombinedProjectRequiredSubAuxFields(toSave);
			ArrayList<String> metaIds = new ArrayList<>();
			metaIds.addAll(requiredMetaIds);
			// Required IDs are mapped to question keys through all local SubMetaData rows and
			// compared with the keys answered for this submission. Required keys [4, 7] with only
			// [4] answered leave [7], and the alert stops submission.
			List<SubMetaData> allMetaData = SQLite.select().from(SubMetaData.class).queryList();
			ArrayList<Integer> metaIdsNumerics1 = new ArrayList<>();
			for (SubMetaData metaObj : allMetaData) {
				if (metaIds.contains(metaObj.id)) {
					metaIdsNumerics1.add(metaObj.questionIdKey);
				}
			}
			ArrayList<Integer> metaIdsNumerics2 = new ArrayList<>();
			List<SubMetaDataStore> metasCompleted = SQLite.select().from(SubMetaDataStore.class).where(SubMetaDataStore$Table.submissionID.eq(toSave._ID)).queryList();
			for (SubMetaDataStore sds : metasCompleted) {
				if (!metaIdsNumerics2.contains(sds.questionIdKey)) {
					metaIdsNumerics2.add(sds.questionIdKey);
				}
			}
			List<Integer> missingMetas = new ArrayList<>(metaIdsNumerics1);
			missingMetas.removeAll(metaIdsNumerics2);
			if (missingMetas.size() > 0) {
				MaterialDialogUtils.materialAlert(this.activity, R.string.submission_alert_title, R.string.missing_metadata_warning);
				return;
			}
		}

		// A null location ID passes this check; checkCompleteQuestion later creates such a
		// location on the server.
		if (!toSave.offline && ((birdingLocation.locationID == null) || !(birdingLocation.locationID.startsWith("RS")))) {
			Map<String, Long> audioSizes = new SharedAudioListManager(activity).getFileSizeMap(submissionSession.getSubmission()._ID);
			if (audioSizes != null) {
				for (Long fileSize : audioSizes.values()) {
					// Any attached audio file above the byte limit stops submission with a
					// warning.
					if (fileSize != null && fileSize > 524288000L) {
						MaterialDialogUtils.materialAlert(activity,
								getString(R.string.audio_submit_warning_title),
								getString(R.string.audio_submit_warning_message));
						return;
					}
				}
			}
			// Per-observation validation runs only without the full taxonomy, and the first
			// invalid observation stops submission with an alert.
			if (!submissionSession.isUsingFullTaxonomy()) {
				ObservationValidator validator = new ObservationValidator(activity);

				for (Observation observation : submissionSession.getObservations().values()) {
					boolean valid = validator.validate(observation);

					if (!valid) {
						MaterialDialogUtils.materialAlert(activity, R.string.submission_alert_title, R.string.submission_alert_text);
						return;
					}
				}
			}
			if (submissionSession.getSubmission().offline) {
				prepareToSubmit();
			} else {
				// More than five observations, all with a count of one, asks for confirmation
				// first; go back only closes the dialog.
				if (submissionSession.allBirdsHaveCountOfOne() && submissionSession.getObservationCount() > 5) {
					AlertDialog onlyOnesDialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
							.setTitle(R.string.confirm_count_of_1_title)
							.setMessage(R.string.confirm_count_of_1_message)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									confirmCellularUploadOrSubmit();
								}
							})
							.setNegativeButton(R.string.go_back, null)
							.create();

					onlyOnesDialog.show();
				} else {
					confirmCellularUploadOrSubmit();
				}
			}
		} else {
			Utils.logEvent("Match_Location_Prompted", new Bundle());
			((SubmissionActivity) SubmissionReviewFragment.this.activity).promptForLocationSelection(toSave, true, false);
		}
	}

	/**
	 * On a cellular network with audio attached, it shows the size warning dialog once, guarded by
	 * its tag, and returns; the dialog's upload answer resumes at prepareToSubmit. Otherwise it
	 * goes straight to prepareToSubmit.
	 */
	private void confirmCellularUploadOrSubmit() {
		AudioUploadChecker audioUploadChecker = new AudioUploadChecker(activity);
		SharedAudioListManager audioListManager = new SharedAudioListManager(activity);
		long submissionId = submissionSession.getSubmission()._ID;
		if (!audioListManager.isEmpty(submissionId) && audioUploadChecker.isOnCellularNetwork()) {
			String mediaSizeString = audioUploadChecker.formatFileSize(
					audioUploadChecker.getTotalAudioFileSize(submissionId));
			if (getParentFragmentManager().findFragmentByTag("CellularUploadDialogFragment") == null) {
				CellularUploadDialogFragment.newInstance(mediaSizeString)
						.show(getParentFragmentManager(), "CellularUploadDialogFragment");
			}
			return;
		}
		prepareToSubmit();
	}

	/**
	 * Asks whether the checklist is complete. Either answer checks the matching toggle button
	 * before calling prepareToSubmit, so the next checkCompleteQuestion sees a checked button and
	 * moves on instead of asking again.
	 */
	private void showCompleteChecklistQuestion(){
		bottomSheetAlert = new BottomSheetDialog(getActivity());
		View bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_complete_checklist, null);
		TextView yesTv = (TextView) bottomSheetView.findViewById(R.id.completeChecklistYes);
		TextView noTv = (TextView) bottomSheetView.findViewById(R.id.completeChecklistNo);
		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				bottomSheetAlert.dismiss();
				if (view.getId() == yesTv.getId()) {
					yes.setChecked(true);
					prepareToSubmit();
					yes = DesignUtils.returnStyledButton(activity, yes, true);
					no = DesignUtils.returnStyledButton(activity, no, false);
				} else {
					no.setChecked(true);
					prepareToSubmit();
					yes = DesignUtils.returnStyledButton(activity, yes, false);
					no = DesignUtils.returnStyledButton(activity, no, true);
				}
			}
		};
		yesTv.setOnClickListener(l);
		noTv.setOnClickListener(l);
		bottomSheetAlert.setContentView(bottomSheetView);
		if (!activity.isFinishing() && bottomSheetAlert != null) {
			bottomSheetAlert.show();
		}
	}

	/**
	 * Validation runs first. The complete-checklist question is then asked only if neither toggle
	 * button is checked (-1). A location with a null id or one that starts "???" is created on the
	 * server before submitting.
	 */
	private void checkCompleteQuestion() {
		// The validator checks the saved submission, so the form is saved first.
		Submission submission = updateSubmission();
		BirdingLocation birdingLocation = submission.getLocation();
		SubmissionValidator validator = new SubmissionValidator(activity);
		boolean valid = validator.validate(submission);
		if (!valid) {
			validator.showErrorDialog();
		} else {
			if (materialButtonToggleGroup.getCheckedButtonId() == -1) {
				showCompleteChecklistQuestion();
			} else {
				if (birdingLocation.locationID == null || birdingLocation.locationID.startsWith("???")) {
					// The form is saved again before the location request, whose success calls
					// submit.
					updateSubmission();
					performCreatePersonalLocationRequest(birdingLocation);
				} else {
					submit();
				}
			}
		}
	}

	/**
	 * The last gate before the complete-checklist step. The adapter's rare-species or
	 * distance-band notice blocks submission under the partial taxonomy, and a missing protocol
	 * opens the picker instead.
	 */
	private void prepareToSubmit() {
		Submission sub = updateSubmission();
		if (adapter != null) {
			if (adapter.toggleRareNotice() && !submissionSession.isUsingFullTaxonomy()) {
				MaterialDialogUtils.materialAlert(activity, R.string.submission_alert_title, R.string.submission_alert_text);
				return;
			} else if (adapter.toggleDistanceNotice() && !submissionSession.isUsingFullTaxonomy()) {
				MaterialDialogUtils.materialAlert(activity, R.string.submission_alert_title, R.string.fix_band_count_alert);
				return;
			}
		}
		if (sub.protocolId == null) {
			showProtocolRecycler();
		} else {
			checkCompleteQuestion();
		}
	}

	/**
	 * Creates the location on the server, copies the ID and region codes and names of the first
	 * returned item into the local location, saves it and submits. Missing coordinates send the
	 * user back to location selection, errors go to submissionFailed, and updated credentials
	 * retry this same call.
	 */
	private void performCreatePersonalLocationRequest(final BirdingLocation birdingLocation) {
		if (birdingLocation.isMissingCoordinates()) {
			((SubmissionActivity) SubmissionReviewFragment.this.activity).promptForLocationSelectionAfterCreatePersLocError(updateSubmission());
		} else {
			String portalId = submissionSession.getSubmission().getPortal().getPortalID();
			RESTClient.createPersonalLocation(SubmissionReviewFragment.this.activity, birdingLocation, portalId,
					new Response.Listener<List<BirdingLocation>>() {

						@Override
						public void onResponse(List<BirdingLocation> responseLocation) {
							// Only the first returned location is used.
							BirdingLocation serverLocation = responseLocation.get(0);
							// Set the new ids
							birdingLocation.locationID = serverLocation.locationID;
							birdingLocation.countryCode = serverLocation.countryCode;
							birdingLocation.countryName = serverLocation.countryName;
							birdingLocation.subnational1Code = serverLocation.subnational1Code;
							birdingLocation.subnational1Name = serverLocation.subnational1Name;
							birdingLocation.subnational2Code = serverLocation.subnational2Code;
							birdingLocation.subnational2Name = serverLocation.subnational2Name;
							birdingLocation.save();
							submit();
						}
					},
					new EnhancedErrorResponseListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							SubmissionReviewFragment.this.submissionFailed(error, null);
						}

						@Override
						public void onAuthenticationPrompt(AlertDialog promptOnAuthFailDialog) {
							promptOnAuthFailDialog.show();
						}

						@Override
						public void onAuthCredentialsUpdated() {
							// Retries with the same location once credentials have been updated.
							performCreatePersonalLocationRequest(birdingLocation);
						}
					});
		}
	}

	/**
	 * Saves, then hands over to the media license check, which comes before the sharing-names
	 * check and the upload.
	 */
	private void submit(){
		updateSubmission();
		checkMediaLicenseBeforeSubmit();
	}

	/**
	 * With buddies set, lists each name on its own line in a confirm dialog; submit continues to
	 * submitPartTwo and go back stops. Without buddies it continues at once.
	 */
	private void submitAfterMediaLicenseCheck() {
		Submission sub = updateSubmission();
		if (sub.buddies != null && sub.buddies.length() > 0) {
			List<String> users = Arrays.asList(sub.buddies.split("\\s*,\\s*"));
			LinkedList<String> linked = new LinkedList<String>(users);
			String s = "";
			for (String user : linked) {
				s = s + user + "\n";
			}
			s = s + "\n";
			s = s + getString(R.string.share_correct_names_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded);
			builder.setTitle(R.string.share_correct_names_check)
			.setMessage(s)
			.setPositiveButton(
					activity.getString(R.string.submit_all_caps),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							submitPartTwo();
						}
					})
			.setNegativeButton(
					activity.getString(R.string.go_back),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog namesCheckAlert = builder.create();
			// The dialog cannot be cancelled by back or an outside tap; only its two buttons close
			// it.
			namesCheckAlert.setCancelable(false);
			namesCheckAlert.setCanceledOnTouchOutside(false);
			namesCheckAlert.getWindow().setBackgroundDrawableResource(edu.nornedor.birds.android.commons.R.drawable.inset_background);
			namesCheckAlert.show();
		} else {
			submitPartTwo();
		}
	}

	/**
	 * Media license gate. No audio, or an acceptance already recorded locally for this user, skips
	 * the server. Otherwise it fetches a token, stores it and asks the gate: a signed license is
	 * recorded and submission continues, an unsigned one opens the agreement sheet, and any
	 * failure shows the unavailable dialog.
	 */
	private void checkMediaLicenseBeforeSubmit() {
		SharedAudioListManager audioListManager = new SharedAudioListManager(activity);
		long submissionId = submissionSession.getSubmission()._ID;
		if (audioListManager.isEmpty(submissionId)) {
			submitAfterMediaLicenseCheck();
			return;
		}
		// Once recorded, local acceptance skips the server check on later submissions by the same
		// user.
		if (hasAcceptedMediaLicenseLocally()) {
			Log.d("MediaLicenseFlow: local media license preference accepted; skipping endpoint "
					+ "localSubmissionId=" + submissionId);
			submitAfterMediaLicenseCheck();
			return;
		}

		Log.d("MediaLicenseFlow: no local media license preference; checking endpoint "
				+ "localSubmissionId=" + submissionId);
		progressDialog = DialogUtils.showIndeterminateProgressDialog(activity, null,
				getString(R.string.audio_share_media_license_checking));
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance(activity);
		authenticationManager.getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
				activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
					@Override
					public void onAuthTokenObtained(String authToken) {
						// Stored so that signing after the agreement sheet and the audio upload
						// after success can use this token.
						currentAuthToken = authToken;
						mediaLicenseGate.checkLatest(authToken, LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
								new MediaLicensePreferenceGate.PreferenceCallback() {
									@Override
									public void onLoaded(MediaLicensePreference preference) {
										dismissProgressDialog();
										// A license already signed on the server is also recorded
										// locally, so the next submission skips this check.
										if (preference.getHasSignedLatest()) {
											recordMediaLicenseAccepted();
											submitAfterMediaLicenseCheck();
										} else {
											showMediaLicenseAgreement(preference.getCurrentLicense());
										}
									}

									@Override
									public void onError(Throwable throwable) {
										Log.e("MediaLicenseFlow: failed to check media license preference",
												throwable);
										dismissProgressDialog();
										showMediaLicenseUnavailable();
									}
								});
					}

					@Override
					public void onAuthTokenObtainFailed() {
						dismissProgressDialog();
						showMediaLicenseUnavailable();
					}
				});
	}

	/**
	 * Signs the latest license with the token saved by the check; without a token it shows the
	 * unavailable dialog. Success records acceptance locally and continues submitting.
	 */
	private void signMediaLicenseAndSubmit() {
		if (currentAuthToken == null) {
			showMediaLicenseUnavailable();
			return;
		}

		progressDialog = DialogUtils.showIndeterminateProgressDialog(activity, null,
				getString(R.string.submitting));
		mediaLicenseGate.signLatest(currentAuthToken, LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
				new MediaLicensePreferenceGate.ActionCallback() {
					@Override
					public void onSuccess() {
						dismissProgressDialog();
						recordMediaLicenseAccepted();
						submitAfterMediaLicenseCheck();
					}

					@Override
					public void onError(Throwable throwable) {
						Log.e("MediaLicenseFlow: failed to sign media license preference", throwable);
						dismissProgressDialog();
						showMediaLicenseUnavailable();
					}
				});
	}

	/**
	 * Shows the agreement sheet unless one with its tag has already been added; its answer arrives
	 * through the listener registered in onCreateView.
	 */
	private void showMediaLicenseAgreement(String licenseText) {
		if (getParentFragmentManager().findFragmentByTag("MediaLicenseAgreementBottomSheet") != null) {
			return;
		}
		MediaLicenseAgreementBottomSheet.newInstance(licenseText, mediaAgreementUrl())
				.show(getParentFragmentManager(), "MediaLicenseAgreementBottomSheet");
	}

	/**
	 * Drops all audio for this submission and refreshes the audio views. Nothing is sent, and with
	 * the audio gone the next submit skips the license check.
	 */
	private void declineMediaLicenseAgreement() {
		long submissionId = submissionSession.getSubmission()._ID;
		new SharedAudioListManager(activity).clearForSubmission(submissionId);
		if (adapter != null) {
			adapter.refreshAudioData();
		}
		refreshAudioWarningNotice();
		updateSpeciesTotalTextView();
		Log.d("MediaLicenseFlow: user declined media license; removed media "
				+ "localSubmissionId=" + submissionId);
	}

	private void showMediaLicenseUnavailable() {
		MaterialDialogUtils.materialAlert(activity,
				getString(R.string.audio_share_media_license_unavailable_title),
				getString(R.string.audio_share_media_license_unavailable_message));
	}

	/**
	 * Dismisses the dialog and nulls the field, so a second call does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private boolean hasAcceptedMediaLicenseLocally() {
		return Utilities.getPrefs(activity).getBoolean(mediaLicenseAcceptedPreferenceKey(), false);
	}

	private void recordMediaLicenseAccepted() {
		Utilities.getPrefs(activity).edit()
				.putBoolean(mediaLicenseAcceptedPreferenceKey(), true)
				.apply();
	}

	/**
	 * Acceptance is kept per user ID, with "unknown" as the suffix when no user is signed in.
	 */
	private String mediaLicenseAcceptedPreferenceKey() {
		User currentUser = User.getCurrentUser(activity);
		String userId = currentUser == null ? "unknown" : String.valueOf(currentUser._ID);
		return "edu.nornedor.birds.ebird.has_accepted_media_license." + userId;
	}

	/**
	 * Chooses the agreement page host to match the API host: hostnames starting with "test." or
	 * "beta." get the matching host, and anything else gets the main one.
	 */
	private String mediaAgreementUrl() {
		String ebirdHostname = EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME.startsWith("test.")
				? "test.ebird.org"
				: EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME.startsWith("beta.")
				? "beta.ebird.org"
				: "ebird.org";
		return "https://" + ebirdHostname
				+ "/mobile-web-view/media-licensing-agreement";
	}

	/**
	 * Shows the progress dialog that the success or failure handlers later dismiss, then uploads.
	 */
	private void submitPartTwo(){
		progressDialog = DialogUtils.showIndeterminateProgressDialog(activity, null, getString(R.string.submitting));
		performLiveJsonSubmissionUploadRequest();
	}

	/**
	 * Builds the same payload as the live upload but only logs it, then after one second records
	 * recent users and reports success to the activity without a network call.
	 */
	private void pseudoTestJsonSubmissionUploadRequest() {
		Submission sub = submissionSession.getSubmission();
		String pId = sub.protocolId;
		Protocol p = Protocol.getProtocol(pId);
		Submissions submission = new Submissions();
		submission.setSubmissionSession(submissionSession, activity);
		if ((tracks != null) && (tracks.size() > 1)) {
			if (pId.equals("P21")) {
				SubmissionUtils.addSingleTrackPointToSubmissions(submission, tracks);
			} else if (p.fieldsToString.contains("distance")) {
				addFullTrackToSubmissions(submission);
			}
		}
		if (((SubmissionActivity)SubmissionReviewFragment.this.getActivity()).trackDeleted) {
			submission.setDeleteTrack(true);
		}
		if (sub.buddies != null && sub.buddies.length() > 0) {
			submission.setBuddies(SubmissionUtils.returnListOfBuddies(submissionSession));
		}
		if (editMode) {
			submission.setSubId(sub.uploadId);
		}
		//area entering
		if (p.fieldsToString.contains("area")) {
			if (sub.area > 0.0) {
				submission.setEffortAreaHa(sub.area);
				submission.setEffortAreaEnteredUnit(Utils.isAreaUnitHectares(activity) ? "ha" : "ac");
			}
		}
		//PROJECT LOGIC
		if (sub.projectsList != null && sub.projectsList.length() > 2) {
			String[] strs = ProjectUtils.getArrayFromProjectsString(sub.projectsList);
			List<Integer> projIds = new ArrayList<>();
			for (int i = 0; i < strs.length; i++) {
				projIds.add(Integer.valueOf(strs[i].trim()));
			}
			submission.setProjectIds(projIds);
			User currentUser = User.getCurrentUser(activity);
			if (DistanceBandUtils.doesProjectCollectExtraDetails(strs, currentUser._ID)) {
				SubmissionUtils.addMetadataToSubmissions(submission, submissionSession);
			}
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String jsonInString = "";
		try {
			jsonInString = mapper.writeValueAsString(submission);
			JSONObject newSubmission = new JSONObject(jsonInString);
			int chunk = 1000;
			// Logs the JSON in 1000-character pieces: 2500 characters give [0,1000), [1000,2000)
			// and [2000,2500). A length that is an exact multiple of 1000 ends with an empty
			// piece.
			for (int i = 0; i <= newSubmission.toString().length() / chunk; i ++) {
				int start = i * chunk;
				int end = (i + 1) * chunk;
				end = end > newSubmission.toString().length() ? newSubmission.toString().length() : end;
				Log.d(newSubmission.toString().substring(start, end));
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final Submission finalSub = sub;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				safelyAddToRecentListsInPrefs(new SharingReferencedUsers(finalSub.buddies));
				saveRecentUsersArray();
				progressDialog.dismiss();
				((SubmissionActivity)SubmissionReviewFragment.this.activity).submissionSuccessful();
			}
		}, 1000);
	}

	/**
	 * Builds the Submissions payload from the session: a single track point for P21 or the full
	 * track for distance protocols when there is more than one point, plus the track-deletion
	 * flag, buddies, the subId in edit mode, area, project IDs and metadata. Once a token arrives,
	 * it sends the JSON with POST or PATCH and handles the reply.
	 */
	private void performLiveJsonSubmissionUploadRequest() {
		Submission sub = submissionSession.getSubmission();
		String pId = sub.protocolId;
		Protocol p = Protocol.getProtocol(pId);
		Submissions submission = new Submissions();
		submission.setSubmissionSession(submissionSession, activity);
		// P21 is checked first, so a P21 track never sends the full line even if the protocol
		// lists distance.
		if ((pId.equals("P21")) && (tracks != null) && (tracks.size() > 1)) {
			SubmissionUtils.addSingleTrackPointToSubmissions(submission, tracks);
		} else if (p.fieldsToString.contains("distance") && (tracks != null) && (tracks.size() > 1)) {
			addFullTrackToSubmissions(submission);
		}
		// Set from the activity, which mirrors the stored DELETED_TRACK value in onResume.
		if (((SubmissionActivity)SubmissionReviewFragment.this.getActivity()).trackDeleted) {
			submission.setDeleteTrack(true);
		}
		if (sub.buddies != null && sub.buddies.length() > 0) {
			submission.setBuddies(SubmissionUtils.returnListOfBuddies(submissionSession));
		}
		if (editMode) {
			submission.setSubId(sub.uploadId);
		}
		//area entering
		if (p.fieldsToString.contains("area")) {
			// Area is sent in hectares only when positive, together with the unit the user entered
			// it in.
			if (sub.area > 0.0) {
				submission.setEffortAreaHa(sub.area);
				submission.setEffortAreaEnteredUnit(Utils.isAreaUnitHectares(activity) ? "ha" : "ac");
			}
		}
		//PROJECT LOGIC
		if (sub.projectsList != null && sub.projectsList.length() > 2) {
			String[] strs = ProjectUtils.getArrayFromProjectsString(sub.projectsList);
			List<Integer> projIds = new ArrayList<>();
			for (int i = 0; i < strs.length; i++) {
				// Each trimmed entry must be numeric; Integer.valueOf throws otherwise.
				projIds.add(Integer.valueOf(strs[i].trim()));
			}
			submission.setProjectIds(projIds);
			User currentUser = User.getCurrentUser(activity);
			if (DistanceBandUtils.doesProjectCollectExtraDetails(strs, currentUser._ID)) {
				SubmissionUtils.addMetadataToSubmissions(submission, submissionSession);
			}
		}
		// NON_NULL leaves unset fields out of the JSON, and dates are written as text rather than
		// timestamps.
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance(activity);
		authenticationManager.getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity,
				new AuthenticationManager.OnAuthTokenObtainedListener() {
					@Override
					public void onAuthTokenObtained(String authToken) {
						// Saved so that submissionSuccessful can start the audio upload with the
						// same token.
						currentAuthToken = authToken;
						JSONObject newSubmission = null;
						try {
							newSubmission = new JSONObject(mapper.writeValueAsString(submission));
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The address comes from NetworkUtils for new or edited checklists, and
						// the method is POST or PATCH by edit mode.
						JsonObjectRequest request = new JsonObjectRequest(httpDeliveryMethod,
								NetworkUtils.urlForRequest(editMode, submissionSession),
								newSubmission,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										Submission sub = submissionSession.getSubmission();
										try {
											JSONObject newSubmission = new JSONObject(response.toString());
											// A new checklist takes its server ID from "subId" in
											// the reply; an edit keeps its ID and clears the
											// processing record for it. In both cases the row is
											// then marked complete.
											if (!editMode) {
												sub.uploadId = newSubmission.getString("subId");
											} else {
												Utils.deleteExistingProcessingSubmissionOnEdit(sub.uploadId, "complete");
											}
											sub.status = "complete";
											sub.save();
											submissionSuccessful(sub);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Logs any response body before handing the error to
										// submissionFailed.
										NetworkResponse networkResponse = error.networkResponse;
										if (networkResponse != null && networkResponse.data != null) {
											String jsonError = new String(networkResponse.data);
											Log.d(jsonError);
										}
										SubmissionReviewFragment.this.submissionFailed(error, null);
									}
								}) {
							@Override
							public Map<String, String> getHeaders() throws AuthFailureError {
								Map<String, String> params = new HashMap<>();
								// The user agent joins a fixed prefix, the app version, the SDK
								// level and the http.agent system property.
								String userAgent = "eBird/"
										+ ApplicationInformation.getInstance().getApplicationVersion()
										+ "_SDK"
										+ Build.VERSION.SDK_INT
										+ " "
										+ System.getProperty("http.agent");
								params.put("User-agent", userAgent);
								// The API key header and Basic authorization with the fetched
								// token go on each submission request.
								params.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
								// Add the authorization HTTP basic header
								params.put("Authorization", "Basic "
										+ authToken);

								return params;
							}
						};
						// One attempt with a 7500 ms timeout; a timeout reaches submissionFailed
						// like any other error.
						request.setRetryPolicy(new DefaultRetryPolicy(7500, 0 /*no retries*/, 1 /*no backoff*/));
						EBirdRequestQueue.getInstance().getRequestQueue().add(request);
					}

					@Override
					public void onAuthTokenObtainFailed() {
						// Without a token the send fails at once as an auth failure, which gets
						// the generic failure alert.
						Log.e("No Authentication Token available");
						SubmissionReviewFragment.this.submissionFailed(new AuthFailureError(), null);
					}
				});
	}

	/**
	 * Finishes a successful send. It drops tracks for protocols without distance, records the
	 * sharing group, updates checklist centroids, stores the submission type and server ID in
	 * prefs, logs analytics, hands attached audio to the upload manager when a token exists, and
	 * shows a non-cancelable success dialog whose OK tells the activity.
	 */
	private void submissionSuccessful(Submission sub) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Protocol p = Protocol.getProtocol(sub.protocolId);
		List<String> protocolFields = EBirdUtils.trimFrontAndBack(p.getFieldsAsList());
		// Tracks are kept only for protocols that list distance.
		if (!(protocolFields.contains("distance"))) {
			Utils.deleteTracks(sub._ID);
		}
		if (submissionSession.getSubmission().buddies != null && submissionSession.getSubmission().buddies.length() > 0) {
			safelyAddToRecentListsInPrefs(new SharingReferencedUsers(submissionSession.getSubmission().buddies));
			saveRecentUsersArray();
		}

		Utils.addNewChecklistToCentroids(sub.getLocation(), sub.getLocation().getChecklist());
		SharedPreferences prefs = Utilities.getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		// Tells later screens whether this was a new checklist or an edit, and under which server
		// ID.
		editor.putString("edu.nornedor.birds.checklists_submission_type", editMode ? "EDIT" : "NEW");
		editor.putString("edu.nornedor.birds.checklists_submission_sub_id", sub.uploadId);
		editor.apply();

		if (sub.projectsList != null && sub.projectsList.length() > 2) {
			Bundle params = new Bundle();
			// Project IDs lose their square brackets, and the joined project names are cut to 99
			// characters when they reach 100 or more, so 120 characters keep the first 99.
			String projIds = sub.projectsList.replaceAll("\\[|\\]","");
			params.putString("project_id", projIds);
			String[] projectsArray = ProjectUtils.getArrayFromProjectsString(sub.projectsList);
			List<String> names = new ArrayList<>();
			for (int i = 0; i < projectsArray.length; i++) {
				String n = ProjectUtils.getNameFromProject(Integer.valueOf(projectsArray[i]));
				names.add(n);
			}
			String projNames = names.toString().replaceAll("\\[|\\]","").trim();
			if (projNames.length() >= 100) {
				projNames = projNames.substring(0, 99);
			}
			params.putString("project_name", projNames);
			Utils.logEvent("Checklist_Submitted", params);
		} else {
			Bundle params = new Bundle();
			Utils.logEvent("Checklist_Submitted", params);
		}
		// A separate analytics event marks checklists whose soundId flag is set.
		if (sub.soundId) {
			Bundle params = new Bundle();
			Utils.logEvent("Merlin_Sound_ID_Checklist_Overlap", params);
		}

		long submissionId = submissionSession.getSubmission()._ID;
		SharedAudioListManager audioListManager = new SharedAudioListManager(activity);
		int audioCount = audioListManager.count(submissionId);
		// The audio upload needs the token from the license check or the upload; without one the
		// upload is skipped and an error is logged.
		if (audioCount > 0 && currentAuthToken != null) {
			Log.d("MediaUploadFlow: submission success; starting upload handoff "
					+ "subId=" + sub.uploadId
					+ " localSubmissionId=" + submissionId
					+ " audioCount=" + audioCount);
			MediaUploadManager mediaUploadManager = new MediaUploadManager(activity, audioListManager);
			mediaUploadManager.initiateAudioUpload(submissionId, sub.uploadId, currentAuthToken);
		} else if (audioCount > 0) {
			Log.e("MediaUploadFlow: audio upload skipped because auth token is missing "
					+ "subId=" + sub.uploadId
					+ " localSubmissionId=" + submissionId
					+ " audioCount=" + audioCount);
		} else {
			Log.d("MediaUploadFlow: submission success; no audio to upload "
					+ "subId=" + sub.uploadId
					+ " localSubmissionId=" + submissionId);
		}

		// The dialog cannot be cancelled, so the activity hears of success only through OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded);
		builder.setMessage(R.string.checklist_submitted).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EBirdApplication.firebaseAnalytics.setUserProperty("portal_code", submissionSession.getSubmission().getPortal().getPortalID());
				((SubmissionActivity)activity).submissionSuccessful();
			}
		}).setCancelable(false);
		AlertDialog successDialog = builder.create();
		successDialog.getWindow().setBackgroundDrawableResource(edu.nornedor.birds.android.commons.R.drawable.inset_background);
		successDialog.show();
	}

	/**
	 * Reloads track points in time order, then sends the route distance, converted from miles to
	 * meters, and the unique distance in meters, each rounded to two decimals by decFormat. The
	 * track is attached only when its route distance is positive.
	 */
	private void addFullTrackToSubmissions(Submissions submission) {
		tracks = SQLite.select().from(LocationTrack.class).where(LocationTrack$Table.submissionID.eq(submissionSession.getSubmission()._ID)).orderBy(LocationTrack$Table.time, true).queryList();
		if (tracks != null && tracks.size() > 0) {
			SubmissionsTracks track = new SubmissionsTracks();
			// For example, 1.5 miles becomes milesToKm(1.5) times 1000 meters before rounding; the
			// ',' to '.' swap keeps the text parseable by Double.valueOf.
			track.setDistanceM(Double.valueOf(decFormat.format(Utilities.milesToKm(Utils.routeDistance(new ArrayList<LocationTrack>(tracks))) * 1000).replace(',', '.')));
			track.setEstimatedUniqueDistanceM(Double.valueOf(decFormat.format(TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(new ArrayList<LocationTrack>(tracks))))));
			track.setTracks(submissionSession.getSubmission()._ID);
			if (track.getDistanceM() > 0.0) {
				submission.setTrack(track);
			}
		}
	}

	/**
	 * Moves a repeated buddies string to the end instead of adding a copy: [A, B, C] plus B gives
	 * [A, C, B].
	 */
	private void safelyAddToRecentListsInPrefs(SharingReferencedUsers usersObject) {
		List<String> usersList = new ArrayList<>();
		for (SharingReferencedUsers obj : recentUsers) {
			usersList.add(obj.users);
		}
		if (usersList.contains(usersObject.users)) {
			recentUsers.remove(usersList.indexOf(usersObject.users));
		}
		recentUsers.add(usersObject);
	}

	/**
	 * Shows a failure message that matches the error. A missing connection gets its own alert. A
	 * duplicate-submission reply takes the existing server ID from the first error's errorMsg,
	 * marks the row queued and goes through the success path. Unknown usernames are listed with a
	 * button that reopens sharing, and anything else gets the generic alert with the error details
	 * saved.
	 */
	private void submissionFailed(VolleyError error, File json) {
		error.printStackTrace();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (error instanceof NoConnectionError) {
			MaterialDialogUtils.materialAlert(activity, R.string.submission_failed_no_internet);
		} else if (error.networkResponse != null) {
			String theErrorResponse = ErrorHandlingUtils.getVolleyErrorResponseMessage(error);
			// If the duplicate reply cannot be parsed, the exception is printed and handling falls
			// through to the later checks.
			if (theErrorResponse.contains("duplicate_submission_detected")) {
				try {
					JSONArray array = new JSONArray(theErrorResponse);
					JSONObject jsonError = array.getJSONObject(0);
					String existingSubId = jsonError.getString("errorMsg");
					Submission sub = submissionSession.getSubmission();
					sub.uploadId = existingSubId;
					sub.status = "queued";
					sub.save();
					submissionSuccessful(sub);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Collects one name per entry in the "errors" array and joins them between the header
			// and footer strings.
			if (theErrorResponse.contains("loginname_not_found")) {
				try {
					JSONObject response = new JSONObject(theErrorResponse);
					JSONArray errors = response.getJSONArray("errors");
					int length = errors.length();
					String[] errorContainer = new String[length];
					for (int i = 0; i < errors.length(); i++) {
						JSONObject singleError = errors.getJSONObject(i);
						String title = singleError.getString("title");
						// The name sits between "The username " and " does not exist": +13 skips
						// the 12-character prefix and its space, and -1 drops the space before the
						// suffix, so "The username abc does not exist" yields "abc".
						String username = title.substring(title.indexOf("The username") + 13, title.indexOf("does not exist") - 1);
						errorContainer[i] = username;
					}
					String errorMessage = getString(R.string.following_names_do_not_exist) + "\n\n";
					for (int i = 0; i < length; i++) {
						errorMessage = errorMessage + errorContainer[i] + "\n";
					}
					errorMessage = errorMessage + "\n";
					errorMessage += getString(R.string.please_check_and_resubmit);
					MaterialDialogUtils.materialAlert(activity, errorMessage, new DialogInterface.OnClickListener() {
						// Reopens sharing so the names can be corrected
						public void onClick(DialogInterface dialog, int id) {
							doSharingIntent();
						}}
					);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			MaterialDialogUtils.materialAlertWithSavedError(activity, activity.getString(R.string.error_submitting_checklist), error.toString(), ErrorHandlingUtils.getVolleyErrorResponseMessage(error), "submissionFailed");
		} else {
			MaterialDialogUtils.materialAlertWithSavedError(activity, activity.getString(R.string.error_submitting_checklist), error.toString(), ErrorHandlingUtils.getVolleyErrorResponseMessage(error), "submissionFailed");
		}
	}

	/**
	 * Shows the track modal for this submission and passes the elapsed time as duration minutes
	 * times 60,000, so 45 minutes gives 2,700,000 ms. Closing the modal calls onResume directly to
	 * reload tracks and fields.
	 */
	public void showMapModal(boolean deleteFlag) {
		TrackViewModalDialogFragment modal = new TrackViewModalDialogFragment();
		modal.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onResume();
			}
		});
		Bundle b = new Bundle();
		b.putLong("SUB_ID", submissionSession.getSubmission()._ID);
		b.putLong("ELAPSED_MILLIES", submissionSession.getSubmission().duration * 60 * 1000);
		b.putBoolean("IN_REVIEW", true);
		b.putBoolean("TEMP_DELETE_DIALOG", deleteFlag);
		modal.setArguments(b);
		modal.show(getParentFragmentManager(), TrackViewModalDialogFragment.TAG);
	}

	/**
	 * Opens the draft route editor for this submission with request code 3.
	 */
	public void editMap() {
		Intent intent = new Intent(activity, TracksEditDraftRoute.class);
		Bundle extras = new Bundle();
		extras.putLong("SUB_ID", submissionSession.getSubmission()._ID);
		intent.putExtra("SUB_DETAILS", extras);
		startActivityForResult(intent, 3);
	}

	/**
	 * Handles returns from the track screen (code 1, which clears distance and duration), from
	 * sharing (code 2) and from the audio picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) {
			if (intent != null && intent.hasExtra("TRACK_ENABLED")) {
				mapButton.setVisibility(View.GONE);
				Submission submission = submissionSession.getSubmission();
				submission.distance = 0.0;
				submission.duration = 0;
				String s = submission.duration == 0 ? "" : "" + submission.duration;
				activeDurationEditText.setText(s);
				s = submission.distance == 0.0 ? "" : Utils.distanceStringInPreferredUnit(submission.distance, activity);
				distanceEditText.setText(s);
			}
		} else if(requestCode == 2){
			if(intent != null && intent.hasExtra("USERS")) {
				// The returned list is saved as buddies without brackets, so [a, b] becomes "a,
				// b", which later splits back into two names. An empty list clears buddies and
				// shows the bar only when there is more than one observer.
				ArrayList<String> users = intent.getStringArrayListExtra("USERS");
				Submission sub = submissionSession.getSubmission();
				if (users.size() > 0) {
					hideSharingBar(false);
					sharingText.setText(String.valueOf(activity.getString(R.string.will_be_shared_with_x_ebirders, users.size())));
					sharingText.setTextColor(Color.BLACK);
					sharingPeopleIcon.setImageResource(R.drawable.lichen_ic_people);
					String json = users.toString();
					json = json.replaceAll("\\[|\\]","");
					sub.buddies = json;
				} else {
					try {
						int observers = getNumberObservers(numberOfObserversEditText.getText().toString());
						if (observers > 1) {
							hideSharingBar(false);
						} else {
							hideSharingBar(true);
						}
					} catch (NumberFormatException nfe) {
						numberOfObserversEditText.setText("1");
					}
					sharingText.setText(R.string.sharing);
					sharingText.setTextColor(getResources().getColor(R.color.base_color_text_weak));
					sharingPeopleIcon.setImageResource(R.drawable.lichen_ic_people);
					sub.buddies = "";
				}
				sub.save();
			}
		} else if ((requestCode == REQUEST_CODE_AUDIO_FILE_PICKER || requestCode == REQUEST_CODE_AUDIO_MEDIA_PICKER) && resultCode == Activity.RESULT_OK) {
			// Only a result that carries a data URI is processed.
			if (intent != null && intent.getData() != null) {
				handleAudioPickerResult(intent.getData());
			}
		}
	}

	/**
	 * True hides the sharing bar and false shows it.
	 */
	private void hideSharingBar(boolean hide) {
		if (hide) {
			sharingLayout.setVisibility(View.GONE);
		} else {
			sharingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With forceShow, the rare-species warning is shown unless the full taxonomy is in use;
	 * otherwise the warning follows the oversized-audio check alone.
	 */
	public void toggleRareNotice(boolean forceShow) {
		if (forceShow) {
			if (!usingFullTaxonomy) {
				fixObsWarning.setVisibility(View.VISIBLE);
				return;
			}
		}
		if (hasAudioWarning()) {
			fixObsWarning.setVisibility(View.VISIBLE);
		} else {
			fixObsWarning.setVisibility(View.GONE);
		}
	}

	/**
	 * True when any attached audio file exceeds the byte limit; a null map or a null size counts
	 * as no warning.
	 */
	private boolean hasAudioWarning() {
		Map<String, Long> audioSizes = new SharedAudioListManager(activity).getFileSizeMap(
				submissionSession.getSubmission()._ID);
		if (audioSizes != null) {
			for (Long fileSize : audioSizes.values()) {
				if (fileSize != null && fileSize > 524288000L) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One listener type shared by the locked effort views, each of which opens the track editor.
	 */
	private class EditMapListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			editMap();
		}
	}

	/**
	 * Keeps the map static: gestures and zoom controls are off, and a tap opens the track modal.
	 * Tracks already loaded are drawn now; onResume draws tracks loaded later.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		gmap = googleMap;
		if (tracks != null && tracks.size() > 0) {
			addTrackLine(tracks);
		}
		gmap.getUiSettings().setAllGesturesEnabled(false);
		gmap.getUiSettings().setZoomControlsEnabled(false);
		gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				showMapModal(false);
			}
		});
	}

	/**
	 * Redraws the satellite map with one geodesic line through the track points in order and
	 * markers on the first and last points. The camera fits the bounds with 100 px padding on the
	 * first camera change only. The markers need at least one point, and the callers check for
	 * that.
	 */
	private void addTrackLine(List<LocationTrack> tracks) {
		if (gmap != null) {
			gmap.clear();
			gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			List<LatLng> coords = new ArrayList<>();
			for (LocationTrack t : tracks) {
				LatLng point = new LatLng(t.getLat(), t.getLon());
				coords.add(point);
				builder2.include(point);
			}

			PolylineOptions line = new PolylineOptions().addAll(coords).width(14).geodesic(true).color(EBirdConstants.TRACK_COLOUR);
			gmap.addPolyline(line);
			gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition arg0) {
					// The listener removes itself before moving the camera, so the fit runs once
					// per draw and does not loop.
					gmap.setOnCameraChangeListener(null);
					gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder2.build(), 100));
				}
			});
			gmap.addMarker(new MarkerOptions()
					.position(coords.get(0))
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)));
			gmap.addMarker(new MarkerOptions()
					.position(coords.get(coords.size() - 1))
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)));
		}
	}

	/**
	 * Stores the MapView state in its own nested bundle, created if absent, so onCreateView can
	 * pass it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
		if (mapViewBundle == null) {
			mapViewBundle = new Bundle();
			outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
		}
		mapView.onSaveInstanceState(mapViewBundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		SubmissionUtils.cleanOutHintAndDeleteTrackPrefs(Utilities.getPrefs(activity));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * Shows the map only when the current protocol lists distance and the submission has track
	 * points, and asks the activity to update its species bubble when shown. It also reloads the
	 * tracks field and reads the protocol through Protocol.getProtocol rather than pMap.
	 */
	public void toggleMap() {
		Protocol p = Protocol.getProtocol(submissionSession.getSubmission().protocolId);
		List<String> projectAndProtocolUnion = new ArrayList<>();
		if (p != null) {
			projectAndProtocolUnion = EBirdUtils.trimFrontAndBack(p.getFieldsAsList());
		}

		tracks = LocationUtils.getTracksUtility(submissionSession.getSubmission()._ID);
		if ((tracks != null) && (tracks.size() > 0) && projectAndProtocolUnion.contains("distance")) {
			mapView.setVisibility(View.VISIBLE);
			mapHider.setVisibility(View.VISIBLE);
			((SubmissionActivity) activity).handleScrollSpeciesBlueBubble();
		} else {
			mapView.setVisibility(View.GONE);
			mapHider.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {}

	/**
	 * Clearing text fires the field watchers, so the button label and warnings update.
	 */
	public void deleteEffortFields(boolean durationFlag, boolean distanceFlag) {
		if (durationFlag) {
			activeDurationEditText.setText("");
		}
		if (distanceFlag) {
			distanceEditText.setText("");
		}
	}

	/**
	 * Sets the placeholder directly; the focus listener later replaces or clears it.
	 */
	public void setDurationHint(int duration) {
		activeDurationEditText.setHint(String.valueOf(duration));
	}

	/**
	 * Refreshes the form after projects change. With projects, the chip row is rebuilt and the
	 * current protocol reapplied; pMap is not rebuilt here, so a protocol it lacks goes through
	 * setProtocol's download path. Without projects, a protocol that only a project allowed is
	 * dropped, the projects string is cleared and the protocols rebuilt.
	 */
	public void updateAfterProjectChange() {
		//when a project is added / removed:
		//check to see if projects list is more than 2
		if (submissionSession.getSubmission().projectsList != null &&
				submissionSession.getSubmission().projectsList.length() > 2) {
			//collect the ids of the projects that exist locally
			String[] projects = ProjectUtils.getArrayFromProjectsString(submissionSession.getSubmission().projectsList);
			ArrayList<Integer> projectsList = new ArrayList<>();
			for (int i = 0; i < projects.length; i++) {
				Project project = SQLite.select().from(Project.class).where(Project$Table.projId.eq(Integer.valueOf(projects[i].trim()))).querySingle();
				if (project != null) {
					projectsList.add(Integer.valueOf(projects[i].trim()));
				}
			}
			if (projectsList.size() > 0) {
				phAdapter = new ProjectsHorizontalAdapterRecycler(projectsList, getContext(), this, false);
				projectsHorizontalRecycler.setAdapter(phAdapter);
				projectsHorizontalRecycler.setVisibility(View.VISIBLE);
				projectsHorizontalRecyclerDivider.setVisibility(View.VISIBLE);
				phAdapter.notifyDataSetChanged();
			} else {
				projectsHorizontalRecycler.setVisibility(View.GONE);
				projectsHorizontalRecyclerDivider.setVisibility(View.GONE);
			}
			// Reapplies the current protocol so its field rules and labels follow the new project
			// set.
			setProtocol(submissionSession.getSubmission().protocolId);
		} else {
			//drop a protocol that only a project allowed
			if (submissionSession.getSubmission().protocolId != null &&
					!EBirdConstants.projectAgnosticProtocols().contains(submissionSession.getSubmission().protocolId)) {
				// Clearing the protocol shows the protocol rows again and resets the warnings, the
				// button label, the map and the title.
				submissionSession.getSubmission().protocolId = null;
				((SubmissionActivity) activity).protocolId = null;
				protocolContainer.setVisibility(View.VISIBLE);
				highlightMissingFields(submissionSession.getSubmission());
				updateSubmitButton();
				toggleMap();
				observationTypeTitle.setText(activity.getString(R.string.protocol_choice_title));
			}
			projectsHorizontalRecycler.setVisibility(View.GONE);
			projectsHorizontalRecyclerDivider.setVisibility(View.GONE);
			// Cleared before populateProtocolAdapterContainers runs, so project protocols drop out
			// of the picker.
			submissionSession.getSubmission().projectsList = "";
			populateProtocolAdapterContainers();
		}
		// Requires the species adapter that populateFields creates; both paths then resort species
		// and reapply the details rule.
		adapter.accessAndSort();

		if (ProjectUtils.doesProjectCollectSubMetaDetails(submissionSession.getSubmission())) {
			if (ProjectUtils.doesProjectCollectRequiredSubMetaDetails(submissionSession.getSubmission())) {
				showFullDetailsContainer(true);
				showMetaDataDetailsListInPage(submissionSession.getSubmission());
			} else {
				if (SubMetaDataUtils.doesSubMetaDataExistForSubmission(submissionSession.getSubmission()._ID)) {
					showFullDetailsContainer(true);
					showMetaDataDetailsListInPage(submissionSession.getSubmission());
				} else {
					showFullDetailsContainer(false);
				}
			}
		} else {
			//grey divider
			addDetailsDivider.setVisibility(View.GONE);
			//add details button
			addDetailsButton.setVisibility(View.GONE);
			fullDetailsContainer.setVisibility(View.GONE);
		}
	}
}
