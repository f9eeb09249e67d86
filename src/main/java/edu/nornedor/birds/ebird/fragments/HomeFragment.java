/*
 * Drives the start screen for a new checklist: the user picks a start date and time, a track
 * on/off setting and optional projects, and the start button then runs a chain of checks that ends
 * in a saved Submission and the launch of SubmissionActivity. The button path is
 * rapidStartContent, finishRapidStart, validateTimeAndStartChecklist and startChecklist, then a
 * location permission check and a one-shot high-accuracy fix whose result goes to processGPSfix
 * or, for a past date, to a location chooser. The shared gCalendar holds the chosen start moment
 * and is read and written by the clock controls, calFromString and the submission builder.
 * permittedTimePeriod marks the oldest start time that still allows track recording. Bottom sheets
 * cover missing GPS, missing packs and turning tracks off, and local broadcasts refresh the
 * distance and elapsed time of a running track.
 */
package edu.nornedor.birds.ebird.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.TabbedSelectLocationActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksNoGPSActivity;
import edu.nornedor.birds.ebird.adapters.ProjectsHorizontalAdapterRecycler;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BatterySaverWarningController;
import edu.nornedor.birds.ebird.util.BatteryUtilsKt;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

public class HomeFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code reaching that callback is ignored.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * Minutes added to "now" when permittedTimePeriod is built, so a start time more than 10
     * minutes in the past disables track recording (see testPermittedDate).
     */
    private static final int TIME_DIFFERENCE_ALLOWED = -10;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Recreated for every location request in setupLocationTracker and handed to
     * LocationUtils.closeGPS_Actions when that request ends or is cancelled.
     */
    private CancellationTokenSource cancellationTokenSource;
    private HomeViewModel homeViewModel;
    private DisplayMetrics metrics;
    private RelativeLayout gpsMask;
    private SharedPreferences prefs;
    private FragmentActivity activity;
    /**
     * Indefinite "determining position" snackbar; stays null until the first location request,
     * which is why closeSnackbar checks it before dismissing.
     */
    private Snackbar determiningLocation;

    private TextView _timeView;
    private TextView _dateView;

    private View innerView;
    private LinearLayout timeContainer;
    private LinearLayout dateContainer;
    private LinearLayout projectContainer;
    private ImageButton adjustMinusMinute;
    private ImageButton adjustPlusMinute;
    private ImageView easterEgg1;
    private ImageView resetButton;

    private ImageView navMenu;
    private ImageView labLogo;
    private Intent intent;
    /**
     * Date shown under the date control, e.g. "05 Mar 2024" in an English locale; used both for
     * today's date and for a date chosen in the picker.
     */
    private SimpleDateFormat ddf = new SimpleDateFormat("dd MMM yyyy",
            Locale.getDefault());
    /**
     * 24-hour "HH:mm" text on the clock. calFromString parses this text back by fixed character
     * positions, so the displayed time must keep exactly this two-digit layout.
     */
    private SimpleDateFormat hdf = new SimpleDateFormat("HH:mm",
            Locale.getDefault());
    private SimpleDateFormat sdfNoLocale = new SimpleDateFormat("HH:mm");
    private MaterialButton rapidStart;
    private Button rapidStartTracks;
    private MaterialSwitch trackSwitch;
    private ImageView trackInfo;
    private RelativeLayout trackBooleanContainer;
    private TextView _trackTextView;
    private ImageView blueDot;

    private boolean permissionRequested = false;
    /**
     * Background loop started by startTimerThread that rewrites the clock text once a second until
     * clockBooleanCancelled becomes true or the thread is interrupted.
     */
    private Thread thread;

    /**
     * The start moment being edited: the date comes from the date picker and the hour and minute
     * from the clock text. It is shared and mutated by calFromString, so any caller of that method
     * changes this object.
     */
    private GregorianCalendar gCalendar;
    /**
     * Snapshot of "now minus 10 minutes", truncated to the minute, taken at each reset; start
     * times before it switch track recording off.
     */
    private GregorianCalendar permittedTimePeriod;
    /**
     * Snapshot of the reset moment; only its day of year is read, to decide whether a chosen date
     * counts as an earlier day.
     */
    private GregorianCalendar currentDay;
    private Calendar cal;
    private TimeZone tz;
    private String gpsWaiting;
    private BottomSheetDialog noPackBottomSheet = null;
    private BottomSheetDialog trackOffBottomSheet = null;
    private BottomSheetDialog noGPSBottomSheet = null;
    /**
     * Shows the battery saver dialog and remembers whether the user dismissed it;
     * shouldShowBatterySaverWarning reads that remembered state.
     */
    private final BatterySaverWarningController batterySaverWarningController =
            new BatterySaverWarningController();
    private RelativeLayout linLayout;
    private LinearLayout primaryContainer;
    private RelativeLayout secondaryContainer;
    private BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();

    /**
     * Set once the user edits the time by hand; the timer loop checks it on each pass and stops,
     * so the hand-set time is not overwritten by the live clock.
     */
    private boolean clockBooleanCancelled = false;
    /**
     * Track setting in effect for the next checklist; it is forced to false while the start time
     * is too old, whatever the user chose.
     */
    private boolean trackBoolean;

    /**
     * True once an earlier calendar day is chosen; a location fix then goes to the location
     * chooser instead of straight to a checklist, and onResume keeps the chosen date instead of
     * resetting to now.
     */
    private boolean pastDate = false;
    /**
     * The user's own last track choice, kept apart from trackBoolean so that testPermittedDate can
     * restore it when the start time becomes recent enough again.
     */
    private boolean trackInitialState;
    private boolean isTouched = false;

    //track graphic elements;
    private TextView trackedTitle;
    private TextView trackedDistance;
    private TextView trackedTime;

    /**
     * Mirror of the remembered-projects toggle in preferences, reloaded in onResume and
     * setProjectContainer.
     */
    private boolean projectRememberedToggleBoolean = false;
    private String projectRememberedList = "";
    //saving updated projects from each list that uses projects.
    private ProjectsHorizontalAdapterRecycler phAdapter;
    private RecyclerView projectsHorizontalRecycler;
    private MaterialButton projectButton;
    /**
     * Protocol picked for the selected projects; copied onto the new Submission only when it is
     * non-empty.
     */
    public String projectSelectedProtocolId = "";
    /**
     * Bracketed project id list, e.g. "[12, 34]", copied onto the new Submission when non-empty;
     * rapidStartContent assigns it before each start.
     */
    public String projectsList = "";

    private BirdingLocation pastDateLocation;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host activity is cached here and used by every handler below, including the ones
        // that run after location requests and dialogs.
        activity = getActivity();
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        metrics = getResources().getDisplayMetrics();
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        gpsWaiting = activity.getResources().getString(R.string.waiting_for_gps_accuracy);
        tz = TimeZone.getDefault();

        // Views are looked up once here; the listeners set below capture these fields, so none of
        // them may be reassigned later.
        View fragmentHome = inflater.inflate(R.layout.fragment_home, container, false);
        linLayout = fragmentHome.findViewById(R.id.homeFragmentContainer);
        primaryContainer = fragmentHome.findViewById(R.id.primary_container);
        secondaryContainer = fragmentHome.findViewById(R.id.secondary_container);
        innerView = fragmentHome.findViewById(R.id.bottomMenuContainer);
        // Same call as in onResume, so the bottom menu is set up at creation and refreshed
        // whenever the screen comes back.
        bottomMenuHelper.handleInnerView(activity, innerView, 0);
        labLogo = fragmentHome.findViewById(R.id.labLogoImageView);
        gpsMask = fragmentHome.findViewById(R.id.gpsMask);
        // Swallows clicks while the mask is shown
        gpsMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        _timeView = fragmentHome.findViewById(R.id.digitalClock1);
        _dateView = fragmentHome.findViewById(R.id.textViewDate);
        dateContainer = fragmentHome.findViewById(R.id.date_container);
        timeContainer = fragmentHome.findViewById(R.id.time_container);
        projectContainer = fragmentHome.findViewById(R.id.projectContainer);
        _trackTextView = fragmentHome.findViewById(R.id.trackBooleanText);
        trackedTitle = fragmentHome.findViewById(R.id.tracked_title);
        trackedTime = fragmentHome.findViewById(R.id.tracked_time);
        trackedDistance = fragmentHome.findViewById(R.id.tracked_distance);
        // Starts the tracked distance at zero in the user's distance unit cut to its first two
        // characters, the same format mTracksReceiver uses for later updates.
        trackedDistance.setText(String.format("%s %s", "0.00",
                Utils.getPreferredDistanceUnit(activity).substring(0, 2)));
        projectButton = fragmentHome.findViewById(R.id.project_button);
        projectsHorizontalRecycler = fragmentHome.findViewById(R.id.projectsHorizontalRecycler);

        // Project controls need the current user's id, so they are only built when someone is
        // signed in; onResume repeats this.
        if (User.getCurrentUser(activity) != null) {
            setProjectContainer();
        }
        EdgeToEdgeUtil.insetEdges(linLayout, true, false);
        EdgeToEdgeUtil.padBottomBar(innerView);
        // Tracking starts enabled and remembered as enabled; testPermittedDate may turn the
        // effective value off later for old start times.
        trackBoolean = true;
        trackInitialState = true;
        trackInfo = fragmentHome.findViewById(R.id.trackInfo);
        trackInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialogUtils.materialAlert(
                        activity,
                        activity.getString(R.string.record_track_info_title),
                        activity.getString(R.string.record_track_info_text));
            }
        });
        // Reset Date Button
        resetButton = fragmentHome.findViewById(R.id.resetDateTime);
        // Hidden until the date or time differs from now; testPermittedDate shows it.
        resetButton.setVisibility(View.INVISIBLE);
        // Adjust Date Buttons
        adjustMinusMinute = fragmentHome.findViewById(R.id.adjustTimeLeftButton);
        adjustPlusMinute = fragmentHome.findViewById(R.id.adjustTimeRightButton);
        // The plus-minute button starts in the hint colour with no border because the time starts
        // at now and cannot move into the future.
        adjustPlusMinute.setColorFilter(
                activity.getResources().getColor(R.color.base_color_icon_hint),
                PorterDuff.Mode.SRC_IN);
        adjustPlusMinute.setBackground(null);
        // Set the formatted date
        _dateView.setText(ddf.format(new Date()));

        // The clock must run before resetGcalendarObjects, and gCalendar must exist before any
        // listener below is tapped, since every one of them reads it.
        startTimerThread();
        resetGcalendarObjects();
        adjustMinusMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This change is overwritten by setTimeFromAdjustment, because calFromString
                // resets gCalendar's hour and minute from the clock text and then steps the same
                // object. Example: clock "10:30" leads to gCalendar 10:29 and the text "10:29".
                gCalendar.add(Calendar.MINUTE, -1);
                setTimeFromAdjustment(false);
                testPermittedDate();
                // reset the plus minute button to normal (grey)
                adjustPlusMinute.setColorFilter(
                        activity.getResources().getColor(R.color.base_color_text_weak),
                        PorterDuff.Mode.SRC_IN);
                adjustPlusMinute.setBackground(getResources().getDrawable(
                        R.drawable.border_circle_grey_unfilled));
            }
        });
        adjustPlusMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward one minute only to test whether the result is still in the past;
                // if not, the step is undone and a snackbar refuses future times.
                gCalendar.add(Calendar.MINUTE, +1);
                if (gCalendar.getTime().before(new Date())) {
                    // The second add is replaced inside setTimeFromAdjustment, which rebuilds
                    // gCalendar from the clock text plus one minute; e.g. "10:29" becomes 10:30.
                    gCalendar.add(Calendar.MINUTE, +1);
                    setTimeFromAdjustment(true);
                    testPermittedDate();
                } else {
                    gCalendar.add(Calendar.MINUTE, -1);
                    Snackbar.make(getView(), R.string.no_future_date_time, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonAction();
            }
        });

        // On Click listener for Date picker
        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDatePicker datePicker =
                        MaterialDatePicker.Builder.datePicker()
                                .setTitleText(R.string.select_date)
                                .setSelection(gCalendar.getTimeInMillis())
                                .build();
                datePicker.show(getParentFragmentManager(), null);
                // Set a Positive button click listener
                datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Object>() {
                    @Override
                    public void onPositiveButtonClick (Object selection) {
                        // The picker returns UTC midnight of the picked day, so the fields are
                        // read in UTC. In a zone west of UTC, reading that instant in local time
                        // would give the previous day.
                        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        utc.setTime(new Date((Long) selection));
                        // Set the date from picker to the gCalendar object
                        gCalendar.set(Calendar.YEAR, utc.get(Calendar.YEAR));
                        gCalendar.set(Calendar.MONTH, utc.get(Calendar.MONTH));
                        gCalendar.set(Calendar.DATE, utc.get(Calendar.DATE));
                        // Format and display it.
                        _dateView.setText(ddf.format(gCalendar.getTime()));
                        testPermittedDate();
                    }
                });
            }
        });

        // On Click listener for Time picker
        timeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setHour(gCalendar.get(Calendar.HOUR_OF_DAY))
                        .setMinute(gCalendar.get(Calendar.MINUTE))
                        .setTitleText(R.string.select_time)
                        .build();
                timePicker.show(getParentFragmentManager(), null);
                // Set a Positive button click listener
                timePicker.addOnPositiveButtonClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        // Set the time from picker to the gCalendar object
                        gCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        gCalendar.set(Calendar.MINUTE, timePicker.getMinute());
                        // Seconds and milliseconds are cleared so sameTime and the comparison with
                        // permittedTimePeriod work at whole-minute precision.
                        gCalendar.set(Calendar.SECOND, 0);
                        gCalendar.set(Calendar.MILLISECOND, 0);
                        // Format and display it.
                        _timeView.setText(hdf.format(gCalendar.getTime()));
                        // Stops the live clock so the picked time stays on screen.
                        clockBooleanCancelled = true;
                        testPermittedDate();
                    }
                });
            }
        });

        rapidStart = fragmentHome.findViewById(R.id.rapidstart_button);
        rapidStartTracks = fragmentHome.findViewById(
                R.id.rapidstart_button_in_tracks);
        // The lowercased string with its first letter capitalised becomes the button label.
        String buttonString = StringUtils.capitalize(activity
                .getString(R.string.view_caps).toLowerCase());
        rapidStartTracks.setText(buttonString);
        // Chooses between the normal start controls and the live-track controls before the rest of
        // the screen is wired.
        updateStartButtonState();
        trackSwitch = fragmentHome.findViewById(R.id.record_track_switch_button);
        trackBooleanContainer = fragmentHome.findViewById(R.id.trackBooleanContainer);
        trackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on needs no confirmation and is applied at once.
                if (b) {
                    // On => On condition
                    trackSwitchAction(b);
                } else {
                    // Prompt only on => Off condition when it is a current time.
                    // Doing any of the time changes OFF and track will not prompt.
                    if (!gCalendar.before(permittedTimePeriod)){
                        showTrackWarning();
                    }
                }
            }
        });
        rapidStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rapidStartContent();
            }
        });
        rapidStartTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a track is running the secondary button opens the live checklist instead
                // of starting a new one.
                activity.startActivity(Utils.gotoLiveCheckList(activity));
            }
        });
        handleBlueBubbles();
        return fragmentHome;
    }

    /**
     * Shows the navigation tooltip once per install: the preference flag is written as soon as the
     * tooltip is shown, so it never appears again even if it was not read. It closes on a touch or
     * after 10000 ms and is at most 100 px narrower than the screen.
     */
    private void handleBlueBubbles() {
        if (!prefs.getBoolean("PACK_SIDE_NAV_BUBBLE_SEEN", false)) {
            Tooltip.make(
                    activity,
                    new Tooltip.Builder(101)
                            .anchor(navMenu, Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false), 10000L)
                            .text(activity.getString(R.string.bubble_pack_nav_bar_text))
                            .maxWidth(metrics.widthPixels - 100)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .withArrow(true)
                            .withOverlay(true)
                            .build()).show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PACK_SIDE_NAV_BUBBLE_SEEN", true);
            editor.apply();
        }
    }

    /**
     * Records a confirmed track choice in both the effective flag and the remembered choice, and
     * greys the label when tracking is off.
     */
    private void trackSwitchAction(boolean b) {
        trackBoolean = b;
        trackInitialState = b;
        if (b) {
            _trackTextView.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
        } else {
            _trackTextView.setTextColor(activity.getResources().getColor(R.color.base_color_interactive_on_primary_disabled));
        }

    }

    /**
     * Returns the screen to "start now": clears past-date state, shows today's date, rebuilds the
     * calendars, restarts the live clock and restyles the controls. clockBooleanCancelled must be
     * cleared before startTimerThread, or the new loop would exit at once.
     */
    private void resetButtonAction() {
        pastDate = false;
        pastDateLocation = null;
        _dateView.setText(ddf.format(new Date()));
        resetGcalendarObjects();
        clockBooleanCancelled = false;
        startTimerThread();
        testPermittedDate();
    }

    /**
     * Rebuilds gCalendar, permittedTimePeriod and currentDay from the current moment. Example: at
     * 14:30:45 gCalendar becomes 14:30:00.000 and permittedTimePeriod 14:20:00.000.
     */
    private void resetGcalendarObjects(){
        gCalendar = new GregorianCalendar();
        permittedTimePeriod = new GregorianCalendar();
        gCalendar.set(Calendar.SECOND, 0);
        gCalendar.set(Calendar.MILLISECOND, 0);
        permittedTimePeriod.set(Calendar.SECOND, 0);
        permittedTimePeriod.set(Calendar.MILLISECOND, 0);
        permittedTimePeriod.add(Calendar.MINUTE, TIME_DIFFERENCE_ALLOWED);
        currentDay = new GregorianCalendar();
    }

    /**
     * Last gate before location lookup. The progress indicator is shown first, and a start time
     * later than now is refused with a dialog that resets to the current time. This is also the
     * callback run after the battery saver dialog.
     */
    public void validateTimeAndStartChecklist () {
        // Start Progress dialog or circle.
        ((HomeActivity) getActivity ()).showProgress ();
        // The live clock or hand edits can leave gCalendar ahead of now; such a start is refused
        // here.
        if (gCalendar.getTime(). after(new Date ())) {
            ((HomeActivity) getActivity ()).closeProgress ();
            MaterialDialogUtils.materialAlert(activity,
                    R.string.submission_warning_future_date_title,
                    R.string.no_future_date_time,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset to current date and time on click of OK
                            dialog.dismiss();
                            resetButtonAction();
                        }
                    });
        } else {
            startChecklist();
        }
    }

    private void startChecklist() {
        // Within the shown code pastDateLocation is only ever set to null, so this branch closes
        // the progress indicator and asks for a fresh fix.
        if (pastDateLocation == null) {
            // close progress dialog for current time location determined.
            ((HomeActivity) getActivity ()).closeProgress ();
            rapidStart();
        } else {
            processGPSfix(pastDateLocation);
        }
    }

    private void rapidStart() {
        startLocationServices();
    }

    /**
     * First refusal of the fine-location permission triggers the system request; later attempts
     * show the precise-location warning instead of asking again. With the permission held, the fix
     * starts at once.
     */
    private void startLocationServices() {
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) {
                LocationUtils.showPrecisePermissionWarning(activity);
            } else {
                permissionRequested = true;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        } else {
            setupLocationTracker();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only one permission is requested, so at most one grant reaches this loop and the
            // tracker starts at most once per result.
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    setupLocationTracker();
                }
            }
        }
    }

    /**
     * Shows an indefinite, cancellable snackbar and a click-blocking mask, then asks the fused
     * provider for a single high-accuracy fix. Every outcome (null location, failure, cancel) ends
     * by closing the request and hiding the mask.
     */
    private void setupLocationTracker() {
        determiningLocation = Snackbar.make(linLayout,
                R.string.determining_position,
                Snackbar.LENGTH_INDEFINITE);
        determiningLocation.setAction(activity.getString(R.string.cancel),
                new CancelSnackBarListener());
        determiningLocation.show();
        gpsMask.setVisibility(View.VISIBLE);
        fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(activity);
        cancellationTokenSource = new CancellationTokenSource();
        // check Permissions before call
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient
                    .getCurrentLocation(
                            Priority.PRIORITY_HIGH_ACCURACY,
                            cancellationTokenSource.getToken())
                    .addOnSuccessListener(activity,
                            new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // GPS location received
                            if (location != null) {
                                // The callback can arrive after the fragment has left its
                                // activity, so the snackbar text is only changed while the
                                // fragment is attached.
                                if (isAdded()) {
                                    determiningLocation.setText(gpsWaiting);
                                }
                                BirdingLocation locationFound =
                                        LocationUtils.getAutoSelectedLocation(activity, location);
                                // The auto-selected location is saved before branching, so both
                                // the past-date chooser and the checklist path receive a stored
                                // record.
                                locationFound.save();
                                // For a past date the fix only seeds the location chooser, so the
                                // GPS request is closed here. The current-time path keeps it until
                                // the snackbar is closed in setupRapidChecklist or
                                // getNoPackBottomSheet.
                                if (pastDate) {
                                    LocationUtils.closeGPS_Actions(
                                            cancellationTokenSource,
                                            activity,
                                            determiningLocation);
                                    gpsMask.setVisibility(View.GONE);
                                    selectLocationForPastDate(locationFound);
                                } else processGPSfix(locationFound);
                            } else {
                                // A successful call with a null location means no fix was
                                // available; it is handled the same way as a failure.
                                Log.d("No current location could be found");
                                LocationUtils.closeGPS_Actions(
                                        cancellationTokenSource,
                                        activity,
                                        determiningLocation);
                                gpsMask.setVisibility(View.GONE);
                                showGPSnotFoundWarning();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("Failed to find current location");
                            LocationUtils.closeGPS_Actions(
                                    cancellationTokenSource,
                                    activity,
                                    determiningLocation);
                            gpsMask.setVisibility(View.GONE);
                            showGPSnotFoundWarning();
                        }
                    });
        }
    }

    private void showRecentAndCountryCentroids() {
        Intent intent = new Intent(activity, PacksNoGPSActivity.class);
        // Request code 100 identifies this screen's result in the host activity; the result is not
        // handled here.
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Re-enables the start button, then builds a checklist from the nearest centroid whose
     * installed data covers the location. With no such centroid the lookup throws
     * NoSuchElementException and the no-pack sheet is shown instead.
     */
    private void processGPSfix(BirdingLocation loc) {
        manuallyOverrideStartButtonState(false);
        // Without an installed pack for this location, offer the no-pack options
        try {
            setupRapidChecklist(Utils.getNearestCentroidImproved(loc, true),
                    loc, true);
        } catch (NoSuchElementException nsee) {
            getNoPackBottomSheet(loc);
        }
    }

    /**
     * Turns a centroid picked without GPS into a saved BirdingLocation at the centroid's
     * coordinates, owned by the current user and given a random "RS_CENTROID" id with a five-digit
     * suffix, then starts a checklist through the non-GPS (country data) path.
     */
    public void processNoGPS(Centroid centroid) {
        BirdingLocation bLoc = new BirdingLocation();
        bLoc.latitude = centroid.getLat();
        bLoc.longitude = centroid.getLng();
        bLoc.setUser(User.getCurrentUser(activity));
        bLoc.setAutoSelectedName(activity.getString(R.string.auto_selected_location));
        bLoc.locationID = "RS_CENTROID" + NumberUtils.randomWithRange(10000, 99999);
        bLoc.save();
        setupRapidChecklist(centroid, bLoc, false);
    }

    /**
     * Offers three choices after a failed fix: pick a recent or country location, try again
     * through startChecklist, or cancel. Every choice and any dismissal re-enable the start
     * button.
     */
    public void showGPSnotFoundWarning() {
        noGPSBottomSheet = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().
                inflate(R.layout.gps_no_signal_warning, null);
        TextView gpsOffRecents = view.findViewById(R.id.gpsOffChooseLocation);
        TextView gpsOffTryAgain = view.findViewById(R.id.gpsOffTryAgain);
        TextView gpsOffCancel = view.findViewById(R.id.gpsOffCancel);

        gpsOffRecents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noGPSBottomSheet.dismiss();
                manuallyOverrideStartButtonState(false);
                showRecentAndCountryCentroids();
            }
        });

        gpsOffTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manuallyOverrideStartButtonState(false);
                noGPSBottomSheet.dismiss();
                startChecklist();
            }
        });

        gpsOffCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manuallyOverrideStartButtonState(false);
                noGPSBottomSheet.dismiss();
            }
        });
        noGPSBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                manuallyOverrideStartButtonState(false);
            }
        });

        noGPSBottomSheet.setContentView(view);
        // Peek height 0 with STATE_EXPANDED makes the sheet open fully instead of stopping
        // half-way.
        BottomSheetBehavior behavior =
                BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
        // Showing a dialog on a finishing activity would leak its window, so it is skipped then.
        if (!activity.isFinishing()) {
            if (noGPSBottomSheet != null) {
                noGPSBottomSheet.show();
            }
        }
    }

    /**
     * Confirmation sheet for turning tracking off. It cannot be cancelled by touching outside or
     * pressing back, so one of the two buttons always sets both the switch and the stored track
     * flags.
     */
    public void showTrackWarning() {
        trackOffBottomSheet = new BottomSheetDialog(activity);
        View view = getActivity().getLayoutInflater().
                inflate(R.layout.track_off_warning, null);
        TextView trackBackTo = view.findViewById(R.id.trackWarningCancel);
        MaterialButton trackOffConfirm = view.findViewById(R.id.trackWarningAccept);
        trackBackTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching back on goes through the switch listener too; trackSwitchAction is
                // called here as well so the flags are set even when the checked state does not
                // change.
                trackSwitch.setChecked(true);
                trackSwitchAction(true);
                trackOffBottomSheet.dismiss();
            }
        });
        trackOffConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackSwitch.setChecked(false);
                trackSwitchAction(false);
                trackOffBottomSheet.dismiss();
            }
        });
        trackOffBottomSheet.setContentView(view);
        trackOffBottomSheet.setCanceledOnTouchOutside(false);
        trackOffBottomSheet.setCancelable(false);
        BottomSheetBehavior behavior =
                BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
        if (!activity.isFinishing()) {
            if (trackOffBottomSheet != null) {
                trackOffBottomSheet.show();
            }
        }
    }

    /**
     * Cancel action of the "determining position" snackbar: it closes the pending location
     * request, hides the click mask and re-enables the start button.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d("Cancelled Snackbar");
            manuallyOverrideStartButtonState(false);
            LocationUtils.closeGPS_Actions(
                    cancellationTokenSource, activity, determiningLocation);
            gpsMask.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when no installed pack covers the location. "Baseline" looks up the nearest centroid
     * with the second argument false and starts a checklist with it; "local pack" opens the packs
     * screen with this location and request code 1. Any dismissal re-enables the start button.
     */
    public void getNoPackBottomSheet(BirdingLocation selectedLocation){
        // The location request ends here on this path, so the snackbar and mask must go before the
        // sheet appears.
        closeSnackbar();
        noPackBottomSheet = new BottomSheetDialog(getActivity());
        View view = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_no_pack_installed, null);

        TextView baseline = view.findViewById(R.id.baseline_textview);
        TextView localPack = view.findViewById(R.id.local_pack_textview);

        baseline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Centroid nearest = null;
                try {
                    nearest = Utils.getNearestCentroidImproved(
                            selectedLocation, false);
                } catch (NoSuchElementException nsee) {
                    // if exception, then there is no prefiltered baseline.
                }
                noPackBottomSheet.dismiss();
                if (nearest != null) {
                    setupRapidChecklist(nearest, selectedLocation, false);
                }
            }
        });

        localPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PacksActivity.class);
                intent.putExtra("edu.nornedor.birds.ebird.intent.extra.birding_location",
                        selectedLocation.toBundle());
                intent.putExtra("PACK_REDIRECTION", true);
                noPackBottomSheet.dismiss();
                activity.startActivityForResult(intent, 1);
            }
        });

        noPackBottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                manuallyOverrideStartButtonState(false);
            }
        });
        noPackBottomSheet.setContentView(view);
        BottomSheetBehavior behavior =
                BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);

        if (!activity.isFinishing()) {
            if (noPackBottomSheet != null) {
                noPackBottomSheet.show();
            }
        }
    }

    /**
     * Builds and saves the offline Submission for a checklist start. The start time is the
     * gCalendar date plus the hour and minute parsed from the clock text; the protocol and project
     * list are copied only when non-empty, and the device time zone id is stored with it.
     */
    private Submission returnCreatedSubmission(BirdingLocation location) {
        // cal ends up as the same object as gCalendar, because calFromString returns that shared
        // field.
        cal = calFromString(_timeView.getText().toString());
        Utilities.getPrefs(activity);
        Submission submission = new Submission();
        submission.setPortal(Portal.getPortal("EBIRD"));
        submission.setUser(User.getCurrentUser(activity));
        submission.originalLat = location.latitude;
        submission.originalLng = location.longitude;
        if (projectSelectedProtocolId.length() > 0) {
            submission.protocolId = projectSelectedProtocolId;
        }
        if (projectsList.length() > 0) {
            submission.projectsList = projectsList;

        }
        submission.setLocation(location);
        submission.startTime = cal.getTime();
        submission.timeZone = TimeZone.getDefault().getID();
        submission.offline = true;
        submission.soundId = false;
        submission.save();
        return submission;
    }

    /**
     * Finds the checklist data for a centroid (stored copy first, else unpacked from core or
     * country data according to isGps), attaches it and the frequency key to the location, creates
     * the submission and opens SubmissionActivity. Analytics events record the start, its projects
     * and the track setting.
     */
    private void setupRapidChecklist(
            Centroid selectedCentroid,
            BirdingLocation selectedLoc,
            boolean isGps) {

        // Looks for a checklist already stored under this centroid's checklist id so the pack data
        // is not unpacked again.
        Checklist chkl = SQLite.select()
                .from(Checklist.class)
                .where(Checklist$Table.checklistID
                        .eq(selectedCentroid.getChecklistId()))
                .querySingle();

        if (chkl == null) {
            if (isGps) {
                chkl = PackUtils.unpackCoreDataRow(selectedCentroid);
            } else {
                chkl = PackUtils.unpackCountryCoreDataRow(selectedCentroid);
            }
        }
        int centroidId = selectedCentroid.getFreqCacheKey();

        selectedLoc.setChecklist(chkl);
        selectedLoc.freqCacheKey = centroidId;
        selectedLoc.save();
        Submission s = returnCreatedSubmission(selectedLoc);

        intent = new Intent(activity, SubmissionActivity.class);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", s._ID);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", selectedLoc.name);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", s.offline);
        intent.putExtra("EXISTING_SUB", false);
        intent.putExtra("TRACK_ENABLED", trackBoolean);
        intent.putExtra("EDIT_MODE", false);
        // A frequency key of 0 is not passed on, so the receiving screen sees no FREQUENCY_LOCID
        // extra for it.
        if (centroidId != 0) {
            intent.putExtra("FREQUENCY_LOCID", centroidId);
        }
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", true);
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        intent.putExtra("ORIGIN", 0);

        // Length above 2 means more than an empty "[]". Example: "[12, 34]" logs project_id "12,
        // 34" and project_name as both names joined by ", ".
        if (s.projectsList != null && s.projectsList.length() > 2) {
            Bundle bundle = new Bundle();
            String replaced = s.projectsList.replaceAll("\\[|\\]", "").trim();
            bundle.putString("project_id", replaced);
            String[] array = ProjectUtils.getArrayFromProjectsString(s.projectsList);
            ArrayList<String> projectNames = new ArrayList<String>();
            for (int m = 0; m < array.length; m++) {
                projectNames.add(ProjectUtils.getNameFromProject(Integer.valueOf(array[m])));
            }
            replaced = projectNames.toString().replaceAll("\\[|\\]","").trim();
            // Names text of 100 characters or more is cut to its first 99 characters.
            if (replaced.length() >= 100){
                replaced = replaced.substring(0, 99);
            }
            bundle.putString("project_name", replaced);
            Utils.logEvent("Checklist_Started", bundle);
        } else {
            Bundle bundle = new Bundle();
            Utils.logEvent("Checklist_Started", bundle);

        }
        if (trackBoolean) {
            Utils.logEvent("Checklist_Started_Track_On", new Bundle());
        } else {
            Utils.logEvent("Checklist_Started_Track_Off", new Bundle());
        }
        // Closing the snackbar also hides the GPS mask before the next screen opens.
        closeSnackbar();
        activity.startActivity(intent);
    }

    /**
     * Marks the time as hand-set, which stops the live clock, then shows the stepped time.
     */
    private void setTimeFromAdjustment(boolean isIncrement) {
        clockBooleanCancelled = true;
        _timeView.setText(incrementTime(isIncrement));
    }

    /**
     * Parses the clock text into gCalendar, moves it one minute either way and returns it
     * formatted. The shared gCalendar moves too, which keeps it in step with the text. Example:
     * "00:00" minus one gives "23:59", and the calendar also moves back to the previous day.
     */
    private String incrementTime(boolean isIncrement) {
        Calendar cal = calFromString(_timeView.getText().toString());
        if (isIncrement) {
            cal.add(Calendar.MINUTE, 1);
        } else {
            cal.add(Calendar.MINUTE, -1);
        }
        return hdf.format(cal.getTime());
    }

    /**
     * Expects "HH:mm" with two-digit fields: characters 0–1 are the hour and 3–4 the minute. It
     * writes them into the shared gCalendar, keeps its date, clears seconds, and returns gCalendar
     * itself, not a copy.
     */
    private GregorianCalendar calFromString(String timeViewString) {
        String hour = timeViewString.substring(0, 2);
        String minute = timeViewString.substring(3, 5);
        int tempHour = Integer.parseInt(hour);
        gCalendar.set(Calendar.HOUR_OF_DAY, tempHour);
        tempHour = Integer.parseInt(minute);
        gCalendar.set(Calendar.MINUTE, tempHour);
        gCalendar.set(Calendar.SECOND, 0);
        return gCalendar;
    }

    /**
     * Each call starts a new clock thread that writes the current time into the clock text through
     * the UI thread once a second. The loop ends once clockBooleanCancelled is set or the thread
     * is interrupted.
     */
    private void startTimerThread() {
        resetButton.setVisibility(View.INVISIBLE);
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted() && !clockBooleanCancelled) {
                        activity
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _timeView
                                                .setText(hdf
                                                        .format(System
                                                                .currentTimeMillis()));
                                    }

                                });
                        // An interrupt during the sleep lands in the catch below, which restores
                        // the interrupt flag and lets the thread end.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };

        thread.start();
    }

    /**
     * True when gCalendar and the present fall in the same minute. Both are truncated to the
     * minute before GregorianCalendar.equals compares them.
     */
    private boolean sameTime() {
        gCalendar.set(Calendar.SECOND, 0);
        gCalendar.set(Calendar.MILLISECOND, 0);
        GregorianCalendar current = new GregorianCalendar();
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        if (gCalendar.equals(current)) {
            return true;
        }
        return false;
    }

    /**
     * Restyles the controls after any date or time change. A start in the current minute hides
     * reset and disables the plus button. A start earlier than permittedTimePeriod forces tracking
     * off and locks the switch; otherwise the user's remembered track choice is restored.
     */
    private void testPermittedDate(){
        boolean isSameTime = sameTime();
        if (isSameTime){
            resetButton.setVisibility(View.INVISIBLE);
            adjustPlusMinute.setColorFilter(
                    activity.getResources().getColor(R.color.base_color_icon_hint),
                    PorterDuff.Mode.SRC_IN);
            adjustPlusMinute.setBackground(null);
            // Only the same-minute case clears pastDate; the else branch leaves it as it was.
            pastDate = false;
        } else {
            resetButton.setVisibility(View.VISIBLE);
            adjustPlusMinute.setColorFilter(
                    activity.getResources().getColor(R.color.base_color_text_weak),
                    PorterDuff.Mode.SRC_IN);
            adjustPlusMinute.setBackground(getResources().getDrawable(
                    R.drawable.border_circle_grey_unfilled));
        }

        // permitted change is Time Period: 10 minutes
        if (gCalendar.before(permittedTimePeriod)){
            // Disable track (On/Off) => text gray
            trackBooleanContainer.setAlpha((float) 0.7);
            _trackTextView.setText(activity.getString(R.string.track_disabled_text));
            _trackTextView.setTextColor(activity
                    .getResources().getColor(
                            R.color.base_color_interactive_on_primary_disabled));
            // The effective flag is forced off here while trackInitialState keeps the user's
            // choice for later.
            trackBoolean = false;
            trackSwitch.setChecked(false);
            trackSwitch.setEnabled(false);
            // Year and day-of-year values are compared, and only when the start is already too old for
            // tracking. Example: today day 64 and picked day 63 sets pastDate and logs the date
            // change.
            if (gCalendar.get(Calendar.YEAR) < currentDay.get(Calendar.YEAR)
                    || (gCalendar.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)
                    && gCalendar.get(Calendar.DAY_OF_YEAR) <
                    currentDay.get(Calendar.DAY_OF_YEAR))) {
                Utils.logEvent("Date_Changed", new Bundle());
                pastDate = true;
            }
        } else {
            trackSwitch.setVisibility(View.VISIBLE);
            trackBooleanContainer.setAlpha((float) 1.0);
            _trackTextView.setText(activity.getString(R.string.track_enabled_text));
            trackSwitch.setEnabled(true);
            // Restore the track toggle to its last chosen state
            if (!trackInitialState){ // is Off
                _trackTextView.setTextColor(activity
                        .getResources().getColor(
                                R.color.base_color_interactive_on_primary_disabled));
                trackSwitch.setChecked(false);
                trackBoolean = false;
            } else {
                _trackTextView.setTextColor(activity
                        .getResources().getColor(
                                R.color.base_color_text_weak));
                trackSwitch.setChecked(true);
                trackBoolean = true;
            }
        }
    }

    /**
     * For a past date a submission is created at the fixed location first, and the location
     * chooser is opened with its id and the fix, marked PAST_DATE.
     */
    private void selectLocationForPastDate(BirdingLocation loc) {
        manuallyOverrideStartButtonState(false);
        Submission s = returnCreatedSubmission(loc);
        Intent intent = new Intent(activity, TabbedSelectLocationActivity.class);
        intent.putExtra("PAST_DATE", true);
        intent.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        intent.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", s._ID);
        intent.putExtra("edu.nornedor.birds.ebird.bundle.location", loc.getLocation());
        activity.startActivity(intent);
    }

    /**
     * A running TrackService means a checklist is already recording, so the normal start controls
     * are hidden in favour of the live-track controls.
     */
    public void updateStartButtonState() {
        boolean gpsIsRunning =
                Utils.isServiceRunning(activity, TrackService.class);
        if (gpsIsRunning) {
            primaryContainer.setVisibility(View.GONE);
            secondaryContainer.setVisibility(View.VISIBLE);
        } else {
            primaryContainer.setVisibility(View.VISIBLE);
            secondaryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Passing true disables the start button and dims it to half opacity; false restores it. The
     * calls in this fragment all pass false to re-enable it once a location attempt or sheet has
     * ended.
     */
    public void manuallyOverrideStartButtonState(boolean doNotStart) {
        if (doNotStart) {
            rapidStart.setEnabled(false);
            rapidStart.setAlpha((float) 0.5);
        } else {
            rapidStart.setEnabled(true);
            rapidStart.setAlpha((float) 1.0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateStartButtonState();
    }

    @Override
    public void onStop() {
        super.onStop();
        closeSnackbar();
    }

    /**
     * Dismisses the location snackbar and hides the click mask unless the activity is finishing.
     * It does nothing before the first location request, while the snackbar is still null.
     */
    private void closeSnackbar() {
        if (!activity.isFinishing()) {
            if (determiningLocation != null) {
                determiningLocation.dismiss();
                gpsMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each return to the screen clears any stale location snackbar, listens for track updates
     * again, and re-checks whether a track is running. Unless a past date is chosen, it also
     * resets the start time to now and rebuilds the project controls from preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        closeSnackbar();
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mTracksReceiver, new IntentFilter("tracks_update"));
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(mElapsedTimerReceiver, new IntentFilter("timer_update"));
        bottomMenuHelper.handleInnerView(activity, innerView, 0);
        updateStartButtonState();
        if (!pastDate) {
            resetButtonAction();
        }
        //Update active projects list for Projects button > Projects dialog.
        projectRememberedToggleBoolean = Utilities.getPrefs(getActivity())
                .getBoolean("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean", false);
        projectRememberedList = Utilities.getPrefs(getActivity())
                .getString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "");
        if (User.getCurrentUser(activity) != null) {
            setProjectContainer();
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receivers never touch
        // views while the screen is hidden.
        stopAllReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Also runs after onPause has already unregistered; the catch in stopAllReceivers handles
        // that second call.
        stopAllReceivers();
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    public void stopAllReceivers() {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mTracksReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mElapsedTimerReceiver);
        } catch (IllegalArgumentException iae) {
            // if neither is registered, unregisterReceiver blows up
            // as we don't care if it was registered, we can ignore
            // the exception
            Log.d(iae.getMessage());
        }
    }

    /**
     * Receives the distance of the running track in "unique_distance" (0.0 when missing) and shows
     * it in the preferred unit, abbreviated to two characters.
     */
    private BroadcastReceiver mTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            double distance = intent
                    .getDoubleExtra("unique_distance", 0.0);
            trackedDistance
                    .setText(String
                            .format("%s %s",
                                    Utils.distanceStringInPreferredUnit(
                                            distance, activity),
                                    Utils.getPreferredDistanceUnit(activity)
                                            .substring(0, 2)));
        }
    };

    /**
     * Receives elapsed track time in milliseconds under "long_time" and shows it as a duration in
     * whole seconds, e.g. 125000 ms becomes 125 seconds.
     */
    private BroadcastReceiver mElapsedTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long duration = intent.getLongExtra("long_time", 0);
            trackedTime
                    .setText(Utils.getDurationString((int) (duration / 1000), true));
        }
    };

    /**
     * Shows project controls only when the current user has active projects. With the remembered
     * toggle on and a non-empty remembered list, a horizontal list of the remembered ids still
     * found in the project table is shown. Otherwise a button opens the projects dialog. Requires
     * a signed-in user, since it reads the user's _ID.
     */
    public void setProjectContainer () {
        // if projects remembered, try to put the corresponding recyclerview for showing the
        //selected list; otherwise, retrieve a project button.
        projectRememberedToggleBoolean = Utilities.getPrefs(getActivity ())
                .getBoolean ("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean", false);
        projectRememberedList = Utilities.getPrefs(getActivity())
                .getString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "");

        boolean hasProjects = false;
        ArrayList<Project> projectsList = ProjectUtils.getAllProjects(
                "active",
                User.getCurrentUser (activity)._ID);
        if (projectsList.size() > 0) {
            hasProjects = true;
        }
        // set a proper layout dimensions for date/time to change accordingly
        // and leave space for the projects.
        setDimensions(hasProjects);
        if (hasProjects){
            projectContainer.setVisibility(View.VISIBLE);
            // A length above 2 means the stored list holds more than its empty brackets "[]".
            if (projectRememberedToggleBoolean && projectRememberedList.length() > 2) {
                ProjectUtils.getArrayFromProjectsString(projectRememberedList);
                LinearLayoutManager layoutManager = new LinearLayoutManager(
                        getActivity(),
                        LinearLayoutManager.HORIZONTAL, false);
                projectsHorizontalRecycler.setLayoutManager(layoutManager);
                projectsHorizontalRecycler.setItemAnimator(new DefaultItemAnimator());
                projectsHorizontalRecycler.setHasFixedSize(true);
                projectButton.setVisibility(View.GONE);
                projectsHorizontalRecycler.setVisibility(View.VISIBLE);
                //consolidate an ArrayList to feed the adapter after checking that the project exists
                String[] rawArray = ProjectUtils.getArrayFromProjectsString(
                        projectRememberedList);
                ArrayList<Integer> listWithOnlyActiveProjects = new ArrayList<Integer>();
                // Ids whose project row no longer exists are dropped, e.g. "[3, 9]" with no row
                // for 9 gives the adapter [3].
                for (int i = 0; i < rawArray.length; i++) {
                    Project proj = SQLite.select()
                            .from(Project.class)
                            .where(Project$Table.projId.eq((Integer.valueOf(
                                    rawArray[i].trim())))).querySingle();
                    if (proj != null) {
                        listWithOnlyActiveProjects.add(Integer.valueOf(rawArray[i].trim()));
                    }
                }
                phAdapter = new ProjectsHorizontalAdapterRecycler(listWithOnlyActiveProjects,
                        getContext(), this, false);
                projectsHorizontalRecycler.setAdapter(phAdapter);
            } else {
                projectButton.setVisibility(View.VISIBLE);
                projectsHorizontalRecycler.setVisibility(View.GONE);
                projectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //check for existence of active projects.
                        ArrayList<Project> activeProjects =
                                ProjectUtils.getAllProjects("active",
                                        User.getCurrentUser(activity)._ID);
                        if (activeProjects.size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("screen", "home");
                            Utils.logEvent("Choose_Projects_Tapped", bundle);
                            showProjectsDialog();
                        }
                    }
                });
            }
        } else { // hide the project button
            projectContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the layout weights of the date and time boxes: 150 and 170 when projects are shown, 182
     * each when not.
     */
    private void setDimensions(boolean hasProjects) {
        LinearLayout.LayoutParams dateParams = (LinearLayout.LayoutParams)
                dateContainer.getLayoutParams();
        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams)
                timeContainer.getLayoutParams();
        if( hasProjects) {
            dateParams.weight = 150;
            timeParams.weight = 170;
        } else {
            dateParams.weight = 182;
            timeParams.weight = 182;
        }
        dateContainer.setLayoutParams( dateParams );
        timeContainer.setLayoutParams( timeParams );
    }

    /**
     * Opens the projects dialog with the current track setting and the start time in epoch
     * milliseconds, built from the chosen date and the clock text.
     */
    public void showProjectsDialog () {
        ProjectsDialogFragment dialog;
        dialog = new ProjectsDialogFragment(this);
        Bundle bundle = new Bundle();
        bundle.putBoolean("tracks_on", trackBoolean);
        // calFromString also writes the clock's hour and minute into gCalendar as a side effect.
        long startTime = calFromString(_timeView.getText().toString()).getTime().getTime();
        bundle.putLong("start_time", startTime);
        dialog.setArguments(bundle);
        dialog.show(this.getActivity().getSupportFragmentManager(), ProjectsDialogFragment.TAG);
    }

    /**
     * Resolves the remembered projects before starting. With none remembered, the start runs with
     * an empty project list. One shared protocol is applied directly; several protocols that pass
     * testAgnosticProtocols start without a protocol; otherwise the protocols dialog is shown and
     * nothing starts yet. Returns false for the several-protocol cases and true otherwise.
     */
    public boolean rapidStartContent() {
        // prompt to select the projects that affect the current checklist.
        if (Utilities.getPrefs(getActivity())
                .getBoolean("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean", false)) {
            if (Utilities.getPrefs(getActivity())
                    .getString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "").length() > 2) {
                projectRememberedList = Utilities.getPrefs(getActivity())
                        .getString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "");
                String[] array = ProjectUtils.getArrayFromProjectsString(projectRememberedList);
                // check if the project list belongs to one or multiple protocols, please note that it is possible
                // to have an "x" number of projects that are unique for one protocol.
                ArrayList<String> protocols = ProjectUtils.getUniqueProtocolsFromMultipleProjects(array);
                // Example: remembered "[3, 7]" where both projects use the same protocol leaves
                // one entry, which becomes the submission's protocol.
                if (protocols.size() == 1) {
                    // Use this "projects list" setter to assign later to this submission instance
                    projectsList = projectRememberedList;
                    projectSelectedProtocolId = protocols.get(0); //just the one id.
                    finishRapidStart();
                } else {
                    // check it is project agnostic, then proceed further without opening
                    // showProtocolsFragment.
                    boolean isProjectAgnostic = ProjectUtils.testAgnosticProtocols(protocols);
                    if (isProjectAgnostic) {
                        projectsList = projectRememberedList;
                        finishRapidStart();
                    } else {
                        // open the protocol dialog fragment with the list of protocols to select
                        ArrayList<Integer> projectsIdsList = new ArrayList<Integer>();
                        for (int m = 0; m < array.length; m++) {
                            // Ids are trimmed because the split pieces of "[3, 7]" can keep their
                            // leading spaces.
                            projectsIdsList.add(Integer.valueOf(array[m].trim()));
                        }
                        // there is a case where there is multiple protocols, so if there are more than one protocol
                        // the user should select one via a dialog fragment.
                        showProtocolsDialog(protocols, projectsIdsList);
                    }
                    return false;
                }
            } else {
                projectsList = "";
                finishRapidStart();
            }
        } else {
            projectsList = "";
            finishRapidStart();
        }
        return true;
    }

    /**
     * Runs the start checks in order: GPS must be on, then the battery saver warning may
     * interrupt. Either check that shows something ends the call; the battery dialog continues
     * into validateTimeAndStartChecklist itself.
     */
    public void finishRapidStart() {
        if (handleDisabledGps()) {
            return;
        }
        if (handleBatterySaverWarning()) {
            return;
        }
        validateTimeAndStartChecklist();
    }

    private boolean handleDisabledGps() {
        if (!LocationUtils.isGPSEnabled(activity)) {
            LocationUtils.showNoGPSwarning(activity);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the battery saver dialog was actually shown. With no usable host
     * activity it returns false, so the start continues without the warning.
     */
    private boolean handleBatterySaverWarning() {
        if (!shouldShowBatterySaverWarning()) return false;

        FragmentActivity host = getActivity();
        if (host == null || host.isFinishing() || host.isDestroyed()) {
            return false;
        }

        batterySaverWarningController.showDialog(
                host,
                this::validateTimeAndStartChecklist
        );
        return true;
    }

    /**
     * The view model decides from three inputs: whether tracking is on, whether battery saver is
     * on, and whether the user has already dismissed the warning.
     */
    private boolean shouldShowBatterySaverWarning() {
        return homeViewModel.shouldShowBatterySaverWarning(
                trackBoolean,
                BatteryUtilsKt.isBatterySaverEnabled(requireContext()),
                batterySaverWarningController.isWarningDismissed(requireContext())
        );
    }

    /**
     * Opens the protocol chooser from the home screen with the candidate protocols, the project
     * ids, the track setting and the start time in epoch milliseconds. The null first argument is
     * the value used when opening from this screen.
     */
    public void showProtocolsDialog (ArrayList<String> protocolsList, ArrayList<Integer> projectsIdsList) {
        ProtocolsDialogFragment dialog;
        //pass a null list when instantiated from the Home Screen
        dialog = new ProtocolsDialogFragment(
                null, protocolsList, this);
        Bundle bundle = new Bundle();
        bundle.putBoolean("tracks_on", trackBoolean);
        long startTime = calFromString(_timeView.getText().toString()).getTime().getTime();
        bundle.putLong("start_time", startTime);
        bundle.putIntegerArrayList("projects", projectsIdsList);
        dialog.setArguments(bundle);
        dialog.show(this.getActivity().getSupportFragmentManager(), ProtocolsDialogFragment.TAG);
    }

}
