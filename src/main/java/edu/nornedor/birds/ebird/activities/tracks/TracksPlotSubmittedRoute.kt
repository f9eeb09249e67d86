/*
 * Shows a saved checklist's GPS track on a Google map with start and end markers, and puts the
 * route's duration and distance into a menu title. onCreate reads the submission id and flags from
 * the "SUB_DETAILS" bundle, loads the time-ordered track points and the Submission row, sets up
 * the delete and edit buttons from the submission's status, and works out distance and duration.
 * onMapReady then draws the route and any boundary overlays. onResume reloads the points and
 * submission, recomputes the figures, removes the old line and markers and draws them again. The
 * map, the points and the overlay handles are shared fields that addLines fills and onResume
 * clears.
 */
package edu.nornedor.birds.ebird.activities.tracks

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.raizlabs.android.dbflow.sql.language.Select

import edu.nornedor.birds.ebird.EBirdConstants
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.services.TrackService
import edu.nornedor.birds.ebird.util.BoundaryUtilities
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.models.LocationTrack
import edu.nornedor.birds.ebirdcore.models.`LocationTrack$Table`
import edu.nornedor.birds.ebirdcore.models.Submission
import edu.nornedor.birds.ebirdcore.models.`Submission$Table`

import java.util.ArrayList
import java.util.Locale

