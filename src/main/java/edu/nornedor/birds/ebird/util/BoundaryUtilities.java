/*
 * Keeps per-portal atlas boundary GeoJSON in the local AtlasGeoJSON table, finds the boundary
 * polygon that contains a location, and draws atlas, pentad or bundled shorebird blocks on a
 * GoogleMap. Stored data is refreshed by comparing the stored atlas version with the latestVersion
 * of the portal's Boundary row, then downloading the versioned GeoJSON file and passing it to
 * AtlasRepository, which also returns it as a GeoJsonLayer. The plot methods build PolygonOptions
 * in doInBackground of a BackgroundTaskWithThreads and add them to the map in onPostExecute,
 * sharing fields or captured lists between the two steps. myBoundaryPolygonOption holds the
 * polygon that contains currentLoc and is read back through getCurrentPolygon.
 * plotPolygons_Using_Threads reads atlasData, which only plotBlocksThreaded sets, so it must be
 * reached through that method.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiLineString;
import com.google.maps.android.data.geojson.GeoJsonMultiPoint;
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPolygon;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.Boundary;
import edu.nornedor.birds.ebirdcore.models.Boundary$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BoundaryUtilities {
    /**
     * Polygon that contains currentLoc, given a white 2-pixel stroke by the populate methods or
     * the plot colours by the plot methods. It stays null until one of them finds a containing
     * shape, and when several shapes contain the location the last one in iteration order wins.
     */
    private PolygonOptions myBoundaryPolygonOption;
    /**
     * Options built by the latest atlas or pentad plot call; each such call replaces the list
     * before its background step fills it and its onPostExecute draws it. It is null after most
     * constructors until a plot call runs.
     */
    private List<PolygonOptions> polygonOptions;

    private String projectId;
    /**
     * Location used for the containment tests and distance filters; the populate and plot methods
     * dereference it, so it must be non-null before they run.
     */
    private Location currentLoc;

    private Activity activity;
    /**
     * Only set by the Context constructor; the methods shown read activity rather than this field.
     */
    private Context context;
    private GoogleMap gmap;
    private ProgressDialog pDialog;

    /**
     * Set only by plotBlocksThreaded and read by plotPolygons_Using_Threads for its portalID.
     */
    private AtlasGeoJSON atlasData;

    /**
     * The placeholders take the portal id (%s) and the integer version (%d), so portal "X" at
     * version 3 gives a path ending "project-X-boundaries-v3.geojson" under the base returned for
     * false.
     */
    private static final String BOUNDARY_URL_TEST = EBirdUtils.returnAWSpath(false) + "mobile/geo/project-%s-boundaries-v%d.geojson";
    /**
     * Same file path as the test URL, but under the base returned by
     * EBirdUtils.returnAWSpath(true).
     */
    private static final String BOUNDARY_URL_LIVE = EBirdUtils.returnAWSpath(true) + "mobile/geo/project-%s-boundaries-v%d.geojson";

    /**
     * Radius in kilometres used only by plotMSP_Blocks_Using_Threads. A shape whose bounding-box
     * centre is 12.5 km away is drawn and one exactly 16 km away is not, because the test is
     * strictly less than.
     */
    private static final int SHAPE_DISPLAY_DISTANCE = 16; //km


    //
    // Constructors
    //

    public BoundaryUtilities() {

    }

    /**
     * Runs the one-time migration first, then either reads the stored atlas into
     * myBoundaryPolygonOption or starts an asynchronous download that populates it when the file
     * arrives. Right after construction getCurrentPolygon can therefore still return null.
     */
    public BoundaryUtilities(Activity activity, String portalID, Location currentLoc) {
        this.activity = activity;
        this.projectId = portalID;
        this.currentLoc = currentLoc;
        handleAtlasMigration(activity, portalID);
        if (checkPolygonIsStored(portalID)) {
            populateCurrentPolygon();
        } else {
            downloadAtlasGeoJSONThenPopulate(activity, portalID);
        }
    }

    /**
     * Same flow as the three-argument Activity constructor, and also keeps gmap for later plot
     * calls.
     */
    public BoundaryUtilities(Activity activity, String portalID, Location currentLoc, GoogleMap gmap) {
        this.activity = activity;
        this.projectId = portalID;
        this.currentLoc = currentLoc;
        this.gmap = gmap;
        handleAtlasMigration(activity, portalID);
        if (checkPolygonIsStored(portalID)) {
            populateCurrentPolygon();
        } else {
            downloadAtlasGeoJSONThenPopulate(activity, portalID);
        }
    }

    /**
     * On the first run (preference flag absent or false) this clears every stored atlas, starts a
     * download for this portal, then marks the migration complete. The flag is written as soon as
     * the download starts, not when it finishes, so this method does not start another download on
     * later runs even if that one did not succeed. Later calls only read the flag.
     */
    public void handleAtlasMigration(Activity activity, String portalID) {
        SharedPreferences prefs = Utilities.getPrefs(activity);
        final boolean atlasMigrationComplete = prefs.getBoolean("edu.nornedor.birds.atlas_migration_complete", false);
        Log.d(String.format("1649 handleAtlasMigration: %s", atlasMigrationComplete));
        if (!atlasMigrationComplete) {
            // Delete.table removes the rows of every portal, not only portalID.
            Delete.table(AtlasGeoJSON.class);
            downloadAtlasGeoJSONThenPopulate(activity, portalID);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("edu.nornedor.birds.atlas_migration_complete", true);
            editor.apply();
        }
    }

    /**
     * True when any AtlasGeoJSON row exists for the portal, whatever its version; the Boundary
     * version is not compared here.
     */
    private boolean checkPolygonIsStored(String portalID) {
        AtlasGeoJSON atlas = SQLite
                .select()
                .from(AtlasGeoJSON.class)
                .where(AtlasGeoJSON$Table.portalID.eq(portalID))
                .querySingle();
        return atlas != null;
    }

    /**
     * Constructor used without a GoogleMap. Populates the current polygon.
     */
    public BoundaryUtilities(Context context, String portalID, Location currentLoc) {
        // Populates straight from whatever atlas AtlasRepository returns, with no migration and no
        // download, so when nothing is stored myBoundaryPolygonOption stays null.
        this.context = context;
        this.projectId = portalID;
        this.currentLoc = currentLoc;
        populateCurrentPolygon();
    }

    /**
     * Constructor that only stores the map, activity and project id.
     */
    public BoundaryUtilities(Activity activity, GoogleMap gmap, String portalID) {
        // Only stores references. currentLoc and polygonOptions stay null, and every plot method
        // shown reads currentLoc, so an object built here must not plot until currentLoc is
        // available.
        this.gmap = gmap;
        this.activity = activity;
        this.projectId = portalID;
    }

    /**
     * Constructor for PolygonUtilities. Used if we want to plot blocks.
     */
    public BoundaryUtilities(Activity activity, GoogleMap gmap, String portalID, Location currentLoc) {
        // Stores everything the plot methods read and creates an empty polygonOptions list; no
        // atlas is loaded until plotBlocksThreaded is called.
        this.gmap = gmap;
        this.activity = activity;
        this.projectId = portalID;
        this.currentLoc = currentLoc;
        polygonOptions = new ArrayList<>();
    }

    /**
     * Downloads the project's atlas GeoJSON if none is stored or the stored one is older than the boundary's latest version.
     */
    public void downloadAtlasGeoJSON(final Activity activity, final String portalID) {
        // Without a Boundary row for the portal nothing is downloaded, because the target version
        // comes from Boundary.latestVersion.
        Boundary boundary = SQLite
                .select()
                .from(Boundary.class)
                .where(Boundary$Table.portal.eq(portalID))
                .querySingle();

        final AtlasGeoJSON myAtlas = SQLite
                .select()
                .from(AtlasGeoJSON.class)
                .where(AtlasGeoJSON$Table.portalID.eq(portalID))
                .querySingle();

        if (boundary != null) {
            if (myAtlas == null) {
                downloadAndInsertAtlasData(activity, portalID, boundary.latestVersion);
            } else {
                // Example: stored version 2 and boundary version 3 deletes the stored atlas and
                // fetches v3, while equal versions or a newer stored one leave everything
                // unchanged. The delete runs before the asynchronous download, so until its
                // callback saves the new file no atlas is stored for the portal.
                if (myAtlas.latestVersion < boundary.latestVersion) {
                    // if we have an old one, delete it.
                    AtlasRepository.INSTANCE.deleteAtlas(portalID);
                    // grab new one
                    downloadAndInsertAtlasData(activity, portalID, boundary.latestVersion);
                }
            }
        }
    }

    /**
     * Downloads the project's atlas GeoJSON if none is stored or the stored one is older than the boundary's latest version,
     * then populates the current polygon.
     */
    public void downloadAtlasGeoJSONThenPopulate(final Activity activity, final String portalID) {
        // Differs from downloadAtlasGeoJSON only in the helper it calls, whose callback also runs
        // populateCurrentPolygon. When the stored atlas is already current, neither a download nor
        // a populate happens here.
        Boundary boundary = SQLite
                .select()
                .from(Boundary.class)
                .where(Boundary$Table.portal.eq(portalID))
                .querySingle();

        final AtlasGeoJSON myAtlas = SQLite
                .select()
                .from(AtlasGeoJSON.class)
                .where(AtlasGeoJSON$Table.portalID.eq(portalID))
                .querySingle();

        if (boundary != null) {
            if (myAtlas == null) {
                downloadAndInsertAtlasDataAndThenPopulate(activity, portalID, boundary.latestVersion);
            } else {
                if (myAtlas.latestVersion < boundary.latestVersion) {
                    // if we have an old one, delete it.
                    AtlasRepository.INSTANCE.deleteAtlas(portalID);
                    // grab new one
                    downloadAndInsertAtlasDataAndThenPopulate(activity, portalID, boundary.latestVersion);
                }
            }
        }
    }

    /**
     * Helper function for downloading and inserting atlas data
     */
    public void downloadAndInsertAtlasData(final Activity activity, final String portalID, final int latestVersion) {
        // The condition compares two identical literals, so the URL is always built from
        // BOUNDARY_URL_LIVE.
        final String url = "release".equals("release") ?
                String.format(BOUNDARY_URL_LIVE, portalID, latestVersion) :
                String.format(BOUNDARY_URL_TEST, portalID, latestVersion);

        // The response body is saved only in onSuccess; no failure callback is supplied, so
        // nothing is stored when the request does not succeed.
        new GenericDownload(activity, url)
                .grabManifestUpdateDataNoAuth(new GenericDownload.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        AtlasRepository.INSTANCE.saveAtlas(activity, portalID, latestVersion, result);
                    }
                }, true);
    }

    /**
     * Same download as downloadAndInsertAtlasData, but the callback also reads the saved atlas
     * back into myBoundaryPolygonOption.
     */
    public void downloadAndInsertAtlasDataAndThenPopulate(final Activity activity, final String portalID, final int latestVersion) {
        final String url = "release".equals("release") ?
                String.format(BOUNDARY_URL_LIVE, portalID, latestVersion) :
                String.format(BOUNDARY_URL_TEST, portalID, latestVersion);

        new GenericDownload(activity, url)
                .grabManifestUpdateDataNoAuth(new GenericDownload.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        AtlasRepository.INSTANCE.saveAtlas(activity, portalID, latestVersion, result);
                        // Populate runs after saveAtlas in the same callback, so its
                        // AtlasRepository lookup can see the file just received rather than the
                        // old or missing one.
                        populateCurrentPolygon();
                    }
                }, true);
    }

    /**
     * Variant for callers holding only a Context: GenericDownload is built from the URL alone and
     * fetched with grabStringDataNoDialogNoAuth, and the result is saved the same way.
     */
    public void downloadAndInsertAtlasData(final Context context, final String portalID, final int latestVersion, String killThis) {
        final String url = "release".equals("release") ?
                String.format(BOUNDARY_URL_LIVE, portalID, latestVersion) :
                String.format(BOUNDARY_URL_TEST, portalID, latestVersion);

        new GenericDownload(url)
                .grabStringDataNoDialogNoAuth(new GenericDownload.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        AtlasRepository.INSTANCE.saveAtlas(context, portalID, latestVersion, result);
                    }
                });
    }

    /**
     * Stores the bundled shorebird polygons as the atlas of the "ISS" portal.
     */
    private void insertShoreBirdPolygons() {
        Log.d();
        // The bundled GeoJSON resource is saved unparsed under the fixed portal id "ISS" with
        // version 1. Any exception from building or saving the row is printed and swallowed, so a
        // failure leaves no row and is not reported to the caller.
        String geoJson = ResourceReader.readRawResource(activity, R.raw.msp_shapes_v3);
        try {
            AtlasGeoJSON atlas = new AtlasGeoJSON();
            atlas.portalID = "ISS";
            atlas.geoJSON = geoJson;
            atlas.latestVersion = 1;
            atlas.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d();
    }

    /**
     * Plots the atlas's blocks using threads
     */
    public void plotBlocksThreaded() {
        // Looks up the atlas for projectId and plots only when one is stored. The row is kept in
        // atlasData because plotPolygons_Using_Threads reads its portalID.
        atlasData = SQLite
                .select()
                .from(AtlasGeoJSON.class)
                .where(AtlasGeoJSON$Table.portalID.eq(projectId))
                .querySingle();

        if (atlasData != null) {
            plotPolygons_Using_Threads();
        }

    }

    /**
     * populates the current polygon
     */
    public void populateCurrentPolygon() {
        // Tests each feature of the stored atlas against currentLoc with a geodesic
        // point-in-polygon check on its flattened coordinates, and the last containing feature
        // becomes myBoundaryPolygonOption. With no atlas, or no containing feature, the field
        // keeps its previous value.
        GeoJsonLayer myAtlasJson = AtlasRepository.INSTANCE.getAtlas(projectId);
        if (myAtlasJson != null) {
            for (GeoJsonFeature feature : myAtlasJson.getFeatures()) {
                // Holes and multiple parts are joined into one coordinate list, so containment is
                // checked against that concatenated ring and not ring by ring.
                List<LatLng> coordinates = getCoordinatesFromGeometry(feature.getGeometry());
                boolean contained = PolyUtil.containsLocation(currentLoc.getLatitude(), currentLoc.getLongitude(), coordinates, true);
                if (contained) {
                    myBoundaryPolygonOption = new PolygonOptions()
                            .addAll(coordinates)
                            .strokeColor(Color.WHITE)
                            .strokeWidth(2);
                }
            }
        }
    }

    /**
     * Equivalent to returning the field directly; null means no containing shape has been found
     * yet.
     */
    public PolygonOptions getCurrentPolygon() {
        if (myBoundaryPolygonOption != null) {
            return myBoundaryPolygonOption;
        }

        return null;
    }

    public void populatePentadPolygon() {
        // Replaces any atlas polygon with the pentad cell that PentadUtils computes around
        // currentLoc, using the same white 2-pixel style as populateCurrentPolygon.
        List<LatLng> coordinates = PentadUtils.getPentadPolygon(currentLoc.getLatitude(), currentLoc.getLongitude());
        myBoundaryPolygonOption = new PolygonOptions()
                .addAll(coordinates)
                .strokeColor(Color.WHITE)
                .strokeWidth(2);
    }

    /**
     * Plots the GMAP polygons using threads
     */
    public void plotPolygons_Using_Threads() {
        // Holds feature names parallel to the kept coordinate lists, so index i of polygonText
        // labels index i of polygonOptions.
        final List<String> polygonText = new ArrayList<>();
        // A fresh list is assigned before the task starts, so options from an earlier plot call
        // are not drawn again.
        polygonOptions = new ArrayList<>();
        new BackgroundTaskWithThreads(activity) {
            @Override
            public void doInBackground() {

                // Reads the portal stored by plotBlocksThreaded; calling this method directly
                // while atlasData is null throws a NullPointerException here.
                GeoJsonLayer layer = AtlasRepository.INSTANCE.getAtlas(atlasData.portalID);

                if (layer != null) {
                    List<List<LatLng>> listOfCoords = new ArrayList<>();
                    // One Location object is reused for every shape centre; only its latitude and
                    // longitude change per feature.
                    Location currentShapeCenter = new Location("");
                    for (GeoJsonFeature feature : layer.getFeatures()) {
                        List<LatLng> coordinates = getCoordinatesFromGeometry(feature.getGeometry());
                        LatLng shapeCenter = getPolygonCenterPoint(coordinates);
                        currentShapeCenter.setLatitude(shapeCenter.latitude);
                        currentShapeCenter.setLongitude(shapeCenter.longitude);
                        // distanceTo returns metres, so dividing by 1000 compares kilometres; for
                        // example 8,300 m becomes 8.3 km and is kept if it is below
                        // ATLAS_POLYGON_DISPLAY_DISTANCE.
                        float distInKilometers = currentLoc.distanceTo(currentShapeCenter) / 1000;
                        if (distInKilometers < EBirdConstants.ATLAS_POLYGON_DISPLAY_DISTANCE) {
                            listOfCoords.add(coordinates);
                            // A feature without a name property adds null, and addText later
                            // returns null for it instead of drawing a label.
                            polygonText.add((String) feature.getProperty("name"));
                        }
                    }
                    /* Build the polygon options */
                    for (int i = 0; i < listOfCoords.size(); i++) {
                        List<LatLng> coords = listOfCoords.get(i);
                        int strokeCol = Color.WHITE;
                        int fillCol = Color.TRANSPARENT;
                        // Shapes that contain currentLoc get the orange border and the 15 percent
                        // orange fill; all others are white outlines with transparent fill.
                        if (PolyUtil.containsLocation(currentLoc.getLatitude(), currentLoc.getLongitude(), coords, true)) {
                            strokeCol = activity.getResources().getColor(R.color.orange_shape_border);
                            fillCol = activity.getResources().getColor(R.color.orange_transparent_15_percent);
                        }
                        PolygonOptions polygonOption = new PolygonOptions()
                                .addAll(coords)
                                .fillColor(fillCol)
                                .strokeColor(strokeCol)
                                .strokeWidth(2);
                        polygonOptions.add(polygonOption);

                        // The same containment test is repeated here; the last containing shape
                        // becomes myBoundaryPolygonOption.
                        if (PolyUtil.containsLocation(currentLoc.getLatitude(), currentLoc.getLongitude(), coords, true)) {
                            myBoundaryPolygonOption = polygonOption;
                        }
                    }

                }
            }

            @Override
            public void onPostExecute() {
                // Polygons are added in list order, and only those that contain currentLoc get a
                // name label at their bounding-box centre.
                for (int i = 0; i < polygonOptions.size(); i++) {
                    Polygon p = gmap.addPolygon(polygonOptions.get(i));
                    List<LatLng> pointsList = p.getPoints();

                    // The test uses the points read back from the map polygon rather than the
                    // options list.
                    if (PolyUtil.containsLocation(currentLoc.getLatitude(), currentLoc.getLongitude(), pointsList, true)) {
                        addText(activity, gmap, getPolygonCenterPoint(pointsList), polygonText.get(i), 10, 16, Color.WHITE);
                    }
                }
                // The boundary option is added again as a separate Polygon after the loop. Because
                // the field is not reset, it may still hold a value from an earlier populate or
                // plot call when no shape here contains currentLoc.
                if (myBoundaryPolygonOption != null) {
                    gmap.addPolygon(myBoundaryPolygonOption);
                }
            }
        }.execute();
    }

    //
    // Pentad Methods
    //
    public void plotPentadBlocks(boolean plotText) {
        // Highlights the cell that contains currentLoc by default.
        plotPentadBlocks(plotText, currentLoc);
    }

    /**
     * Builds an option for every pentad cell that PentadUtils returns near currentLoc for the 50.0
     * argument. hightlightLoc only decides which cell is coloured and labelled; when it is null
     * all cells stay plain and myBoundaryPolygonOption is left unchanged.
     */
    public void plotPentadBlocks(final boolean plotText, final Location hightlightLoc) {
        // Gets exactly one entry per cell, the id for a highlighted cell and null otherwise, which
        // keeps it index-aligned with polygonOptions.
        final List<String> textValues = new ArrayList<>();

        polygonOptions = new ArrayList<>();
        new BackgroundTaskWithThreads(activity) {
            @Override
            public void doInBackground() {
                List<PentadUtils.PentadCell> pentads = PentadUtils.getPentadsNear(
                        currentLoc.getLatitude(), currentLoc.getLongitude(), 50.0);
                for (PentadUtils.PentadCell pentadCell : pentads) {
                    int strokeCol = Color.WHITE;
                    int fillCol = Color.TRANSPARENT;
                    boolean highlight = false;
                    if (hightlightLoc != null) {
                        highlight = PolyUtil.containsLocation(
                                hightlightLoc.getLatitude(), hightlightLoc.getLongitude(), pentadCell.polygon, true);
                    }

                    if (highlight) {
                        strokeCol = activity.getResources().getColor(R.color.orange_shape_border);
                    }

                    if (highlight) {
                        fillCol = activity.getResources().getColor(R.color.orange_transparent_15_percent);
                    }
                    PolygonOptions polygonOption = new PolygonOptions()
                            .addAll(pentadCell.polygon)
                            .strokeColor(strokeCol)
                            .strokeWidth(2)
                            .fillColor(fillCol);
                    polygonOptions.add(polygonOption);

                    // When several cells contain hightlightLoc, the last one becomes
                    // myBoundaryPolygonOption.
                    if (highlight) {
                        myBoundaryPolygonOption = polygonOption;
                    }

                    if (highlight) {
                        textValues.add(pentadCell.id);
                    } else {
                        textValues.add(null);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // A label is drawn only when plotText is true and the cell recorded an id, which
                // means only highlighted cells. The size check keeps a shorter text list from
                // being indexed out of range.
                for (int i = 0; i < polygonOptions.size(); i++) {
                    Polygon p = gmap.addPolygon(polygonOptions.get(i));
                    /* Put the text on the polygon */
                    if (plotText && i < textValues.size() && textValues.get(i) != null) {
                        List<LatLng> pointsList = p.getPoints();
                        addText(activity, gmap, getPolygonCenterPoint(pointsList), textValues.get(i), 10, 14, Color.WHITE);
                    }
                }
            }
        }.execute();
    }

    /**
     * For example, this only fetches the shorebird blocks!
     */
    public void plotMSP_Blocks_Using_Threads(final boolean plotText) {
        // The shapes come from the bundled raw resource, not from the stored atlas, and only those
        // whose bounding-box centre lies within SHAPE_DISPLAY_DISTANCE of currentLoc are kept.
        // This method does not set myBoundaryPolygonOption or the polygonOptions field.
        final List<String> polygonText = new ArrayList<>();
        final List<PolygonOptions> polygonOptions = new ArrayList<>();
        new BackgroundTaskWithThreads(activity) {
            @Override
            public void doInBackground() {
                // The progress dialog is created and shown through runOnUiThread, and pDialog is
                // kept in the field so onPostExecute can cancel it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog = DialogUtils.makeIndeterminateProgressDialog(activity, "Please wait", "Loading shorebird boundaries...");
                        pDialog.show();
                    }
                });

                String mspPolygons = ResourceReader.readRawResource(activity, R.raw.msp_shapes_v3);
                try {
                    // The layer is used only to parse features; addLayerToMap is not called on it,
                    // so only the PolygonOptions built below reach the map.
                    GeoJsonLayer msmLayer = new GeoJsonLayer(gmap, new JSONObject(mspPolygons));
                    Location currentShapeCenter = new Location("");
                    for (GeoJsonFeature feature : msmLayer.getFeatures()) {
                        // Every feature geometry is cast to GeoJsonMultiPolygon; any other
                        // geometry type throws ClassCastException, which the JSONException handler
                        // does not catch.
                        for (GeoJsonPolygon polygon : ((GeoJsonMultiPolygon) feature.getGeometry()).getPolygons()) {
                            // A polygon with a single ring is flattened directly, while the else
                            // branch keeps ring 0 as the outline and adds the rest as holes.
                            if (polygon.getGeometryObject().size() == 1) {
                                List<LatLng> coordinates = new ArrayList<>();
                                for (List<LatLng> coord : polygon.getCoordinates()) {
                                    coordinates.addAll(coord);
                                }
                                LatLng shapeCenter = getPolygonCenterPoint(coordinates);
                                currentShapeCenter.setLatitude(shapeCenter.latitude);
                                currentShapeCenter.setLongitude(shapeCenter.longitude);
                                // Same metre-to-kilometre conversion; for example 15,900 m gives
                                // 15.9 km and is drawn, while 16,000 m gives 16.0 and is not.
                                float distInKilometers = currentLoc.distanceTo(currentShapeCenter) / 1000;
                                if (distInKilometers < SHAPE_DISPLAY_DISTANCE) {
                                    PolygonOptions opts = new PolygonOptions()
                                            .addAll(coordinates)
                                            .strokeColor(activity.getResources().getColor(R.color.orange_shape_border))
                                            .strokeWidth(3)
                                            .fillColor(activity.getResources().getColor(R.color.orange_transparent_15_percent));
                                    // polygonOptions is a new local list for this call, so
                                    // entries from earlier or other plot calls are not drawn here.
                                    polygonOptions.add(opts);

                                    if (plotText) {
                                        polygonText.add((String) feature.getProperty("name"));
                                    }
                                }
                            } else { // if there are holes, use the outer ring and add the others as holes
                                List<? extends List<LatLng>> polys = polygon.getGeometryObject();
                                // Distance is measured from the bounding-box centre of the outer
                                // ring only, so the holes do not shift it.
                                LatLng blockCenter = getPolygonCenterPoint(polys.get(0));
                                currentShapeCenter.setLatitude(blockCenter.latitude);
                                currentShapeCenter.setLongitude(blockCenter.longitude);
                                float distInKilometers = currentLoc.distanceTo(currentShapeCenter) / 1000;
                                if (distInKilometers < SHAPE_DISPLAY_DISTANCE) {
                                    PolygonOptions opts = new PolygonOptions()
                                            .addAll(polys.get(0))
                                            .strokeColor(activity.getResources().getColor(R.color.orange_shape_border))
                                            .strokeWidth(3)
                                            .fillColor(activity.getResources().getColor(R.color.orange_transparent_15_percent));
                                    // the remaining rings are holes
                                    for (int hole = 1; hole < polys.size(); hole++) {
                                        opts.addHole(polys.get(hole));
                                    }
                                    polygonOptions.add(opts);

                                    if (plotText) {
                                        polygonText.add(((String) feature.getProperty("name")));
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Both the JSONObject and the GeoJsonLayer are built before the loops, so with
                    // a malformed resource no options are added and onPostExecute only dismisses
                    // the dialog.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                for (int i = 0; i < polygonOptions.size(); i++) {
                    Polygon p = gmap.addPolygon(polygonOptions.get(i));
                    if (plotText) {
                        // Labels are added only when plotText is true, and both lists are filled
                        // in the same call, so they have the same length here.
                        addText(activity, gmap, getPolygonCenterPoint(p.getPoints()), polygonText.get(i), 10, 14, Color.WHITE);
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is cancelled only while the activity is not finishing; the
                        // null check covers a pDialog that has not been assigned.
                        if (!activity.isFinishing()) {
                            if (pDialog != null) {
                                pDialog.cancel();
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * If we have a geojson that is of type MultiPolygon, fetches all of the coordinates of the polygons
     * @param geometry Contains polygon information
     * @return one list of coordinates per polygon, with all rings of that polygon condensed into a single list
     */
    private List<List<LatLng>> getMultiPolygonCoordinatesFromGeometry(Geometry geometry) {
        // Only "MultiPolygon" is handled, and any other geometry type returns an empty list. Each
        // inner list concatenates all rings of one polygon, so two single-ring polygons of 5 and 7
        // points give two lists of 5 and 7 points.
        List<List<LatLng>> coordinates = new ArrayList<>();

        switch (geometry.getGeometryType()) {
            case "MultiPolygon":
                List<GeoJsonPolygon> polygonList = ((GeoJsonMultiPolygon) geometry).getPolygons();
                Log.d(polygonList.size());
                for (GeoJsonPolygon polygon : polygonList) {
                    Log.d(polygon.getGeometryType() + " " + polygon.getGeometryObject().size() + " " + polygon.toString());
                    List<LatLng> polygonCoords = new ArrayList<>();
                    for (List<LatLng> coord : polygon.getCoordinates()) {
                        polygonCoords.addAll(coord);
                    }
                    coordinates.add(polygonCoords);
                }
                break;
        }

        return coordinates;
    }

    /**
     * Returns the centre of the points' bounding box, not the area centroid; for example (52.0,
     * -1.0) and (52.4, -1.6) give (52.2, -1.3). An empty list makes LatLngBounds.Builder.build
     * throw IllegalStateException.
     */
    private LatLng getPolygonCenterPoint(List<LatLng> polygon) {
        LatLngBounds.Builder centerBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < polygon.size(); i++) {
            centerBuilder.include(polygon.get(i));
        }
        LatLngBounds bounds = centerBuilder.build();
        return bounds.getCenter();
    }

    //
    // Utilities
    //

    /**
     * Flattens the coordinates of any GeoJSON geometry into a single list.
     */
    private List<LatLng> getCoordinatesFromGeometry(Geometry geometry) {
        // Rings and parts are appended end to end, so a Polygon with an outer ring of 5 points and
        // one hole of 4 points yields 9 points. A geometry type not listed below falls through and
        // returns an empty list, which PolyUtil.containsLocation treats as containing no point.
        List<LatLng> coordinates = new ArrayList<>();

        switch (geometry.getGeometryType()) {
            case "Point":
                coordinates.add(((GeoJsonPoint) geometry).getCoordinates());
                break;
            case "LineString":
                coordinates.addAll(((GeoJsonLineString) geometry).getCoordinates());
                break;
            case "Polygon":
                for (List<LatLng> coord : ((GeoJsonPolygon) geometry).getCoordinates()) {
                    coordinates.addAll(coord);
                }
                break;
            case "MultiPolygon":
                List<GeoJsonPolygon> polygonList = ((GeoJsonMultiPolygon) geometry).getPolygons();
                for (GeoJsonPolygon polygon : polygonList) {
                    for (List<LatLng> coord : polygon.getCoordinates()) {
                        coordinates.addAll(coord);
                    }
                }
                break;
            case "MultiPoint":
                List<GeoJsonPoint> pointList = ((GeoJsonMultiPoint) geometry).getPoints();
                for (GeoJsonPoint point : pointList) {
                    coordinates.add(point.getCoordinates());
                }
                break;
            case "MultiLineString":
                List<GeoJsonLineString> lineStringList = ((GeoJsonMultiLineString) geometry).getLineStrings();
                for (GeoJsonLineString lineString : lineStringList) {
                    coordinates.addAll(lineString.getCoordinates());
                }
                break;
        }

        return coordinates;
    }

    /**
     * Adds a text marker to the map. Returns null if a required argument is null or the size isn't positive.
     *
     * @param activity
     * @param map
     * @param position
     * @param text
     * @param padding
     * @param size     (text size)
     * @param color
     */
    public static Marker addText(Activity activity, com.google.android.gms.maps.GoogleMap map, LatLng position, String text, int padding, int size, int color) {
        // If any required parameters are null, don't make the marker
        if (activity != null && map != null && position != null && text != null && size > 0) {

            // Make the text view and then format it
            TextView tv = new TextView(activity);
            tv.setText(text);
            // TextView.setTextSize takes scaled pixels, so the measured bounds follow the device's
            // text scaling.
            tv.setTextSize(size);
            Paint paintText = tv.getPaint();
            Rect boundsText = new Rect();
            // Bounds are measured before centre alignment is set; the alignment only affects where
            // drawText places the text horizontally.
            paintText.getTextBounds(text, 0, tv.length(), boundsText);
            paintText.setTextAlign(Paint.Align.CENTER);

            // Create a bitmap the size of the text
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // The bitmap is the text bounds plus padding on each side, so bounds of 40 x 12 with
            // padding 10 give a 60 x 32 bitmap. With padding 0 and an empty string the size is 0 x
            // 0, which Bitmap.createBitmap rejects with IllegalArgumentException.
            Bitmap textBitmap = Bitmap.createBitmap(boundsText.width() + 2 * padding, boundsText.height() + 2 * padding, conf);

            // Create a canvas to put the text on, then draw the text on the canvas, then use the bitmap as the marker icon
            Canvas canvasText = new Canvas(textBitmap);

            // Set text color
            paintText.setColor(color);

            // x is the bitmap's horizontal centre because of the CENTER alignment. The baseline
            // sits padding plus the descent (boundsText.bottom) above the bottom edge, so height
            // 32, padding 10 and bottom 3 put it at y = 19.
            canvasText.drawText(text, canvasText.getWidth() / 2, canvasText.getHeight() - padding - boundsText.bottom, paintText);
            // Anchor (0.5, 1) puts the bitmap's bottom centre on position, so the label appears
            // just above that point.
            return map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(textBitmap))
                    .anchor(0.5f, 1));
        } else {
            // If we didn't get the correct argument(s), then we set the marker to null so we can check for errors.
            return null;
        }
    }

    /**
     * The five points form a closed ring, with the last point repeating the first.
     */
    private List<LatLng> getCoventryPolygon() {
        // Demo polygon.
        List<LatLng> multiPolygon1 = new ArrayList<>();
        // Coordinates of Coventry
        multiPolygon1.add(new LatLng(52.398814, -1.536625));
        multiPolygon1.add(new LatLng(52.401724, -1.527876));
        multiPolygon1.add(new LatLng(52.399459, -1.521389));
        multiPolygon1.add(new LatLng(52.395401, -1.528545));
        multiPolygon1.add(new LatLng(52.398814, -1.536625));
        return multiPolygon1;
    }
}
