/*
 * The form of the location name and date screen: the location's name, the checklist's start date
 * and time, and the button that starts the checklist. The activity hands it the location and the
 * submission's state; it reports name edits back through LocationNameAndDateSelectionFragmentInterface.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.LocationNameAndDateSelectionActivity;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The setters may run before the view exists; updateViews pushes their values into the widgets
 * once onCreateView builds them.
 */
public class LocationNameAndDateSelectionFragment extends Fragment {

    /**
     * Implemented by the hosting activity to hear name edits; any other activity gets none.
     */
    public interface LocationNameAndDateSelectionFragmentInterface {
        void onNameChanged(String name);
    }

    /**
     * Bundle keys, so the start time and submission id survive recreation.
     */
    private static final String STATE_START = "start_time";
    private static final String STATE_SUB_ID = "sub_id";

    /**
     * Starts at construction time, with seconds and milliseconds zeroed by the constructor.
     */
    private final GregorianCalendar startTime = new GregorianCalendar();
    private BirdingLocation birdingLocation;
    private long subId;
    private boolean offline;
    private boolean existingSub;
    private boolean tracksEnabled;

    /**
     * Null until onCreateView; updateViews checks nameField before using any of them.
     */
    private EditText nameField;
    private Button dateButton;
    private Button timeButton;

    /**
     * Example: built at 10:42:37.512, the start becomes 10:42:00.000.
     */
    public LocationNameAndDateSelectionFragment() {
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The view is built in code: a name field, date and time buttons and the start button.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before the views are built, so the updateViews call at the end shows the saved
        // minute; each default keeps the current value when a key is missing.
        if (savedInstanceState != null) {
            startTime.setTimeInMillis(savedInstanceState.getLong(STATE_START, startTime.getTimeInMillis()));
            subId = savedInstanceState.getLong(STATE_SUB_ID, subId);
        }
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for this device's density.
        int padding = Utilities.dpToPx(16, requireContext());
        form.setPadding(padding, padding, padding, padding);

        nameField = new EditText(requireContext());
        nameField.setHint(R.string.location);
        nameField.setSingleLine(true);
        form.addView(nameField);

        dateButton = new Button(requireContext());
        // The buttons show the date and time themselves, so the content description tells what
        // they do.
        dateButton.setContentDescription(getString(R.string.select_date));
        form.addView(dateButton);

        timeButton = new Button(requireContext());
        timeButton.setContentDescription(getString(R.string.select_time));
        form.addView(timeButton);

        Button startButton = new Button(requireContext());
        startButton.setText(R.string.start_checklist);
        form.addView(startButton);

        // afterTextChanged also fires when updateViews sets the text, so the activity hears the
        // shown name as well as typing.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // instanceof is false for a null activity, so an edit after the fragment is
                // detached is dropped.
                if (getActivity() instanceof LocationNameAndDateSelectionFragmentInterface) {
                    ((LocationNameAndDateSelectionFragmentInterface) getActivity()).onNameChanged(s.toString());
                }
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks and the start belong to the activity; under another activity the
                // button does nothing.
                if (getActivity() instanceof LocationNameAndDateSelectionActivity) {
                    ((LocationNameAndDateSelectionActivity) getActivity()).validateTimeAndStartChecklist();
                }
            }
        });
        // Fills the new widgets with what the setters stored earlier.
        updateViews();
        return form;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_START, startTime.getTimeInMillis());
        outState.putLong(STATE_SUB_ID, subId);
    }

    /**
     * The chosen start, to the minute.
     */
    public Date getGCalStartTime() {
        // Calendar.getTime gives a new Date, so changing it does not move the fragment's start.
        return startTime.getTime();
    }

    public void setDateTime(Date date) {
        // A null date keeps the current start; the views are refreshed either way.
        if (date != null) {
            startTime.setTime(date);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
        }
        updateViews();
    }

    /**
     * Shows the location's name for editing; edits go back through onNameChanged.
     */
    public void setBirdingLocation(BirdingLocation birdingLocation) {
        this.birdingLocation = birdingLocation;
        updateViews();
    }

    /**
     * No widget shows the id, so nothing is refreshed.
     */
    public void setSub_id(long subId) {
        this.subId = subId;
    }

    /**
     * An offline checklist starts at an unnamed place, so its name is selected for typing over.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
        updateViews();
    }

    public void setExistingSub(boolean existingSub) {
        this.existingSub = existingSub;
        updateViews();
    }

    /**
     * A new checklist that records a track starts now, so its date and time cannot be changed.
     */
    public void setTracksEnabled(boolean tracksEnabled) {
        this.tracksEnabled = tracksEnabled;
        updateViews();
    }

    public void setLocationNameFocus() {
        // Before the view is built there is nothing to focus.
        if (nameField != null) {
            nameField.requestFocus();
        }
    }

    /**
     * The setters may run before the view exists (the fragment comes from the layout); the view
     * then takes their values when it is built.
     */
    private void updateViews() {
        if (nameField == null) {
            return;
        }
        // A missing location or name shows an empty field.
        String name = birdingLocation == null || birdingLocation.name == null ? "" : birdingLocation.name;
        // Writing the same text again would fire the watcher and move the cursor, so the field is
        // set only when it differs.
        if (!name.equals(nameField.getText().toString())) {
            nameField.setText(name);
        }
        if (offline) {
            nameField.setSelectAllOnFocus(true);
        }
        // Shown in the device's medium date format and its 12- or 24-hour time format.
        dateButton.setText(DateFormat.getMediumDateFormat(requireContext()).format(startTime.getTime()));
        timeButton.setText(DateFormat.getTimeFormat(requireContext()).format(startTime.getTime()));
        // Cases: an existing checklist is always editable; a new one is editable without tracks
        // and locked with them.
        boolean editable = existingSub || !tracksEnabled;
        dateButton.setEnabled(editable);
        timeButton.setEnabled(editable);
    }

    private void pickDate() {
        // Opens on the current date; Calendar months count from 0, as the picker's do.
        new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Changes only the date; hour and minute are kept, seconds stay zero.
                startTime.set(year, month, dayOfMonth);
                updateViews();
            }
        }, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        new TimePickerDialog(requireContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Changes only the time of day; the date is kept.
                startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTime.set(Calendar.MINUTE, minute);
                updateViews();
            }
        }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(requireContext())).show();
    }
}
