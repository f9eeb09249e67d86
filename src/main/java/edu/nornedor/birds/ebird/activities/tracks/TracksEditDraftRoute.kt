/*
 * Lets the user trim the recorded track of one submission to a contiguous range of its points with
 * a two-thumb slider, then deletes the points outside that range and rewrites the submission's
 * distance, duration, start time and protocol. onCreate loads the submission and its track points
 * in time order, computes totals, and picks one of two Done flows depending on whether the points
 * yield a positive route time. The slider listener keeps pos1/pos2, editedTracks, the labels and
 * the map line in step. onMapReady draws the full track in grey under the trimmed line, and the
 * options menu offers deleting the whole track and returning a result to the caller.
 */
package edu.nornedor.birds.ebird.activities.tracks

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.Select

import edu.nornedor.birds.android.commons.util.DialogUtils
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.EBirdConstants
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.BaseActivity
import edu.nornedor.birds.ebird.activities.SubmissionActivity
import edu.nornedor.birds.ebird.services.TrackService
import edu.nornedor.birds.ebird.util.BoundaryUtilities
import edu.nornedor.birds.ebird.util.LocationUtils
import edu.nornedor.birds.ebird.util.ProjectUtils
import edu.nornedor.birds.ebird.util.TrackDistanceUtils
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.models.LocationTrack
import edu.nornedor.birds.ebirdcore.models.`LocationTrack$Table` as LocationTrack_Table
import edu.nornedor.birds.ebirdcore.models.Submission
import edu.nornedor.birds.ebirdcore.models.`Submission$Table` as Submission_Table
import edu.nornedor.birds.ebirdcore.models.User
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil

import io.apptik.widget.MultiSlider

import java.util.Date

