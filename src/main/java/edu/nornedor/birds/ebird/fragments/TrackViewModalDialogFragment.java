/*
 * Shows the GPS track stored for one submission on a full-screen map, with start and end markers,
 * project boundary overlays and summaries of duration, total distance and unique distance.
 * onCreateDialog reads the arguments, loads the track rows and the submission, builds the dialog
 * view and asks for the map asynchronously. onMapReady then builds the boundary helpers and
 * schedules the line drawing, while onResume reloads the rows, recomputes duration and distances,
 * refreshes the text and redraws. The delete path stops the tracking service, records the deletion
 * in preferences and hands the rest to the hosting activity. The embedded map view gets every
 * lifecycle call forwarded from this fragment.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.AcceptedSubmissionActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.tracks.TracksEditDraftRoute;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.AppMapView;
import edu.nornedor.birds.ebird.util.BoundaryUtilities;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.TrackDistanceUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackViewModalDialogFragment extends DialogFragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    /**
     * Key under which the map view's own state is nested inside the fragment's saved state; it is
     * read in onCreateDialog and written in onSaveInstanceState.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    public static String TAG = "TrackViewModalDialogFragment";
    private AppMapView mapView;
    private Activity activity;
    private GoogleMap gmap;
    private DialogInterface.OnDismissListener onDismissListener;
    private Submission sub;
    private long sub_id;
    /**
     * Created once in onCreateDialog and only ever grows, since addTrackLine includes every point
     * it plots, so recenterMap frames every point drawn since the dialog was built.
     */
    private LatLngBounds.Builder builder;
    private List<LocationTrack> tracks;
    private List<LatLng> latLngs;
    private ArrayList<BoundaryUtilities> bus;
    private ArrayList<BoundaryUtilities> pentadBus;
    private ImageView recenterFab;
    private ImageView mapLayerToggle;
    private ImageView tracksDistanceInfoButton;
    private double distance = 0f;
    /**
     * Milliseconds, chosen by getDurationAndDistance from the track timestamps, the
     * ELAPSED_MILLIES argument or the submission's stored minutes.
     */
    private long duration = 0;
    /**
     * Taken from the ELAPSED_MILLIES argument, 0 when the argument is absent.
     */
    private long elapsedMillies = 0;
    private boolean inReview = false;
    private boolean trackEnabled = false;
    private boolean deleteDialog = false;
    /**
     * Starts true and is cleared by grabDatabaseStuff when the route time of the rows is not
     * positive; nothing sets it back to true.
     */
    private boolean trackTimeStampsExist = true;
    private Dialog alertDialog;
    /**
     * Kilometres once getDurationAndDistance has divided the helper's result by 1000.
     */
    private double uniqueDistance = 0.0;
    private TextView trackDistance;
    private TextView trackMinutes;
    private TextView trackMinutesValue;
    private TextView trackUniqueDistanceValue;
    private LinearLayout trackDistanceContainer;
    private LinearLayout editTrackContainer;


    public TrackViewModalDialogFragment() {

    }

    /**
     * The listener is called from onDismiss after the fragment's own dismissal handling.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle must be present; a missing SUB_ID reads as 0. The data is loaded
        // before the map is requested, so sub and tracks are set when onMapReady runs.
        activity = getActivity();
        Bundle args = getArguments();
        sub_id = args.getLong("SUB_ID");
        elapsedMillies = args.getLong("ELAPSED_MILLIES", 0);
        trackEnabled = args.getBoolean("TRACK_ENABLED", false);
        inReview = args.getBoolean("IN_REVIEW", false);
        deleteDialog = args.getBoolean("TEMP_DELETE_DIALOG", false);
        builder = new LatLngBounds.Builder();
        grabDatabaseStuff();
        // Requests the latest map renderer; the callback is onMapsSdkInitialized, which does
        // nothing.
        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);
        Places.initialize(activity, "YOUR_PLACES_API_KEY");
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        // The returned dialog is built by hand with a full-screen style, and a back press just
        // dismisses it.
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        };
        alertDialog.create();

        View fragView = getLayoutInflater().inflate(R.layout.tracks_modal, null);
        LinearLayout root = fragView.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(root, true, true);
        mapView = fragView.findViewById(R.id.mapView);
        // The restored bundle, or null on a fresh start, is passed to the map view before
        // getMapAsync, as the map view's lifecycle needs.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);
        trackMinutes = fragView.findViewById(R.id.tracks_minutes);
        trackDistance = fragView.findViewById(R.id.tracks_distance);
        trackMinutesValue = fragView.findViewById(R.id.tracks_minutes_value);
        trackUniqueDistanceValue = fragView.findViewById(R.id.tracks_unique_distance_value);
        recenterFab = fragView.findViewById(R.id.recenter);
        mapLayerToggle = fragView.findViewById(R.id.map_toggle);
        trackDistanceContainer = fragView.findViewById(R.id.trackDistanceContainer);
        editTrackContainer = fragView.findViewById(R.id.editTrackContainer);

        tracksDistanceInfoButton = fragView.findViewById(R.id.tracksDistanceInfoButton);
        tracksDistanceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackDistanceUtils.showTrackDistanceINfo(activity);
            }
        });

        // Checked once while the dialog is built: the edit entry is hidden whenever TrackService
        // is running.
        if (Utils.isServiceRunning(activity, TrackService.class)) {
            editTrackContainer.setVisibility(View.GONE);
        } else {
            editTrackContainer.setVisibility(View.VISIBLE);
        }

        editTrackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two separate type checks: a host that is neither activity type makes the click
                // do nothing.
                if (activity instanceof SubmissionActivity) {
                    Intent trackEdit = new Intent(activity, TracksEditDraftRoute.class);
                    Bundle extras = new Bundle();
                    extras.putLong("SUB_ID", sub_id);
                    trackEdit.putExtra("SUB_DETAILS", extras);
                    startActivity(trackEdit);
                }
                if (activity instanceof AcceptedSubmissionActivity) {
                    ((AcceptedSubmissionActivity) getActivity()).kickInEditingFromTrackEditing();
                }

            }
        });

        recenterFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recenterMap();
            }
        });

        mapLayerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayers();
            }
        });

        ImageView closeButton = (ImageView) fragView.findViewById(R.id.map_modal_closer);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        ImageView deleteButton = (ImageView) fragView.findViewById(R.id.map_delete_icon);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeletionWarning();
            }
        });

        // With TEMP_DELETE_DIALOG set, the deletion sheet opens 400 ms after the dialog is built,
        // so it appears over the shown dialog.
        if (deleteDialog == true) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDeletionWarning();
                }
            }, 400);
        }

        alertDialog.setContentView(fragView);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Runs on creation and on every resume. It rebuilds latLngs from the rows in query order, and
     * it marks the track as lacking timestamps when Utils.routeTime gives 0 or less.
     */
    public void grabDatabaseStuff() {
        tracks = SQLite.select().from(LocationTrack.class).
                where(LocationTrack$Table.submissionID.eq(sub_id)).queryList();
        sub = SQLite.select().from(Submission.class).
                where(Submission$Table._ID.eq(sub_id)).querySingle();
        latLngs = new ArrayList<>();

        for (LocationTrack track : tracks) {
            latLngs.add(new LatLng(track.getLat(), track.getLon()));
        }
        long calculatedDuration = Utils.routeTime(new ArrayList<>(tracks));
        if (calculatedDuration <= 0) {
            trackTimeStampsExist = false;
        }
    }

    /**
     * Duration priority when timestamps exist: ELAPSED_MILLIES wins outside review, and in review
     * the route time wins unless it is not positive. With no elapsed value, the route time is
     * used, then the stored minutes. Without timestamps, the stored minutes win, then
     * ELAPSED_MILLIES, then 0.
     */
    public void getDurationAndDistance() {
        if (trackTimeStampsExist == true) {
            if (elapsedMillies > 0) {
                if (inReview) {
                    duration = Utils.routeTime(new ArrayList<>(tracks));
                    if (duration <= 0) {
                        duration = elapsedMillies;
                    }
                } else {
                    duration = elapsedMillies;
                }
            } else {
                duration = Utils.routeTime(new ArrayList<>(tracks));
                if (duration <= 0) {
                    // Stored duration is in minutes, so 45 becomes 45 × 60000 = 2,700,000 ms.
                    duration = (sub.duration * 60000);
                }
            }
        } else {
            //track has no time stamps so fall back to the sub's duration instead
            if (sub.duration > 0) {
                duration = (sub.duration * 60000);
            } else {
                if (elapsedMillies > 0) {
                    duration = elapsedMillies;
                } else {
                    duration = 0;
                }
            }
        }

        // The helper gets a copy of the points. Dividing by 1000 turns, for example, 2500 into 2.5
        // km.
        uniqueDistance = TrackDistanceUtils.getUniqueDistance(new ArrayList<>(latLngs));
        uniqueDistance = uniqueDistance / 1000;
        distance = Utils.routeDistance(new ArrayList<>(tracks));
    }

    /**
     * Shows whole minutes by integer division, which drops any remainder. With timestamps, any
     * duration up to 60 s shows "1" (45,000 ms → "1"), and 150,000 ms → 150 / 60 → "2". Without
     * timestamps there is no floor, so 45,000 ms shows "0".
     */
    public void updateFields() {
        if (trackTimeStampsExist == true) {
            if (duration / 1000 <= 60) {
                trackMinutesValue.setText(String.format("%s", "1"));
            } else {
                trackMinutesValue.setText(String.format("%s", new Long(duration / 1000).intValue() / 60));
            }
        } else {
            trackMinutesValue.setText(String.format("%s", new Long(duration / 1000).intValue() / 60));
        }
        // The unit label is the first two characters of the preferred unit name, so that name must
        // have at least two characters.
        trackDistance.setText(String.format("%s %s %s", "Total distance",
                Utils.distanceStringInPreferredUnit(distance, activity),
                Utils.getPreferredDistanceUnit(activity).substring(0, 2)));
        // The unique distance is converted from km to miles before the preferred-unit formatter
        // gets it, while the total distance is passed unconverted.
        trackUniqueDistanceValue.setText(String.format("%s %s", Utils.distanceStringInPreferredUnit(Utilities.kmToMiles(uniqueDistance), activity),
                Utils.getPreferredDistanceUnit(activity).substring(0, 2)));
    }

    /**
     * Builds a bottom sheet with Cancel and Delete buttons on the host activity, separate from the
     * map dialog.
     */
    private void showDeletionWarning() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        View sheetView = activity.getLayoutInflater().inflate(R.layout.dialog_delete_track, null);
        MaterialButton dialogCancel = sheetView.findViewById(R.id.cancel);
        MaterialButton deleteTrack = sheetView.findViewById(R.id.deleteTrack);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                mBottomSheetDialog.dismiss();
            }
        });
        deleteTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                mBottomSheetDialog.dismiss();
                // A running tracking service is stopped before the deletion is recorded and any
                // rows are removed.
                if (Utils.isServiceRunning(activity, TrackService.class)) {
                    activity.stopService(new Intent(activity, TrackService.class));
                }

                // Records which submission lost its track, along with the duration in minutes.
                // That duration is the value getDurationAndDistance last computed, still 0 if
                // onResume has not run.
                SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();
                editor.putLong("DELETED_TRACK_SUB_ID", sub._ID);
                editor.putBoolean("DELETED_TRACK", true);
                //duration hint is stored as an int in minutes
                editor.putInt("TRACK_DURATION_HINT", Utils.getMinsFromLongTimestamp(duration));
                editor.apply();

                // For an accepted submission this sheet deletes no rows; the map dialog is closed
                // and the activity handles the deletion.
                if (activity instanceof AcceptedSubmissionActivity) {
                    alertDialog.dismiss();
                    ((AcceptedSubmissionActivity) getActivity()).kickInDeletionFromMapView();

                }
                // For a draft submission, the rows are deleted, the activity's effort fields and
                // map are updated, and the submission's duration and distance are reset to zero
                // and saved.
                if (activity instanceof SubmissionActivity) {
                    Utils.deleteTracks(sub_id);
                    ((SubmissionActivity) getActivity()).setTrackEnabled(false);
                    ((SubmissionActivity) getActivity()).deleteEffortFields(true, true);
                    ((SubmissionActivity) getActivity()).toggleMapInReview(inReview);
                    sub.duration = 0;
                    sub.distance = 0.0;
                    sub.save();
                }
                Utils.logEvent("Track_Deleted", new Bundle());
                // Dismissal happens on every host type, and again on the accepted-submission path,
                // which already dismissed above.
                alertDialog.dismiss();
            }
        });
        mBottomSheetDialog.setContentView(sheetView);
        // Checked because this method can run from a delayed post after the activity has begun
        // finishing.
        if (!activity.isFinishing()) {
            mBottomSheetDialog.show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        UiSettings settings = gmap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        bus = new ArrayList<>();
        pentadBus = new ArrayList<>();
        String projects;
        // A project string of two characters or fewer is treated as holding no projects.
        if (sub.projectsList != null && sub.projectsList.length() > 2) {
            projects = sub.projectsList;
            String[] validProjects = ProjectUtils.getArrayFromProjectsString(projects);
            for (int i = 0; i < validProjects.length; i++) {
                // Each project gets its own helper: listed boundary projects go into bus, and
                // pentad grid projects for the current user go into pentadBus with their polygon
                // filled now. Any other project is skipped.
                if (EBirdConstants.listOfBoundaries().contains(validProjects[i])) {
                    BoundaryUtilities bu = new BoundaryUtilities(activity, validProjects[i], sub.getLocation().getLocation(), gmap);
                    bus.add(bu);
                } else if (ProjectUtils.isPentadGridProject(validProjects[i], User.getCurrentUser(activity)._ID)) {
                    BoundaryUtilities bu = new BoundaryUtilities(activity, gmap, validProjects[i], sub.getLocation().getLocation());
                    bu.populatePentadPolygon();
                    pentadBus.add(bu);
                }
            }
        }

        // Drawing is delayed by 400 ms. onResume schedules the same drawing once gmap is set, so
        // the line can be drawn twice; addTrackLine clears the map first, so drawings do not
        // stack.
        if (tracks != null && tracks.size() > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addTrackLine(tracks);
                }
            }, 400);
        }

    }

    private void addTrackLine(List<LocationTrack> trackList) {
        // Clearing removes the earlier line, markers and overlays, which is why the boundaries are
        // plotted again at the end.
        gmap.clear();
        List<LatLng> latLngList = new ArrayList<>();
        for (LocationTrack track : trackList) {
            LatLng latLng = new LatLng(track.getLat(), track.getLon());
            latLngList.add(latLng);
            builder.include(latLng);
        }
        gmap.addPolyline(new PolylineOptions().
                addAll(latLngList).
                width(14).
                geodesic(true).
                color(EBirdConstants.TRACK_COLOUR));

        // A single point gives a degenerate box, so the camera instead centres on the submission's
        // location at zoom 14. Two or more points are framed with 100 px padding.
        if (trackList.size() > 1) {
            gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        } else {
            BirdingLocation bl = sub.getLocation();
            LatLng centerPoint = new LatLng(bl.latitude, bl.longitude);
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 14));
        }
        // The list must be non-empty for get(0); both callers check that tracks has at least one
        // row. The first row gets the ic_icon_trackend drawable and the last row gets
        // ic_icon_trackstart.
        gmap.addMarker(new MarkerOptions()
                .position(latLngList.get(0))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)));
        gmap.addMarker(new MarkerOptions()
                .position(latLngList.get(latLngList.size() - 1))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)));

        for (BoundaryUtilities bu : bus) {
            bu.plotBlocksThreaded();
        }
        for (BoundaryUtilities pentadBoundary : pentadBus) {
            pentadBoundary.plotPentadBlocks(true);
        }

    }

    /**
     * Needs at least one point in builder, meaning addTrackLine has run, because
     * LatLngBounds.Builder.build throws IllegalStateException when empty.
     */
    private void recenterMap() {
        gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    private void mapLayers() {
        // The popup is anchored to the layer toggle. Its four known item ids set the matching map
        // type, and any other id is reported as not handled.
        final PopupMenu popupMenu = new PopupMenu(activity, mapLayerToggle);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_map_layers, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.sat) {
                    gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    return true;
                } else if (i == R.id.hybrid) {
                    gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    return true;
                } else if (i == R.id.map) {
                    gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    return true;
                } else if (i == R.id.terrain) {
                    gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses the nested bundle if one exists, otherwise creates and attaches one, then lets
        // the map view write its state into it.
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes to the rows made while another screen was in front
        // are shown. With no rows left, the dialog is dismissed and the map view's onResume is
        // skipped.
        grabDatabaseStuff();
        if (tracks.size() == 0) {
            alertDialog.dismiss();
            return;
        } else {
            getDurationAndDistance();
            updateFields();

            // gmap is usually still null on the first resume; in that case onMapReady does the
            // drawing.
            if (gmap != null && tracks.size() > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addTrackLine(tracks);
                    }
                }, 400);

            }
        }
        mapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle call is forwarded to the map view, which does not observe the fragment
        // itself.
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

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {

    }
}