class TracksPlotSubmittedRoute : AppCompatActivity(), OnMapsSdkInitializedCallback, OnMapReadyCallback {
    private var googleMap: GoogleMap? = null
    /**
     * Key for both queries: LocationTrack rows by submissionID and the Submission row by _ID.
     */
    private var sub_id: Long = 0
    /**
     * Taken from the launching bundle; when positive it sets duration in onCreate instead of the
     * submission's stored duration.
     */
    private var elapsedMillies: Long = 0
    /**
     * Whole minutes shown in the menu title.
     */
    private var duration: Int = 0
    private var distance: Double = 0.toDouble()
    private var tracks: List<LocationTrack>? = null
    /**
     * The line and both markers are kept so onResume can remove them before drawing the route
     * again.
     */
    private var polyLine: Polyline? = null
    private var marker1: Marker? = null
    private var marker2: Marker? = null
    private var activity: Activity? = null
    private var inReview: Boolean = false
    private var trackEnabled: Boolean = false
    private var fabEdit: FloatingActionButton? = null
    private var fabDelete: FloatingActionButton? = null
    private var sub: Submission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.tracks_mapped)
        activity = this
        // onMapsSdkInitialized is the callback for this call and does nothing.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, this)
        // The cast and the !! on the next line throw if the layout has no fragment with id map;
        // getMapAsync later calls onMapReady.
        val fragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        fragment!!.getMapAsync(this)

        supportActionBar?.let {
            it.setTitle(R.string.track)
        }

        fabDelete = findViewById<View>(R.id.fab_my_map_delete) as FloatingActionButton
        fabEdit = findViewById<View>(R.id.fab_my_map_edit) as FloatingActionButton

        // The bundle is required; a launch without "SUB_DETAILS" throws here.
        val bundle = intent.getBundleExtra("SUB_DETAILS")!!
        sub_id = bundle.getLong("SUB_ID")
        elapsedMillies = bundle.getLong("ELAPSED_MILLIES", 0)
        trackEnabled = bundle.getBoolean("TRACK_ENABLED", false)
        inReview = bundle.getBoolean("IN_REVIEW", false)

        // Ascending time order makes the first point the route's start and the last its end, which
        // addLines relies on for the markers.
        tracks = Select().from(LocationTrack::class.java).where(
                `LocationTrack$Table`.submissionID.eq(sub_id))
                .orderBy(`LocationTrack$Table`.time, true)
                .queryList()

        sub = Select().from(Submission::class.java)
                .where(`Submission$Table`._ID.eq(sub_id))
                .querySingle()

        // Only unsubmitted checklists can be deleted; editing is also offered only in review mode
        // and only with at least two points.
        if (sub!!.status != "unsubmitted") {
            fabDelete!!.hide()
            fabEdit!!.hide()

        } else {
            fabDelete!!.show()
            fabDelete!!.setOnClickListener { showDeletionWarning() }

            if (inReview) {
                if (tracks!!.size > 1) {
                    fabEdit!!.show()
                    fabEdit!!.setOnClickListener {
                        val i = Intent(activity, TracksEditDraftRoute::class.java)
                        val extras = Bundle()
                        extras.putLong("SUB_ID", sub_id)
                        i.putExtra("SUB_DETAILS", extras)
                        startActivity(i)
                    }
                }
            }
        }

        // queryList's result is cast to ArrayList because routeDistance takes that type.
        distance = Utils.routeDistance(tracks as ArrayList<LocationTrack>?)

        if (elapsedMillies > 0) {
            // Milliseconds to whole minutes, for example 90000 gives 90 seconds and then 1 minute;
            // 45000 gives 0 minutes, which is raised to 1.
            duration = (elapsedMillies / 1000).toInt() / 60
            if (duration == 0) {
                duration = 1
            }
        } else {
            duration = sub!!.duration
        }

    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        // addLines needs tracks and sub, which onCreate has already loaded.
        if (googleMap != null) addLines(tracks)
        val boundaryUtilities = BoundaryUtilities(activity, googleMap,
                sub!!.portal.portalID, sub!!.location.location)
        val atlasList = EBirdConstants.listOfAtlases()
        // Block boundaries are plotted only for portals in the atlas list, and separately when the
        // protocol id equals "P84".
        if (atlasList.contains(sub!!.portal.portalID)) {
            boundaryUtilities.plotBlocksThreaded()
        }
        if (sub!!.protocolId != null) {
            if (sub!!.protocolId == "P84") {
                boundaryUtilities.plotMSP_Blocks_Using_Threads(true)
            }
        }
    }

    /**
     * Expects at least one point: the markers read the first and last coordinates, and the bounds
     * builder needs a point to build.
     */
    private fun addLines(tracks: List<LocationTrack>?) {
        val bounds = LatLngBounds.Builder()
        val track_coords = ArrayList<LatLng>()
        for (l in tracks!!) {
            val latLng = LatLng(l.getLat(), l.getLon())
            track_coords.add(latLng)
            bounds.include(latLng)
        }

        googleMap!!.run {
            val lineOptions = PolylineOptions()
            lineOptions.addAll(track_coords)
                    .width(14f)
                    .geodesic(true)
                    .color(Color.parseColor("#4094FF"))

            polyLine = addPolyline(lineOptions)
            // Fit the camera to the route once the map has been laid out, then stop listening
            @Suppress("DEPRECATION") setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                override fun onCameraChange(cameraPosition: CameraPosition) {
                    // The bounds are those gathered when addLines ran; 100 is the padding in
                    // pixels around the route.
                    googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
                    googleMap!!.setOnCameraChangeListener(null)
                }
            })
            // A single-point track puts both markers on the same spot.
            marker1 = addMarker(MarkerOptions().position(track_coords[0])
                    .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackstart)))
            marker2 = addMarker(MarkerOptions().position(track_coords[track_coords.size - 1])
                    .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)))

        }
    }

    public override fun onResume() {
        tracks = Select().from(LocationTrack::class.java).where(`LocationTrack$Table`.submissionID.eq(sub_id))
                .orderBy(`LocationTrack$Table`.time, true).queryList()

        sub = Select().from(Submission::class.java).where(`Submission$Table`._ID.eq(sub_id)).querySingle()
        distance = Utils.routeDistance(tracks as ArrayList<LocationTrack>?)
        // Here duration comes from the points' time span via Utils, replacing the value onCreate
        // set from elapsedMillies or the submission.
        duration = Utils.getMinsFromLongTimestamp(Utils.routeTime(tracks as ArrayList<LocationTrack>?))

        // The markers are removed only when a line exists, because addLines sets all three
        // together.
        if (polyLine != null) {
            polyLine!!.remove()
            marker1!!.remove()
            marker2!!.remove()
        }
        // Rebuilds the menu so its title shows the newly computed duration and distance.
        invalidateOptionsMenu()

        // On the first resume the map may not be ready yet; onMapReady draws the route in that
        // case.
        if (googleMap != null) addLines(tracks)
        super.onResume()
    }

    private fun showDeletionWarning() {
        AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.discard_track_title))
                .setMessage(getString(R.string.discard_track_text))
                .setPositiveButton(getString(R.string.delete_track_button)) { _, _ ->
                    if (trackEnabled && Utils.isServiceRunning(activity, TrackService::class.java)) {
                        activity!!.stopService(Intent(activity, TrackService::class.java))
                    }

                    // After the points are deleted, result code 1 with TRACK_ENABLED false goes
                    // back to the caller before the screen closes.
                    Utils.deleteTracks(sub_id)
                    val i = Intent()
                    i.putExtra("TRACK_ENABLED", false)
                    setResult(1, i)
                    Utils.logEvent("Track_Deleted", Bundle())
                    activity!!.finish()
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tracks_submitted_route, menu)
        val routeDetails = menu.findItem(R.id.track_meta_data)
        // Builds the title from the minutes, the lowercased minutes abbreviation, the distance in
        // the preferred unit and the unit name's first two characters; a duration of 12 gives a
        // title starting "12 ".
        routeDetails.title = String.format("%d %s %s %s",
                duration, getString(R.string.minutes_abbreviated).lowercase(Locale.ROOT),
                Utils.distanceStringInPreferredUnit(distance, this),
                Utils.getPreferredDistanceUnit(this).substring(0, 2))

        routeDetails.setTitleColor(ContextCompat.getColor(this, R.color.white))
        return true
    }

    // Wraps the title in a font tag so it is rendered in the given color
    fun MenuItem.setTitleColor(colorValue: Int) {
        // toHexString of an opaque color gives eight digits with alpha first, so substring(2)
        // keeps RRGGBB; white 0xFFFFFFFF gives "FFFFFF".
        val htmlTag = String.format("<font color='#%s'>",
                Integer.toHexString(colorValue).uppercase(Locale.ROOT).substring(2))
        this.title = String.format("%s%s%s", htmlTag, this.title, "</font>").parseAsHtml()
    }

    fun String.parseAsHtml(): Spanned {
        // The flags overload of fromHtml exists from API 24 (N); older versions use the
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, 0)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this)
        }
    }

    override fun onBackPressed() {
        // Result 0 tells the caller the track was not deleted; result 1 comes only from the delete
        // dialog.
        setResult(0, Intent())
        super.onBackPressed()
    }

    /**
     * The map items switch the layer type only once the map is ready; every item, handled or not,
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(0, Intent())
                finish()
            }
            R.id.map -> googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)

            R.id.sat -> googleMap?.setMapType(GoogleMap.MAP_TYPE_SATELLITE)

            R.id.terrain -> googleMap?.setMapType(GoogleMap.MAP_TYPE_TERRAIN)

            R.id.hybrid -> googleMap?.setMapType(GoogleMap.MAP_TYPE_HYBRID)
        }
        return true
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {

    }

}
