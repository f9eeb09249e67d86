/*
 * Drives a five-tab bottom bar inside whatever activity layout is passed in. handleInnerView looks
 * up each tab's icon, label and container and paints the selected tab in primary colours and the
 * rest in the weak icon colour. It then attaches click listeners that log an event where one is
 * defined and start the target activity, with different intent flags and finishing rules per
 * branch. It also refreshes the checklist badge. The badge TextView is kept in a static field that
 * handleInnerView sets and updateCheckListBadgeCount reads, so the badge can only be updated after
 * handleInnerView has bound a view. isLocationServiceEnabled stands apart and only queries the
 * system LocationManager.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SettingsTabActivity;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

// This class is created  to manage the UI state of the menu. It accepts a parameter to set a view as
// the selected view. This class also does all the on click management
// If a new screen is to be added to the tab bar of the application, this is the place to do it.
public class BottomMenuHelper {

    /**
     * Static, so it is shared by every instance and always points at the badge of the view bound
     * most recently. It is null until handleInnerView first runs.
     */
    private static TextView checklistBadgeCounter;

    // Handles the state of the bottom menu bar.
    //
    // |------------------------------------------------------------------|
    // | startActivity | myChecklists | exploration | my eBird | settings |
    // |------------------------------------------------------------------|
    //
    // innerView selects the highlighted tab: 0 startActivity, 1 myChecklists, 2 exploration,
    // 3 my eBird, anything else settings. Each tab is an icon and a text inside a container;
    // clicking the container triggers the switch.
    public void handleInnerView(Activity activity, View loadedView, final int innerView) {
        // first to fifth are the tab icons and sixth to tenth the tab labels, both in on-screen
        // order from the start tab to the settings tab.
        ImageButton first = loadedView.findViewById(R.id.startActivityButton);
        ImageButton second = loadedView.findViewById(R.id.button_my_checklists_image);
        ImageButton third = loadedView.findViewById(R.id.button_explore_image);
        ImageButton fourth = loadedView.findViewById(R.id.button_my_ebird_image);
        ImageButton fifth = loadedView.findViewById(R.id.button_settings_image);

        // Show the attention badge if and only if a pack has an update available.
        ImageView myChecklistBadge = loadedView.findViewById(R.id.needsAttention);
        if (PackUtils.packWithUpdateAvailableFlag()) {
            myChecklistBadge.setVisibility(View.VISIBLE);
        } else {
            myChecklistBadge.setVisibility(View.GONE);
        }


        TextView sixth = loadedView.findViewById(R.id.startActivityText);
        TextView seventh = loadedView.findViewById(R.id.checklistText);
        TextView eighth = loadedView.findViewById(R.id.exploreText);
        TextView ninth = loadedView.findViewById(R.id.myebirdText);
        TextView tenth = loadedView.findViewById(R.id.settingsText);

        LinearLayout startActivityContainer = loadedView.findViewById(R.id.bottomMenuStartContainer);
        LinearLayout checkListActivityContainer = loadedView.findViewById(R.id.bottomMenuChecklistsContainer);
        LinearLayout myebirdContainer = loadedView.findViewById(R.id.bottomMenuMyEbirdContainer);
        LinearLayout exploreContainer = loadedView.findViewById(R.id.bottomMenuExploreContainer);
        LinearLayout settingsContainer = loadedView.findViewById(R.id.bottomMenuSettingsContainer);
        // Assigned before any branch runs, so the updateCheckListBadgeCount call inside each
        // branch writes to this view's badge and not to one from an earlier screen.
        checklistBadgeCounter = loadedView.findViewById(R.id.badge_checklist_count);
        // In this branch the start container gets no listener, so tapping the selected tab keeps
        // whatever listener the view already had, if any.
        if (innerView == 0 ) {
            // start activity button is selected as the selected view, highlight the start activity button
            first.setImageDrawable(activity.getDrawable(R.drawable.ic_submit_filled));

            // checklist icon
            second.setImageDrawable(activity.getDrawable(R.drawable.ic_checklist_24));

            // turn the drawable to gray/grey
            third.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);

            // My eBird icons.
            fourth.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_user));

            // settings icon
            fifth.setImageDrawable(activity.getDrawable(R.drawable.ic_cog));

            // Labels follow one rule in every branch: the selected tab's text uses the primary
            // default colour and the other four use the weak icon colour.
            sixth.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
            seventh.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            eighth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            ninth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));

            tenth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            // Starting the target activity without finishing this one leaves the current screen on
            // the back stack, so Back returns here.
            checkListActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Checklist_Button_Clicked", bundle);
                    Intent intent;
                    intent = new Intent(activity, MyChecklistsTabbedActivity.class);
                    activity.startActivity(intent);
                }
            });
            // Called on every handleInnerView pass whatever the tab, so the count is re-read from
            // the database each time the bar is bound.
            updateCheckListBadgeCount(activity);

            // Explore
            exploreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Explore_Button_Clicked", bundle);

                    Intent intent = new Intent(activity, ExploreActivityV2.class);
                    activity.startActivity(intent);
                }
            });

            myebirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Button_Clicked", bundle);

                    Intent intent = new Intent(activity, MyEbirdExoticsActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MyEbirdExoticsActivity in the
                    // task: activities above it are closed and it receives the intent instead of a
                    // new copy being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });

            // Settings
            settingsContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Unlike the other tabs, opening settings logs no event in any branch.
                    Intent intent = new Intent(activity, SettingsTabActivity.class);
                    activity.startActivity(intent);

                }

            });
        } else if (innerView == 1) {
            // my checklist activity is selected as the selected button, highlight the myChecklist part

            // submit icon
            first.setImageDrawable(activity.getDrawable(R.drawable.ic_submit_24));

            // Only the checklist icon uses its filled drawable here. The other icons use their
            // outline forms.
            second.setImageDrawable(activity.getDrawable(R.drawable.ic_checklist_fill_m3));

            // turn the drawable to gray/grey
            third.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);

            // My eBird icons.
            fourth.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_user));

            // settings icon
            fifth.setImageDrawable(activity.getDrawable(R.drawable.ic_cog));

            sixth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            seventh.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));

            eighth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            ninth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            tenth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));

            // go back to submit page
            startActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // getPreferences returns the preference file private to the calling activity,
                    // so this write goes to whichever activity hosts the bar. apply updates memory
                    // at once and writes to disk in the background.
                    SharedPreferences sharedPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("TABBED_CHECKLIST_TAB", 0);
                    editor.apply();
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // REORDER_TO_FRONT brings an existing HomeActivity to the top of the task
                    // instead of starting a second one. Only the checklists and explore branches
                    // also reset the stored tab to 0 before doing this.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            });

            updateCheckListBadgeCount(activity);

            // already on my checklists, nothing to do
            checkListActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                }

            });

            //Explore
            exploreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Explore_Button_Clicked", bundle);

                    Intent intent = new Intent(activity, ExploreActivityV2.class);
                    activity.startActivity(intent);
                }
            });

            //My eBird
            myebirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Button_Clicked", bundle);

                    Intent intent = new Intent(activity, MyEbirdExoticsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });

            // Settings
            settingsContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent intent = new Intent(activity, SettingsTabActivity.class);
                    activity.startActivity(intent);

                }

            });

        } else if (innerView == 2) {
            //explore activity is selected as the selected button, highlight the exploration icon

            // submit icon
            first.setImageDrawable(activity.getDrawable(R.drawable.ic_submit_24));

            // checklist icon
            second.setImageDrawable(activity.getDrawable(R.drawable.ic_checklist_24));

            // turn the drawable to primary
            third.setColorFilter(activity.getResources().getColor(R.color.base_color_primary_weak), PorterDuff.Mode.SRC_IN);

            // My eBird icons.
            fourth.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_user));

            // settings icon
            fifth.setImageDrawable(activity.getDrawable(R.drawable.ic_cog));

            sixth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            seventh.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            eighth.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
            ninth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            tenth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));

            // go back to submit page
            startActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    SharedPreferences sharedPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("TABBED_CHECKLIST_TAB", 0);
                    editor.apply();

                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            });

            checkListActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Checklist_Button_Clicked", bundle);

                    Intent intent;
                    intent = new Intent(activity, MyChecklistsTabbedActivity.class);
                    activity.startActivity(intent);
                }
            });

            updateCheckListBadgeCount(activity);

            exploreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping explore while on explore closes this instance and starts a fresh
                    // one, which reloads the screen without logging an event. The activity object
                    // is still usable for startActivity after finish is called.
                    activity.finish();
                    Intent intent = new Intent(activity, ExploreActivityV2.class);
                    activity.startActivity(intent);
                }
            });

            // My eBird
            myebirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Button_Clicked", bundle);
                    Intent intent = new Intent(activity, MyEbirdExoticsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });
            // Settings
            settingsContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent intent = new Intent(activity, SettingsTabActivity.class);
                    activity.startActivity(intent);

                }

            });

        } else if (innerView == 3) {
            // my eBird is selected as the selected button, highlight the my eBird icon

            // submit icon
            first.setImageDrawable(activity.getDrawable(R.drawable.ic_submit_24));

            // checklist icon
            second.setImageDrawable(activity.getDrawable(R.drawable.ic_checklist_24));

            // turn the drawable to gray/grey
            third.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak), PorterDuff.Mode.SRC_IN);

            // My eBird icons.
            fourth.setImageDrawable(activity.getDrawable(R.drawable.ic_user_fill));

            // settings icon
            fifth.setImageDrawable(activity.getDrawable(R.drawable.ic_cog));

            sixth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            seventh.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            eighth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            ninth.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
            tenth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));

            // go back to submit page
            startActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Unlike the checklists and explore branches, this branch does not reset the
                    // stored checklist tab before returning home.
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            });

            checkListActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Checklist_Button_Clicked", bundle);

                    Intent intent;
                    intent = new Intent(activity, MyChecklistsTabbedActivity.class);
                    activity.startActivity(intent);
                }
            });

            updateCheckListBadgeCount(activity);

            exploreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Explore_Button_Clicked", bundle);
                    Intent intent = new Intent(activity, ExploreActivityV2.class);
                    activity.startActivity(intent);
                }
            });

            //My EBird on My EBIRD
            myebirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Do nothing on the My EBIRD tab of the activity
                }
            });
            // Settings
            settingsContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Intent intent = new Intent(activity, SettingsTabActivity.class);
                    activity.startActivity(intent);

                }

            });

        } else {
            //settings button is selected as the selected button, highlight the settings button

            // submit icon
            first.setImageDrawable(activity.getDrawable(R.drawable.ic_submit_24));

            // checklist icon
            second.setImageDrawable(activity.getDrawable(R.drawable.ic_checklist_24));

            // turn the drawable to gray
            third.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_weak, null), PorterDuff.Mode.SRC_IN);

            // My eBird icons.
            fourth.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_user));

            fifth.setImageDrawable(activity.getDrawable(R.drawable.ic_cog_fill));

            sixth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            seventh.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            eighth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            ninth.setTextColor(activity.getResources().getColor(R.color.base_color_icon_weak));
            tenth.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));

            // No settings listener is attached in this branch. Every handler here finishes the
            // settings screen after starting its target, so Back from the new screen does not
            // return to settings.
            startActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    activity.finish();

                }
            });

            checkListActivityContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Checklist_Button_Clicked", bundle);
                    Intent intent;
                    intent = new Intent(activity, MyChecklistsTabbedActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            updateCheckListBadgeCount(activity);

            exploreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("Explore_Button_Clicked", bundle);
                    Intent intent = new Intent(activity, ExploreActivityV2.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            // My eBird
            myebirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Utils.logEvent("My_eBird_Button_Clicked", bundle);
                    Intent intent = new Intent(activity, MyEbirdExoticsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

    }


    /**
     * updates the badge count on the checklist
     */
    public void updateCheckListBadgeCount(Activity activity) {
        List<Submission> submissions;
        // The query depends on whether a user is signed in. With a current user, only rows with
        // status "unsubmitted" that belong to that user's _ID are counted. With no user, every row
        // whose status is anything but "complete" is counted, whatever its owner.
        if (User.getCurrentUser(activity) != null) {
            submissions = SQLite.select().from(Submission.class).where(Submission$Table.status.eq("unsubmitted"))
                    .and(Submission$Table._userID.eq(Long.valueOf(User.getCurrentUser(activity)._ID))).queryList();
        } else {
            submissions = SQLite.select().from(Submission.class).where(Submission$Table.status.isNot("complete"))
                    .queryList();
        }

        // Requires checklistBadgeCounter to have been set by handleInnerView. For example, 3
        // matching rows show the badge with "3", and 0 rows hide it entirely with GONE rather than
        // showing "0".
        if (submissions.size() > 0) {
            checklistBadgeCounter.setVisibility(View.VISIBLE);
            // The count is formatted as a plain decimal with no upper cap, so 120 rows show as
            // "120".
            checklistBadgeCounter.setText(String.format("%s", submissions.size()));
        } else {
            checklistBadgeCounter.setVisibility(View.GONE);
        }
    }

    //returns true if an enabled location provider other than the passive one is available
    public static boolean isLocationServiceEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A Criteria with no requirements and enabledOnly set to true asks for the best provider
        // among the enabled ones. The result is null when none is enabled, and isNotBlank covers
        // that case.
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);
        // The passive provider is excluded because it only relays fixes that other requests
        // produce, so it cannot deliver a location on its own.
        return StringUtils.isNotBlank(bestProvider) && (! LocationManager.PASSIVE_PROVIDER.equals(bestProvider));
    }

}