class TracksEditDraftRoute : BaseActivity(), OnMapsSdkInitializedCallback,
        OnMapReadyCallback {

    /**
     * Padding in pixels passed to newLatLngBounds, both for the one-time initial fit of the full
     * track and for each animated refit around the trimmed range.
     */
    private val padding = 150
    private var googleMap: GoogleMap? = null
    /**
     * Created together with the two markers on the first updateEditedTrackOnMap call; later calls
     * move these same objects instead of adding new ones.
     */
    private var editedLine: Polyline? = null
    private var aMarker1: Marker? = null
    private var aMarker2: Marker? = null
    /**
     * Submission id read from the launching intent; it keys every query, every delete, the result
     * extras and the stored preferences.
     */
    private var sub_id = 0L
    /**
     * Route distance of the whole track from Utils.routeDistance; it only feeds the labels set in
     * onCreate, and the confirmation dialogs recompute distance from the edited list.
     */
    private var distance = 0.0
    /**
     * Route time of the whole track in milliseconds; a value of zero or less marks the track as
     * having no usable timestamps. It is overwritten in the legacy Done click and in the deletion
     * handler.
     */
    private var duration = 0L
    /**
     * Unique distance of the whole track after kmToMiles; onCreate divides it by 1000 before
     * formatting it.
     */
    private var uniqueDistance = 0.0
    /**
     * All track points of the submission, ordered by ascending time, so a slider index is also a
     * chronological position.
     */
    private lateinit var originalTracks: List<LocationTrack>
    /**
     * Starts as the same list as originalTracks, then becomes originalTracks.subList(pos1, pos2 +
     * 1), so a smaller size than originalTracks means at least one end was trimmed.
     */
    private lateinit var editedTracks: List<LocationTrack>
    private var submission: Submission? = null
    /**
     * Slider thumb values used as indices into originalTracks: thumb 0 writes pos1 and thumb 1
     * writes pos2; they start at 0 and size - 1.
     */
    private var pos1 = 0
    private var pos2 = 0
    private lateinit var activity: Activity
    private lateinit var distanceA: TextView
    private lateinit var distanceB: TextView
    private lateinit var durationA: TextView
    private lateinit var durationB: TextView
    private lateinit var distanceMainTitle: TextView
    private lateinit var durationMainTitle: TextView
    /**
     * Nullable, unlike the other labels, and null-checked before use in adjustDistance.
     */
    private var uniqueDistanceTitle: TextView? = null
    private lateinit var durationSummaryContainer: RelativeLayout
    private lateinit var durationDistanceDivider: MaterialDivider
    private lateinit var noTimeStampWarningContainer: RelativeLayout
    private lateinit var variableDistanceContainer: LinearLayout
    private lateinit var primaryDurationContainer: LinearLayout
    private lateinit var legacyDurationContainer: LinearLayout
    private lateinit var legacyDurationEditText: EditText
    private lateinit var tracksDistanceInfoButton: ImageView
    private lateinit var closeIcon: ImageView
    /**
     * Set by adjustDuration to the submission's start time plus the route time up to pos1; it
     * stays 0 until the slider moves with timestamps present, and only a positive value replaces
     * startTime on save.
     */
    private var timeShiftOnEditStart: Long = 0
    private var mapLayerToggle : ImageView?=null

    /**
     * Decides whether the endpoint labels show minutes or the start/end strings, and whether
     * adjustDuration updates timeShiftOnEditStart.
     */
    private var trackTimeStampsExist = true

    /**
     * Builds the screen, loads data and wires the listeners. Data is loaded synchronously before
     * the slider is configured, because the slider range and the initial labels depend on
     * originalTracks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tracks_editing)
        EdgeToEdgeUtil.insetEdges(findViewById<RelativeLayout>(R.id.rootLayout), true, true)
        activity = this

        // Requests the latest renderer, reported through onMapsSdkInitialized, which does nothing
        // here.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, this)
        // googleMap stays null until onMapReady runs, so all drawing starts from that callback.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.editing_map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        val primaryDoneButton = findViewById<TextView>(R.id.primaryDoneButton)
        val primaryCancelButton = findViewById<TextView>(R.id.primaryCancelButton)

        val legacyDoneButton = findViewById<TextView>(R.id.legacyDoneButton)
        val legacyCancelButton = findViewById<TextView>(R.id.legacyCancelButton)

        primaryCancelButton.setOnClickListener { finish() }
        noTimeStampWarningContainer = findViewById(R.id.noTimeStampWarningContainer)
        primaryDurationContainer = findViewById(R.id.primaryDurationContainer)
        legacyDurationContainer = findViewById(R.id.legacyDurationContainer)
        legacyDurationEditText = findViewById(R.id.legacyDurationEditText)
        tracksDistanceInfoButton = findViewById(R.id.tracksDistanceInfoButton)
        closeIcon = findViewById(R.id.closeIcon)
        // Initial state: the clear icon is hidden until the duration field has text, and the
        // primary buttons are shown instead of the manual duration entry.
        closeIcon.visibility = View.INVISIBLE
        primaryDurationContainer.visibility = View.VISIBLE
        legacyDurationContainer.visibility = View.GONE

        durationSummaryContainer = findViewById(R.id.durationSummaryContainer)
        durationDistanceDivider = findViewById(R.id.durationDistanceDivider)
        variableDistanceContainer = findViewById(R.id.variableDistanceContainer)
        // Its weight is set below: 1.0 when no timestamps exist and the duration summary is
        // hidden, 0.8 otherwise.
        val variableDistanceParams = variableDistanceContainer.layoutParams as LinearLayout.LayoutParams?

        setSupportActionBar(findViewById(R.id.toolbar))
        val ab: ActionBar? = supportActionBar
        ab?.setTitle(R.string.edit_track)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left)


        // The caller must put a bundle under "SUB_DETAILS" with "SUB_ID"; the !! throws if the
        // bundle is absent.
        val b: Bundle? = intent.getBundleExtra("SUB_DETAILS")
        sub_id = b!!.getLong("SUB_ID")
        originalTracks = Select().from(LocationTrack::class.java)
            .where(LocationTrack_Table.submissionID.eq(sub_id))
            .orderBy(LocationTrack_Table.time, true).queryList()

        submission = Select().from(Submission::class.java)
            .where(Submission_Table._ID.eq(sub_id)).querySingle()

        // Both fields refer to the same list here, so a Done tap before any slider move reaches
        // the no-edits toast.
        editedTracks = originalTracks

        distance = Utils.routeDistance(editedTracks as ArrayList)
        duration = Utils.routeTime(originalTracks as ArrayList<LocationTrack>)
        // Unique distance is measured on the plain LatLng list of the full track, then converted
        // with kmToMiles.
        uniqueDistance = Utilities.kmToMiles(TrackDistanceUtils.getUniqueDistance(TrackDistanceUtils.getLatLngs(originalTracks as ArrayList)))

        // No positive route time means the timestamps cannot give a duration, so the summary is
        // hidden, a warning is shown and Done leads to manual duration entry.
        if (duration <= 0) {
            trackTimeStampsExist = false
            durationSummaryContainer.visibility = View.GONE
            durationDistanceDivider.visibility = View.GONE
            noTimeStampWarningContainer.visibility = View.VISIBLE
            primaryDurationContainer.visibility = View.VISIBLE
            legacyDurationContainer.visibility = View.GONE
            // The first Done tap switches to the manual entry row; the cancel and done handlers
            // below are only registered inside this click, and are registered again on each such
            // tap.
            primaryDoneButton.setOnClickListener {
                // Integer division of the stored duration, for example 120000 / 1000 / 60 = 2.
                duration = (submission!!.duration / 1000 / 60).toLong()
                primaryDurationContainer.visibility = View.GONE
                legacyDurationContainer.visibility = View.VISIBLE
                // The hint shows the stored duration exactly as it is held on the submission.
                legacyDurationEditText.hint = String.format("%d", submission!!.duration)
                legacyDurationEditText.requestFocus()
                Utilities.showKeyboard(activity)

                legacyCancelButton.setOnClickListener {
                    primaryDurationContainer.visibility = View.VISIBLE
                    legacyDurationContainer.visibility = View.GONE
                    legacyDurationEditText.setText("")
                    closeIcon.visibility = View.INVISIBLE
                }

                // An empty field only raises an alert. Otherwise the text is parsed with toInt and
                // passed as the new duration, together with whatever range the slider currently
                // selects.
                legacyDoneButton.setOnClickListener {
                    val currentDuration = legacyDurationEditText.text.toString()
                    if (legacyDurationEditText.text.toString().equals("")) {
                        DialogUtils.alert(
                            activity, activity.getString(R.string.submission_alert_title),
                            activity.getString(R.string.please_fill_in_duration))
                    } else {
                        // The keyboard is hidden right after the confirmation dialog is shown,
                        // while the dialog stays open.
                        promptToDeleteSomeLegacyTracks(
                            originalTracks, editedTracks, currentDuration.toInt())
                        Utilities.hideKeyboard(activity)
                    }
                }
            }
            variableDistanceParams?.weight = 1.0f
        } else {
            trackTimeStampsExist = true
            durationSummaryContainer.visibility = View.VISIBLE
            durationDistanceDivider.visibility = View.VISIBLE
            noTimeStampWarningContainer.visibility = View.GONE
            // With timestamps, an edit is detected only by comparing list sizes; an untouched
            // range finishes the screen with a toast instead of asking.
            primaryDoneButton.setOnClickListener {
                if (originalTracks.size > editedTracks.size) {
                    promptToDeleteSomeTracks(originalTracks, editedTracks)
                } else {
                    finish()
                    Toast.makeText(activity, R.string.no_edits_detected, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            variableDistanceParams?.weight = .8f
        }

        // Clears the manual duration and hides the cursor and the clear icon.
        closeIcon.setOnClickListener {
            legacyDurationEditText.setText("")
            legacyDurationEditText.isCursorVisible = false
            closeIcon.visibility = View.INVISIBLE
        }
        legacyDurationEditText.setOnClickListener { legacyDurationEditText.isCursorVisible = true }
        tracksDistanceInfoButton.setOnClickListener {
            TrackDistanceUtils.showTrackDistanceINfo(
                activity)
        }
        // Only the clear icon depends on the text; the entered value is read later, when legacy
        // Done is tapped.
        legacyDurationEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    closeIcon.visibility = View.INVISIBLE
                } else {
                    closeIcon.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        distanceMainTitle = findViewById<TextView>(R.id.tracks_distance)
        uniqueDistanceTitle = findViewById<TextView>(R.id.tracks_unique_distance_value)
        // Unique distance is divided by 1000 here before formatting; the unit suffix is the first
        // two characters of the preferred unit's name.
        uniqueDistanceTitle!!.text = String.format("%s %s", Utils.distanceStringInPreferredUnit((uniqueDistance / 1000), this),
            Utils.getPreferredDistanceUnit(this).substring(0, 2))
        distanceMainTitle.text = String.format("%s %s %s", getString(R.string.total_distance), Utils.distanceStringInPreferredUnit(distance, this),
            Utils.getPreferredDistanceUnit(this).substring(0, 2))

        durationMainTitle = findViewById<TextView>(R.id.tracks_minutes_value)

        // Whole minutes by integer division with a floor of 1: 45000 ms gives 0 and shows "1", and
        // 150000 ms gives 2.
        durationMainTitle.text = if ((duration / 1000 / 60).toInt() < 1) {
            String.format("%s", 1)
        } else {
            String.format("%s", (duration / 1000 / 60).toInt())
        }

        mapLayerToggle = findViewById<ImageView>(R.id.map_toggle)
        mapLayerToggle!!.setOnClickListener { mapLayers() }

        distanceA = findViewById<TextView>(R.id.distanceA)
        distanceB = findViewById<TextView>(R.id.distanceB)
        durationA = findViewById<TextView>(R.id.durationA)
        durationB = findViewById<TextView>(R.id.durationB)
        // Endpoint labels start at the track ends: A shows zero distance, and B shows the full
        // distance and duration, or the start/end strings without timestamps.
        distanceA.text = String.format("%s %s", 0, Utils.getPreferredDistanceUnit(this).substring(0, 2))
        distanceB.text = String.format("%s %s", Utils.distanceStringInPreferredUnit(distance, this),
            Utils.getPreferredDistanceUnit(this).substring(0, 2))
        durationA.text = if (trackTimeStampsExist) String.format("%s %s", 0, getString(R.string.minutes_abbreviated)) else getString(R.string.start)
        durationB.text = if (trackTimeStampsExist) if ((duration / 1000 / 60).toInt() < 1) String.format("%s %s", 1, getString(R.string.minutes_abbreviated)) else String.format("%s %s", (duration / 1000 / 60).toInt(), getString(R.string.minutes_abbreviated)) else getString(R.string.end)
        val slider = findViewById<MultiSlider>(R.id.range_slider5)
        val thumb1 = slider.getThumb(0)
        val thumb2 = slider.getThumb(1)
        slider.setMin(0)
        pos1 = 0
        // The maximum is the last index, so every point of originalTracks is reachable and pos2
        // starts at that index.
        slider.setMax(originalTracks.size -1, true, true)
        pos2 = originalTracks.size -1
        // Thumb 0 uses the track-end drawable and thumb 1 the track-start drawable, matching the
        // icons of marker 1 and marker 2 on the map.
        thumb1.setThumb(resources.getDrawable(R.drawable.ic_icon_trackend_thumb, null))
        thumb2.setThumb(resources.getDrawable(R.drawable.ic_icon_trackstart_thumb, null))
        thumb2.thumbOffset = (thumb2.thumbOffset * 1.6).toInt()
        slider.setOnThumbValueChangeListener(object : MultiSlider.OnThumbValueChangeListener {
            override fun onValueChanged(multiSlider: MultiSlider, thumb: MultiSlider.Thumb, thumbIndex: Int,
                    value: Int) {
                // subList excludes its upper bound, hence pos2 + 1: pos1 = 3 and pos2 = 7 select
                // the five points at indices 3 to 7. Labels and the map are then redrawn from the
                // new range.
                if (thumbIndex == 0) pos1 = value else pos2 = value
                editedTracks = originalTracks.subList(pos1, pos2 + 1)
                adjustDistance(pos1, pos2)
                adjustDuration(pos1, pos2)
                updateEditedTrackOnMap(editedTracks)
            }
        })
    }

    /**
     * Confirms and applies a trim when timestamps exist. On Continue it reloads the submission,
     * deletes every original point not in the edited list, recomputes distance and duration,
     * shifts the start time, adjusts the protocol, saves, and reopens completed submissions in
     * SubmissionActivity before finishing.
     */
    private fun promptToDeleteSomeTracks(originalTrackList: List<LocationTrack>,
                       editedTrackList: List<LocationTrack>) {
        val builder = AlertDialog.Builder(activity, R.style.M3AlertDialog_Rounded)
            .setTitle(R.string.delete_track_points_title)
            .setMessage(if (submission!!.status.equals("unsubmitted")) getString(R.string.delete_track_points_text_unsubmitted) else  getString(R.string.delete_track_points_text))
            .setPositiveButton(getString(R.string.continue_string), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The submission is read again from the database instead of using the field
                    // loaded in onCreate.
                    val s = Select().from(Submission::class.java)
                        .where(Submission_Table._ID.eq(sub_id)).querySingle()

                    // Each deleted point is removed with its own Delete query by _ID; membership
                    // is tested with contains on the edited sublist.
                    for (point in originalTrackList) {
                        if (!editedTrackList.contains(point)) {
                            Delete().from(LocationTrack::class.java)
                                .where(LocationTrack_Table._ID.eq(point._ID))
                                .execute()
                        }
                    }
                    s!!.distance = Utils.routeDistance(ArrayList(editedTrackList))
                    // Minutes spanned by the first and last kept points, never less than 1; see
                    // getDuration.
                    s.duration = getDuration(editedTrackList)
                    if (timeShiftOnEditStart > 0) {
                        s.startTime = Date(timeShiftOnEditStart)
                    }
                    // Update the protocol for new duration & distance
                    val distance = LocationUtils.getTrackBoundsMeasurement(ArrayList(editedTrackList))[0]
                    // Only a protocol of "P22" is changed. A duration under 2 sets "P20";
                    // otherwise a distance under 60 sets "P21"; otherwise it stays. For example, a
                    // duration of 1 gives "P20" whatever the distance, and a duration of 5 with a
                    // distance of 40 gives "P21".
                    if(s.protocolId.equals("P22")) {
                        if (s!!.duration < 2) {
                            s.protocolId = "P20"
                        } else if (distance < 60) {
                            s.protocolId = "P21"
                        }
                    }

                    s.save()
                    Utils.logEvent("Track_Edited", Bundle())
                    // Only completed submissions open SubmissionActivity in edit mode, with
                    // tracking off, fast forward on and the submission id and location name passed
                    // along; this screen finishes in every case.
                    if (s.status.equals("complete")) {
                        val intent = Intent(activity, SubmissionActivity::class.java)
                        intent.putExtra("TRACK_ENABLED", false)
                        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", sub_id)
                        intent.putExtra("ORIGIN", 1)
                        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name",
                            s.location.name)
                        intent.putExtra("EDIT_MODE", true)
                        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", true)
                        startActivity(intent)
                    }

                    activity.finish()
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Legacy counterpart of promptToDeleteSomeTracks for tracks without timestamps. It deletes the
     * same out-of-range points and applies the same protocol rule, but takes the duration from the
     * user's entry, leaves the start time unchanged, always shows the same message and only
     * finishes afterwards.
     */
    private fun promptToDeleteSomeLegacyTracks(
        originalTrackList: List<LocationTrack>,
        editedTrackList: List<LocationTrack>,
        newDuration: Int
    ) {
        val builder = AlertDialog.Builder(activity, R.style.M3AlertDialog_Rounded)
            .setTitle(R.string.delete_track_points_title)
            .setMessage(getString(R.string.delete_track_points_text))
            .setPositiveButton(getString(R.string.continue_string),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val s = Select().from(Submission::class.java)
                            .where(Submission_Table._ID.eq(sub_id)).querySingle()

                        for (point in originalTrackList) {
                            if (!editedTrackList.contains(point)) {
                                Delete().from(LocationTrack::class.java)
                                    .where(LocationTrack_Table._ID.eq(point._ID))
                                    .execute()
                            }
                        }
                        s!!.distance = Utils.routeDistance(ArrayList(editedTrackList))
                        // The entered number is stored directly as the duration, which the
                        // protocol check below then reads.
                        s.duration = newDuration
                        // Update the protocol for new duration & distance
                        val distance = LocationUtils.getTrackBoundsMeasurement(
                            ArrayList(editedTrackList))[0]
                        if(s.protocolId.equals("P22")) {
                            if (s.duration < 2) {
                                s.protocolId = "P20"
                            } else if (distance < 60) {
                                s.protocolId = "P21"
                            }
                        }

                        s.save()
                        Utils.logEvent("Track_Edited", Bundle())
                        activity.finish()
                    }
                })
            .setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Back always reports RESULT_CANCELED with an empty intent, unlike the deletion path, which
     * reports RESULT_FIRST_USER.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        super.onBackPressed()
    }

    /**
     * Relies on the list being in time order, so the last time minus the first is the span. A span
     * up to 60000 ms returns 1; for example, 45000 ms gives 1 and anything longer goes to
     * getMinsFromLongTimestamp.
     */
    private fun getDuration(editedTrackList: List<LocationTrack>): Int {
        val minTime = editedTrackList[0].time
        val maxtime = editedTrackList[editedTrackList.size - 1].time
        val durationMillis = maxtime - minTime

        return if (durationMillis <= 60000) {
            1
        } else Utils.getMinsFromLongTimestamp(durationMillis)

    }

    /**
     * Total and unique distance come from the range pos1..pos2 of originalTracks. The A and B
     * labels show cumulative distance from the track's first point to each thumb, so B minus A
     * matches the selected span.
     */
    private fun adjustDistance(pos1: Int, pos2: Int) {
        val distance = Utils.routeDistance(originalTracks as ArrayList<LocationTrack?>, pos1, pos2)
        val uniqueDistance = Utils.uniqueRouteDistance(originalTracks as ArrayList<LocationTrack?>,
                pos1, pos2)

        if (uniqueDistanceTitle != null)
            uniqueDistanceTitle!!.text =
                String.format("%s %s",
                    Utils.distanceStringInPreferredUnit(uniqueDistance, this),
                    Utils.getPreferredDistanceUnit(this).substring(0, 2))
        if (distanceMainTitle != null)
            distanceMainTitle.text =
                String.format("%s %s %s",
                    getString(R.string.total_distance),
                    Utils.distanceStringInPreferredUnit(distance, this),
                    Utils.getPreferredDistanceUnit(this).substring(0, 2))
        if (distanceA != null)
            distanceA.text =
                String.format("%s %s",
                    Utils.distanceStringInPreferredUnit(
                        Utils.routeDistance(originalTracks as ArrayList<LocationTrack?>, 0, pos1), this),
                    Utils.getPreferredDistanceUnit(this).substring(0, 2))
        if (distanceB != null)
            distanceB.text =
                String.format("%s %s",
                    Utils.distanceStringInPreferredUnit(
                        Utils.routeDistance(originalTracks as ArrayList<LocationTrack?>, 0, pos2), this),
                    Utils.getPreferredDistanceUnit(this).substring(0, 2))
    }

    /**
     * The main value is the range's whole minutes with a floor of 1. With timestamps, A shows the
     * minutes from the first point to pos1 with no floor, and B the minutes to pos2 with a floor
     * of 1 using the singular abbreviation.
     */
    private fun adjustDuration(pos1: Int, pos2: Int) {
        val duration = Utils.routeTime(originalTracks as ArrayList<LocationTrack?>, pos1, pos2)
        durationMainTitle.text =
            if ((duration / 1000 / 60).toInt() < 1) {
                String.format("%s", 1)
            } else String.format("%s", (duration / 1000 / 60).toInt())
        durationA.text =
                if (trackTimeStampsExist) {
                    // Side effect: records the new start time for a later save. For example,
                    // 300000 ms of route time before pos1 shows "5" and moves the start 300000 ms
                    // later.
                    timeShiftOnEditStart =
                            submission!!.startTime.time + Utils.routeTime(originalTracks as ArrayList<LocationTrack?>, 0, pos1)

                    String.format("%s %s",
                        (Utils.routeTime(originalTracks as ArrayList<LocationTrack?>, 0, pos1) / 1000 / 60).toInt(),
                        getString(R.string.minutes_abbreviated))
                } else {
                    getString(R.string.start)
                }
        durationB.text =
                if (trackTimeStampsExist) {
                    if (((Utils.routeTime(originalTracks as ArrayList<LocationTrack?>, 0, pos2) / 1000 / 60).toInt() == 0)) {
                        String.format("%s %s", 1, getString(R.string.minute_abbreviated))
                    } else {
                        String.format("%s %s",
                            (Utils.routeTime(originalTracks as ArrayList<LocationTrack?>, 0, pos2) / 1000 / 60).toInt(),
                            getString(R.string.minutes_abbreviated))
                    }
                } else {
                    getString(R.string.end)
                }
    }

    /**
     * Called once the map exists: it sets satellite view, draws the grey full track and the
     * trimmed overlay, then plots project boundaries.
     */
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        this.googleMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE

        if (this.googleMap != null) {
            addOriginalTrackToMap(originalTracks, activity.resources.getColor(R.color.original_track_light_grey, null))
        }

        if(submission!!.projectsList != null) {
            // Only a projects string longer than two characters is parsed; shorter strings draw
            // nothing.
            if(submission!!.projectsList.length > 2) {
                val projectsList = ProjectUtils.getArrayFromProjectsString(submission!!.projectsList)
                for (i in projectsList.indices) {
                    // A project listed in listOfBoundaries is plotted with plotBlocksThreaded.
                    // Otherwise it is plotted with plotPentadBlocks only if it counts as a pentad
                    // grid project for the current user. The two BoundaryUtilities constructors
                    // take their arguments in different orders.
                    if (EBirdConstants.listOfBoundaries().contains(projectsList[i])) {
                        BoundaryUtilities(
                            this,
                            projectsList[i],
                            submission!!.location.location,
                            this.googleMap
                        ).plotBlocksThreaded()
                    } else {
                        if (ProjectUtils.isPentadGridProject(
                                projectsList[i],
                                User.getCurrentUser(this)._ID
                            )
                        ) {
                            BoundaryUtilities(this, this.googleMap, projectsList[i], submission!!.location.location).plotPentadBlocks(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the full track as a fixed grey polyline and collects its bounds, then delegates
     * drawing the editable range to updateEditedTrackOnMap.
     */
    private fun addOriginalTrackToMap(tracks: List<LocationTrack>, colour: Int) {
        val builder = LatLngBounds.Builder()
        val points = ArrayList<LatLng>()
        tracks.forEach {
            val point = LatLng(it.lat, it.lon)
            points.add(point)
            builder.include(point)
        }

        googleMap!!.addPolyline(
            PolylineOptions()
                .addAll(points)
                .width(14f)
                .geodesic(true)
                .color(colour))
        // The fit to the full track's bounds waits for the first camera idle event, when the map
        // view has a size, and then the listener is replaced.
        googleMap!!.setOnCameraIdleListener {
            googleMap!!.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    padding))
            // Replace the listener with a no-op so this only happens once
            googleMap!!.setOnCameraIdleListener { }
        }
        // Called here so the trimmed line and markers are drawn above the grey line added just
        // before.
        updateEditedTrackOnMap(editedTracks)
    }

    /**
     * The first call adds the coloured line and two markers, and later calls reuse them. Marker 1
     * sits on the first point of the range and marker 2 on the last. Each call animates the camera
     * to the range's bounds over 200 ms.
     */
    private fun updateEditedTrackOnMap(tracks: List<LocationTrack>) {
        val builder = LatLngBounds.Builder()
        val points = ArrayList<LatLng>()
        tracks.forEach {
            val point = LatLng(it.lat, it.lon)
            points.add(point)
            builder.include(point)
        }
        if (editedLine == null) {
            editedLine = googleMap!!.addPolyline(
                PolylineOptions().addAll(points).width(14f).geodesic(true)
                    .color(EBirdConstants.TRACK_COLOUR))
            aMarker1 = googleMap!!.addMarker(
                MarkerOptions().position(points[0]).anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_icon_trackend)))
            aMarker2 = googleMap!!.addMarker(
                MarkerOptions().position(points[points.size - 1])
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_icon_trackstart)))

        } else {
            editedLine!!.points = points
            aMarker1!!.position = points[0]
            aMarker2!!.position = points[points.size - 1]
        }
        googleMap!!.animateCamera(CameraUpdateFactory
            .newLatLngBounds(builder.build(), padding),
            200,
            null)
    }

    /**
     * The menu holds the delete-track item handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tracks_submitted_route, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Up finishes the screen and the delete item opens the deletion sheet; every item returns
     * true, so none is passed on.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> finish()
            R.id.track_delete -> {
                if(!(submission?.status.equals("complete")) && !(submission?.status.equals("processing"))) {
                    showDeletionWarning()
                } else {
                    showDeletionWarning()
                }
            }
        }
        return true
    }

    /**
     * Bottom sheet that removes the whole track. Delete stops TrackService if it is running,
     * deletes the submission's tracks, returns RESULT_FIRST_USER with tracking disabled and a
     * duration hint, records the deletion in preferences, logs it and finishes.
     */
    private fun showDeletionWarning() {
        val mBottomSheetDialog = BottomSheetDialog(activity)
        val sheetView = activity.layoutInflater.inflate(R.layout.dialog_delete_track, null)
        val buttonCancel = sheetView.findViewById<TextView>(R.id.cancel)
        val buttonDelete = sheetView.findViewById<MaterialButton>(R.id.deleteTrack)
        buttonCancel.setOnClickListener { mBottomSheetDialog.dismiss() }
        buttonDelete.setOnClickListener {
            mBottomSheetDialog.dismiss()
            if (Utils.isServiceRunning(activity, TrackService::class.java)) {
                activity.stopService(Intent(this, TrackService::class.java))
            }
            Utils.deleteTracks(sub_id)

            // With no track time, the hint falls back to the submission's stored duration,
            // multiplied by 60000 and read as minutes.
            if (duration == 0L) duration = (submission!!.duration * 60000).toLong()

            val resultData = Intent()
            resultData.putExtra("TRACK_ENABLED", false)
            // The duration hint in the result uses the same value that is saved below.
            resultData.putExtra("TRACK_DURATION_HINT", Utils.getMinsFromLongTimestamp(duration))
            setResult(Activity.RESULT_FIRST_USER, resultData)

            // Stores the deleted submission id, a flag and the same minute hint that is put in the
            // result intent.
            val mEditor = Utilities.getPrefs(activity).edit()
            mEditor.putLong("DELETED_TRACK_SUB_ID", sub_id)
            mEditor.putBoolean("DELETED_TRACK", true)
            mEditor.putInt("TRACK_DURATION_HINT", Utils.getMinsFromLongTimestamp(duration))
            mEditor.apply()
            Utils.logEvent("Track_Deleted", Bundle())
            activity.finish()
        }
        mBottomSheetDialog.setContentView(sheetView)
        // The sheet is not shown once the activity is finishing.
        if (!activity.isFinishing) {
            mBottomSheetDialog.show()
        }
    }

    /**
     * Popup anchored to the layer toggle that maps each menu id to a map type; before onMapReady
     * the safe calls leave the map unchanged. Every click returns true.
     */
    private fun mapLayers() {
        var popup : PopupMenu? = null
        if(mapLayerToggle != null) popup = PopupMenu(this, mapLayerToggle!!)
        if(popup != null) {
            popup.menuInflater.inflate(R.menu.menu_map_layers, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                val id = item.itemId

                if (id == R.id.sat) {
                    googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE

                } else if (id == R.id.hybrid) {
                    googleMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
                } else if (id == R.id.map){
                    googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
                } else if (id == R.id.terrain){
                    googleMap?.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                true
            }
            popup.setForceShowIcon(true)
            popup.show()
        }
    }


    /**
     * Required by OnMapsSdkInitializedCallback; the selected renderer is not used.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
    }
}
