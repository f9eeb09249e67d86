/*
 * Shows a read-only summary of a submitted checklist: location, observers, comments, completeness,
 * an effort line, linked projects, a map preview of the recorded track and the species list.
 * onCreateView gets the Submission from the host AcceptedSubmissionActivity's session, loads track
 * points, protocol and projects from the local database, and fills the views. It keeps the track
 * list in a field for onMapReady, which draws the line, feeds a shared bounds builder and picks a
 * zoom from it. setTaxa and setEnableMenus use views found in onCreateView, so the host must call
 * them after it. The edit icon goes through handleEditingChecklist, which checks the start time
 * and the network before handing the edit request back to the activity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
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
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.adapters.AcceptedObservationTaxonViewHolderAdapter;
import edu.nornedor.birds.ebird.adapters.ProjectsHorizontalAdapterRecycler;
import edu.nornedor.birds.ebird.util.AppMapView;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NonScrollList;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.TrackDistanceUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 */
public class AcceptedSubmissionFragment extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

  /**
   * Root view inflated in onCreateView; setTaxa and setUpListView look up further views in it
   * later.
   */
  private View view;
  /**
   * Taxonomy language code from the app preferences, "en_US" when unset; setTaxa passes it to the
   * species query.
   */
  private String locale;
  private String comment;
  private SharedPreferences prefs;
  /**
   * Read by every method here; onCreateView may also write a display name into it.
   */
  private Submission submission;
  private FragmentActivity activity;
  private AppMapView mapView;
  private GoogleMap gmap;
  /**
   * Zoom for the first camera move and the fallback in getZoomBasedOnTrack; it is static and not
   * final, so one change affects every instance.
   */
  private static int ZOOM_LEVEL = 14;
  /**
   * Key under which the MapView's own state bundle is nested inside the fragment's saved state.
   */
  private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
  private View mapHider;
  /**
   * Track points for this submission, loaded once in onCreateView and reused by onMapReady and the
   * distance fallback.
   */
  private List<LocationTrack> tracks;
  /**
   * Set once by setUpListView; while it is non-null, later calls do not build a new adapter.
   */
  private NonScrollList non_scroll_list;
  private List<ObservationTaxon> taxa;
  private SubmissionSession submissionSession;
  private TextView completenessText;
  /**
   * Gets every track point in addTrackLine; onMapReady, getZoomBasedOnTrack and the camera
   * listener all build bounds from it, and LatLngBounds.Builder.build throws on a builder with no
   * points.
   */
  private LatLngBounds.Builder builder = new LatLngBounds.Builder();
  private RelativeLayout commentContainer;
  private RelativeLayout shareContainer;
  private TextView shareText;
  private TextView effortDetails;
  private TextView commentText;
  private View commentDivider;
  /**
   * Comment toggle state: false shows two lines, true shows the whole comment.
   */
  boolean isTextViewClicked = false;
  private TextView locationName;
  private TextView regionName;
  private RecyclerView projectsHorizontalRecycler;
  private ProjectsHorizontalAdapterRecycler phAdapter;
  private ImageView editSpecies;
  /**
   * Stored by setEnableMenus; the edit-species icon gets a click listener only while this is true.
   */
  private boolean enableMenus = true;
  private ImageView hasMedia;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    activity = getActivity();
    prefs = activity.getPreferences(activity.MODE_PRIVATE);
    locale = Utilities.getPrefs(activity).getString(
        "edu.nornedor.birds.ebirdcore.preferences.taxonomy.language",
        "en_US");

    // The host must be an AcceptedSubmissionActivity, otherwise this cast throws
    // ClassCastException.
    submissionSession = ((AcceptedSubmissionActivity) activity).getSubmissionSession();
    // get the sub and userId from the activity that started the fragment
    submission = submissionSession.getSubmission();
    comment = submission.comments;

    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.fragment_accepted_submission, container, false);

    // The renderer callback goes to onMapsSdkInitialized, which does nothing.
    MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);
    Places.initialize(getActivity(), "YOUR_PLACES_API_KEY");

    // MapView needs onCreate with its saved state before getMapAsync; the bundle is null on first
    // creation.
    Bundle mapViewBundle = null;
    if (savedInstanceState != null) {
      mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
    }
    mapView = view.findViewById(R.id.mapView);
    mapView.onCreate(mapViewBundle);

    // onMapReady draws the track from the tracks field that is filled further down in this method.
    mapView.getMapAsync(this);
    mapHider = view.findViewById(R.id.mapHider);

    locationName = view.findViewById(R.id.location_name);
    locationName.setText(submission.getLocation().name);

    regionName = view.findViewById(R.id.region_name);
    regionName.setText(submission.getLocation().getRegionNameFormatted());

    projectsHorizontalRecycler = view.findViewById(R.id.projectsHorizontalRecycler);

    shareText = view.findViewById(R.id.shareText);
    shareContainer = view.findViewById(R.id.shareContainer);
    // A missing display name is filled from the current user and written back onto the submission
    // object, so later reads see it too.
    if(submission.userDisplayName == null){
      User user = User.getCurrentUser(activity);
      submission.userDisplayName = user.getUsername();
    }
    if(submission.userDisplayName != null){
      shareContainer.setVisibility(View.VISIBLE);
      // Counts the other observers, e.g. observers 3 gives "Name + 2 others" and observers 2 gives
      // "Name + 1 other"; 1 or fewer shows only the name.
      if (submission.observers>1){
        shareText.setText(String.format("%s + %d %s", submission.userDisplayName, submission.observers-1,
                (submission.observers==2?"other":"others")));
      }
      else{
        shareText.setText(submission.userDisplayName);
      }
    }
    else{
      shareContainer.setVisibility(View.GONE);
    }

    effortDetails = view.findViewById(R.id.effortDetails);

    commentText = view.findViewById(R.id.commentText);

    commentDivider = view.findViewById(R.id.commentDivider);

    commentContainer = view.findViewById(R.id.commentContainer);

    // A null or empty comment hides both the comment container and its divider.
    if (submission.comments != null && submission.comments.length() > 0){
      commentContainer.setVisibility(View.VISIBLE);
      commentDivider.setVisibility(View.VISIBLE);
      commentText.setText(submission.comments);

    } else{
      commentContainer.setVisibility(View.GONE);
      commentDivider.setVisibility(View.GONE);
    }

    // Each tap flips the comment between two lines and unlimited lines.
    commentText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if(isTextViewClicked){

          //This will shrink textView to 2 lines if it is expanded.
          commentText.setMaxLines(2);
          isTextViewClicked = false;

        } else {

          //This will expand the textView if it is of 2 lines
          commentText.setMaxLines(Integer.MAX_VALUE);
          isTextViewClicked = true;

        }

      }
    });

    completenessText = view.findViewById(R.id.completenessText);

    // allReported picks both the label and its background drawable.
    if(submission.allReported) {
      completenessText.setText("Complete");
      completenessText.setBackground(activity.getDrawable(
              R.drawable.border_16rad_primary_weak_filled));
    }

    else{
      completenessText.setText("Incomplete");
      completenessText.setBackground(activity.getDrawable(R.drawable.border_16rad_neutral_weak_filled));
    }

    // All track rows whose submissionID equals this submission's _ID; the list order becomes the
    // drawing order in addTrackLine.
    tracks = SQLite.select()
            .from(LocationTrack.class)
            .where(LocationTrack$Table.submissionID.eq(submission._ID))
            .queryList();

    // The map shows only when at least one track point exists; otherwise the placeholder view
    // takes its place.
    if(tracks != null && tracks.size() > 0) {
      mapHider.setVisibility(View.GONE);
      mapView.setVisibility((View.VISIBLE));
    }

    else {
      mapHider.setVisibility(View.VISIBLE);
      mapView.setVisibility((View.GONE));
    }

    editSpecies = view.findViewById(R.id.edit_species);

    // The result is used at once, so a protocolId with no local Protocol row leaves protocol null
    // and getName throws.
    Protocol protocol = SQLite.select().from(Protocol.class)
            .where(Protocol$Table.protocolID.eq(submission.protocolId))
            .querySingle();

    // Effort line: capitalised protocol name, then duration, distance and area, each led by " • ",
    // e.g. "<Protocol> • 45 mins • 1.2 mi".
    StringBuilder sb = new StringBuilder();
    sb.append(StringUtils.capitalize(protocol.getName()));

    // Field names the protocol lists; distance and area appear only when named here.
    ArrayList<String> fieldList = EBirdUtils.trimFrontAndBack(protocol.getFieldsAsList());

    String duration = "";
    // Duration shows when the protocol requires it or it is positive, so a required duration of 0
    // prints "0 min"; "mins" is used only above 1.
    if(EBirdUtils.trimFrontAndBack(protocol.getRequiredFieldsAsList()).contains("duration") || submission.duration > 0) {
      duration = String.valueOf(submission.duration);

      sb.append(" \u2022 ");
      sb.append(String.format("%s %s", duration, (submission.duration > 1 ? "mins" : "min")));
    }

    boolean checkForTrack = false;
    // A distance is possible when one was stored or track points exist to measure.
    if(submission.distance > 0.0 || (tracks != null && tracks.size() > 0)) {
      checkForTrack = true;
    }
    if(fieldList.contains("distance") && checkForTrack) {
      String distance = "";

      // A stored distance wins; the track is measured only when no positive distance was stored.
      if (submission.distance > 0.0) {
        distance = Utils.distanceStringInPreferredUnit(submission.distance, activity);
      } else if (tracks != null && tracks.size() > 0) {
        // Track length in meters goes to km, then miles, before formatting, e.g. 2414 m gives
        // 2.414 km, about 1.5 mi.
        List<LatLng> coordinateList = TrackDistanceUtils.getLatLngs(new ArrayList<LocationTrack>(tracks));
        double measuredDistance = TrackDistanceUtils.getUniqueDistance(coordinateList);
        double miles1 = Utilities.kmToMiles(measuredDistance/1000);
        distance = Utils.distanceStringInPreferredUnit(miles1,activity);
      }

      // The unit label follows the user's distance unit preference.
      if (Utils.isDistanceUnitMiles(activity)) {
        distance = String.format("%s %s", distance, activity.getString(R.string.mi_miles_lowercase));
      } else {
        distance = String.format("%s %s", distance, activity.getString(R.string.km_kilometers_lowercase));
      }

      sb.append(" \u2022 ");
      sb.append(distance);
    }

    // Area shows only when the protocol lists it and it is positive, with a hectare or acre label
    // chosen from the area unit preference.
    if (fieldList.contains("area") && submission.area > 0.0) {
      String area = Utils.areaStringInPreferredUnit(submission.area, this.activity);

      if (Utils.isAreaUnitHectares(activity)) {
        area = String.format("%s %s", area, activity.getString(R.string.ha_hectares_lowercase));
      } else {
        area = String.format("%s %s", area, activity.getString(R.string.ac_acres_lowercase));
      }
      sb.append(" \u2022 ");
      sb.append(area);
    }

    effortDetails.setText(sb.toString());

    // The projects string must be longer than two characters to be parsed; each entry is trimmed
    // and read with Integer.valueOf, which throws NumberFormatException on non-numeric text.
    if (submission.projectsList != null && submission.projectsList.length() > 2) {

      LinearLayoutManager phLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
      projectsHorizontalRecycler.setLayoutManager(phLayoutManager);
      projectsHorizontalRecycler.setHasFixedSize(true);

      String projectsArray[] = ProjectUtils.getArrayFromProjectsString(submission.projectsList);

      ArrayList<Integer> verifiedProjectsList = new ArrayList<>();
      for (int i = 0; i < projectsArray.length; i++) {

        Project project = SQLite.select()
                .from(Project.class)
                .where(Project$Table.projId.eq(Integer.valueOf(projectsArray[i].trim())))
                .querySingle();
        // Only project IDs that have a local Project row are kept.
        if (project != null) {
          verifiedProjectsList.add(Integer.valueOf(projectsArray[i].trim()));
        }
      }

      // With no known projects the strip is hidden rather than shown empty.
      if (verifiedProjectsList.size() > 0) {

        phAdapter = new ProjectsHorizontalAdapterRecycler(verifiedProjectsList, activity, false);
        projectsHorizontalRecycler.setAdapter(phAdapter);

        projectsHorizontalRecycler.setVisibility(View.VISIBLE);
      } else {

        projectsHorizontalRecycler.setVisibility(View.GONE);
      }
    } else {
      projectsHorizontalRecycler.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Blocks editing when the start time lies ahead of the current time, shows a dialog saying so,
   * and otherwise asks the host activity to fetch the uploaded checklist for editing, passing
   * goToNext, toMap and deleteDialog through to it.
   */
  public void handleEditingChecklist(boolean goToNext, boolean toMap, boolean deleteDialog){
    long difference = 0;
    long startTimeInMillis = 0;
    long currentTimeInMillis = 0;

    // currentTime
    Calendar currentCalendar = Calendar.getInstance();

    // startTime
    Calendar startTimeCalendar = Calendar.getInstance();
    // The calendar holds the instant from startTime; the time zone only affects field reads, not
    // getTimeInMillis.
    startTimeCalendar.setTimeZone(TimeZone.getTimeZone(submission.timeZone));
    startTimeCalendar.setTime(submission.startTime);
    // When the device zone differs from the submission's zone, the start is shifted by that zone's
    // raw offset (daylight time not included), e.g. a zone at UTC+2 adds 7,200,000 ms.
    if(!TimeZone.getDefault().getID().equals(submission.timeZone)) {
      int timeZoneOffset = startTimeCalendar.getTimeZone().getRawOffset();
      startTimeCalendar.add(Calendar.MILLISECOND, timeZoneOffset);
    }

    startTimeInMillis = startTimeCalendar.getTimeInMillis();
    currentTimeInMillis = currentCalendar.getTimeInMillis();

    // Start after now triggers the warning; e.g. a start 90 minutes ahead gives 5,400,000 ms,
    // which is 5400 seconds.
    if(currentTimeInMillis < startTimeInMillis){
      // there is a timezone issue
      difference = startTimeInMillis - currentTimeInMillis;
      long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.abs(difference));
      String offsetDuration = Utils.getEditingTimezoneOffsetDuration((int) seconds, false);
      String duration[] = offsetDuration.split(":");

      // Two parts after the split pick the hours-and-minutes message, otherwise the minutes-only
      // one.
      String message = (duration.length > 1 ?
              String.format(activity.getString(R.string.timezone_warning_HHMM), duration[0], duration[1]) :
              String.format(activity.getString(R.string.timezone_warning_MM), duration[0]));

      // Log timezone error
      Bundle b_timeit = new Bundle();
      Utils.logEvent("Timezone_Warning_Detected",b_timeit);
      MaterialDialogUtils.materialAlert(activity,
              activity.getString(R.string.timezone_issue_detected),
              message
      );
      // Returns without contacting the activity, so no edit request is made while the warning
      // stands.
      return;
    }

    if(Utilities.isNetworkConnectionAvailable(activity)) {
      // Without an uploadId nothing happens; with one, toMap and deleteDialog are stored on the
      // activity before getSubmissionForEdit so it can read them.
      if(submission.uploadId != null){
        Bundle b_timeit = new Bundle();
        Utils.logEvent("Submitted_Checklist_Edited",b_timeit);

        // Only call API if network connectivity is good.
        ((AcceptedSubmissionActivity)requireActivity()).toMap = toMap;
        ((AcceptedSubmissionActivity)requireActivity()).deleteDialog = deleteDialog;
        ((AcceptedSubmissionActivity)requireActivity()).getSubmissionForEdit(submission.uploadId,goToNext, deleteDialog);
      }
    }
    else {
      // No network means only an error dialog and no edit request.
      MaterialDialogUtils.materialAlert(activity, R.string.edit_checklist_network_unavailable_error);
    }
  }

  /**
   * Builds the species list once: the highest count among taxa (0 for an empty list) is handed to
   * the adapter with the taxa; taxa must be set first, as a null list throws in the loop.
   */
  private void setUpListView() {
    if (non_scroll_list != null) {
      return;
    }

    // what is the max count (need for progress bar)
    int maxCount = 0;
    for (ObservationTaxon taxon : taxa) {
      if (taxon.count > maxCount) {
        maxCount = taxon.count;
      }
    }

    // get list from layout
    non_scroll_list = (NonScrollList) view.findViewById(R.id.listview);

    // new adapter for this activity
    AcceptedObservationTaxonViewHolderAdapter adapter = new AcceptedObservationTaxonViewHolderAdapter(activity, maxCount,taxa);

    // set adapter on list
    non_scroll_list.setAdapter(adapter);
  }

  /**
   * Stores the taxa, shows the species count and builds the list; a later call updates the field
   * and the count but keeps the first adapter.
   */
  public void setTaxa(List<ObservationTaxon> taxa) {
    this.taxa = taxa;
    TextView speciesCount = view.findViewById(R.id.textview_taxa_reported);
    // The count comes from a fresh database query of this submission's species, not from
    // taxa.size(); .first takes the first element of the returned pair.
    Integer primaryTaxaCount = EBirdUtils.getCheckedSpeciesCount(
            DatabaseUtilities.getSubmissionSpeciesWithAttributes(locale,submission._ID),
            EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).first;
    speciesCount.setText(String.format("%d %s", primaryTaxaCount.intValue(), activity.getString(R.string.species)));
    setUpListView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Reuses or adds the nested bundle under MAP_VIEW_BUNDLE_KEY so onCreateView can hand it back
    // to mapView.onCreate.
    Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
    if (mapViewBundle == null) {
      mapViewBundle = new Bundle();
      outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
    }

    mapView.onSaveInstanceState(mapViewBundle);
  }

  /**
   * Nothing runs once the renderer is chosen.
   */
  @Override
  public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The camera first centres on the birding location at ZOOM_LEVEL; with track points it then
    // animates to the centre of their bounds at the zoom picked from their size.
    gmap = googleMap;

    LatLng myLocation = LocationUtils.getLatLngFromBirdingLocation(submission.getLocation());
    gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, ZOOM_LEVEL));

    if (tracks != null && tracks.size() > 0){
      // Must run before builder.build, since addTrackLine is what puts points into the builder.
      addTrackLine(tracks);
      LatLngBounds bounds = builder.build();
      LatLng trackBounds = bounds.getCenter();
      int zoomLevel = getZoomBasedOnTrack();
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(trackBounds, zoomLevel);
      gmap.animateCamera(cameraUpdate);
    }
    // The map is a fixed preview: gestures and zoom buttons are off, and any tap opens the full
    // track dialog.
    gmap.getUiSettings().setAllGesturesEnabled(false);
    gmap.getUiSettings().setZoomControlsEnabled(false);
    gmap.setOnMapClickListener (new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng point) {
        showMapModal();
      }
    });
  }

  /**
   * Opens the track dialog for this submission by its _ID, with IN_REVIEW set to false.
   */
  public void showMapModal() {
    TrackViewModalDialogFragment editNameDialogFragment = new TrackViewModalDialogFragment();
    Bundle args = new Bundle();
    args.putLong("SUB_ID", submission._ID);
    args.putBoolean("IN_REVIEW", false);
    editNameDialogFragment.setArguments(args);
    editNameDialogFragment.show(getParentFragmentManager(), TrackViewModalDialogFragment.TAG);
  }

  /**
   * Draws the track as one geodesic polyline 14 px wide, adds each point to the shared bounds
   * builder, and marks the first and last points; tracks must not be empty, since points.get(0)
   * would throw.
   */
  private void addTrackLine(List<LocationTrack> tracks) {
    List<LatLng> points = new ArrayList<>();
    for (LocationTrack loc: tracks) {
      LatLng point = new LatLng(loc.getLat(), loc.getLon());
      points.add(point);
      builder.include(point);
    }
    gmap.addPolyline(new PolylineOptions()
            .addAll(points)
            .width(14)
            .geodesic(true)
            .color(EBirdConstants.TRACK_COLOUR));
    gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition arg0) {
        // The first camera change fits the track bounds with 100 px padding, which frames the
        // preview on the track; the listener is then removed so the move does not repeat.
        gmap.setOnCameraChangeListener(null);
        gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
      }
    });
    // Icons are centred on their points through the 0.5, 0.5 anchor.
    gmap.addMarker(new MarkerOptions().position(points.get(0)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)));
    gmap.addMarker(new MarkerOptions().position(points.get(points.size()-1)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)));
  }

  /**
   * Picks a zoom from the diagonal of the track bounds in meters, e.g. 250 m gives 16, 1000 m
   * gives 14 and 5000 m gives 12; a bigger spread gives a wider view.
   */
  private int getZoomBasedOnTrack(){

    LatLngBounds bounds = builder.build();

    Location locationCorner1 = new Location("");
    locationCorner1.setLatitude(bounds.northeast.latitude);
    locationCorner1.setLongitude(bounds.northeast.longitude);

    Location locationcorner2 = new Location("");
    locationcorner2.setLatitude(bounds.southwest.latitude);
    locationcorner2.setLongitude(bounds.southwest.longitude);
    int zoomLevel = ZOOM_LEVEL;
    float distance = locationCorner1.distanceTo(locationcorner2);

    // pick a zoom level from the diagonal of the track bounds (meters)
    if(distance < 300) {
      zoomLevel = 16;
    }
    else if( distance >= 300 && distance < 600){
      zoomLevel = 15;
    }
    else if( distance >= 600 && distance < 1500){
      zoomLevel = 14;
    }
    else if( distance >= 1500 && distance < 3000){
      zoomLevel = 13;
    }
    else if( distance >= 3000){
      zoomLevel = 12;
    }


    return zoomLevel;

  }
  /**
   * MapView needs each lifecycle call forwarded from its host, here and in the three methods
   * below.
   */
  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  /**
   * Dims and disables the edit-species icon, or restores it and sets its click listener to start
   * an edit; it uses the view found in onCreateView, so it must be called after it.
   */
  public void setEnableMenus(boolean enableMenus) {
    this.enableMenus = enableMenus;
    if(!enableMenus) {
      editSpecies.setAlpha(0.3f);
      editSpecies.setEnabled(false);
      editSpecies.setClickable(false);
    }
    else {
      editSpecies.setAlpha(1.0f);
      editSpecies.setEnabled(true);
      editSpecies.setClickable(true);
      editSpecies.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleEditingChecklist(false,false, false);
        }
      });
    }
  }

}
