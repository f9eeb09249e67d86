/*
 * Builds the explore screen: a map with a bottom sheet whose pages (a stats page, a hotspot list,
 * a species list and a species-locations list) are reached from landing-page buttons and narrowed
 * by filter chips. onCreateView finds every view, stores the activity, input manager, date formats
 * and database handle in fields, and attaches listeners that later read those fields and the three
 * list adapters. The adapter fields are read only when a tap happens, not when a listener is made.
 * The map starts in two asynchronous steps: MapsInitializer reports to this object as an
 * OnMapsSdkInitializedCallback, and getMapAsync reports to it as an OnMapReadyCallback; gmap can
 * only be used after the second.
 */
package edu.nornedor.birds.ebird.fragments.explore;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreHorizontalHotspotsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.CustomEditText.OnKeyPreImeListener;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Implements both map callbacks so that the same fragment receives the SDK-initialized signal from
 * MapsInitializer and the ready map from MapView.getMapAsync, both registered in onCreateView.
 */
public class ExploreMainFragmentV2 extends Fragment implements
  OnMapsSdkInitializedCallback,
  OnMapReadyCallback {

  /**
   * Database handle taken from EBirdDatabase.getDatabase() each time the view is created.
   */
  private DatabaseWrapper db;
  /**
   * Static reference that onCreateView replaces with the fragment whose view was created most
   * recently; it stays null until the first onCreateView.
   */
  private static ExploreMainFragmentV2 instance = null;
  private InputMethodManager imm;
  private FragmentActivity activity;
  private GoogleMap gmap;
  private MapView mapView;
  /**
   * Both formats are built with fixed patterns and the default locale; the default time zone is
   * kept separately in tz and is not applied to them here.
   */
  private SimpleDateFormat dateWithTimeFormat, dateOnlyFormat;
  private ImageView recenterFab, expandFab, mapLayerToggle,
    speciesSearchIcon, hotspotSearchIcon,
    exploreMainMapLegendContainer;
  /**
   * Controls the LinearLayout found as R.id.mainBottomSheet; its peek height is set from the
   * screen height and its state is flipped by bottomSheetToggle.
   */
  private BottomSheetBehavior sheetBehavior;
  // A handle to the bottom sheet (View)
  private LinearLayout bottomSheet, explorePrimarySearchButton,
    explorePrimarySearchToggleContainer, hRecyclerContainer,
    spotsView, speciesView, speciesLocsView,
    allHotspotsChip, unvisitedHotspotsChip, visitedHotspotsChip,
    allSpeciesChip, targetSpeciesChip,
    exploreWebLifeTargetsContainer, exploreWebYearTargetsContainer, exploreWebMonthTargetsContainer,
    speciesLocsSearchContainer, rareBirdsAlertsContainer, needsAlertContainer, top100Container;
  private NestedScrollView statsView;
  private RecyclerView speciesRecyclerView,
    speciesLocsRecyclerView, hotspotRecyclerView, horizontalHotspotRecyclerView;
  private ProgressBar hotspotSppPBar, visitedSppPBar, unvisitedSppPBar,
    speciesSeenPBar, targetsPBar, exploreMapPBar;
  /**
   * True while the primary search field targets species and false while it targets hotspots;
   * onCreateView sets it to true and the toggle container flips it along with the icons and hint
   * text.
   */
  private boolean isSpeciesSearch;
  /**
   * True while the map is at its normal size; the expand button flips it and calls
   * changeMapDimension with true when it goes from true to false, and with false on the way back.
   */
  private boolean showDetails = true;
  private ImageButton deleteFromHotspotEditText, deleteFromSpeciesEditText,
    deleteFromSpeciesLocsEditText, closeHorizontalRecycler;
  private CustomEditText hotspotRecyclerSearchView, speciesRecyclerSearchView,
    speciesLocsRecyclerSearchView;
  public TextView targetsText;
  private TextView landingPageAllHotspotsButton,
    landingPageVisitedHotspotsButton, landingPageNotVisitedHotspotsButton,
    landingPageAllSpeciesButton, landingPageTargetSpeciesButton,
    noHotspotResultsFound, noSpeciesResultsFound, explorePrimarySearchField,
    allHotspotsCount, visitedHotspotsCount, unvisitedHotspotsCount,
    allSpeciesCount, targetSpeciesCount,
    landingPageTargetText, speciesSubHeader, hotspotSubHeader,
    exploreWebLifeTargetsText, exploreWebYearTargetsText, exploreWebMonthTargetsText,
    noSpeciesLocsResultsFound_A, noSpeciesLocsResultsFound_B,
    exploreHotspotsSortButton, exploreHotspotCancelButton,
    exploreSpeciesSortButton, exploreSpeciesCancelButton,
    exploreSpeciesLocsSortButton, exploreSpeciesLocsCancelButton;
  private ImageView bottomSheetToggle, newTargetsInfoButton;
  // Support for horizontal scrolling of hotspots
  private ExploreHorizontalHotspotsAdapterRecycler horizontalHotspotAdapter;
  private LinearLayoutManager hLayoutManager;
  private TimeZone tz;
  /**
   * Reset to 0 every time onCreateView runs.
   */
  public int sheetNumber;
  /**
   * Set in onCreateView from the display metrics: the height is 35% of the screen height minus
   * offSet, and the width is 90% of the screen width.
   */
  private int displayMetricValueHeight = 0, displayMetricValueWidth = 0;
  /**
   * Visit-status filter passed to filterByVisitStatus when the hotspot search text is cleared; it
   * starts at 0.
   */
  int visitStatus = 0;
  // Subtracted from the bottom sheet's peek height
  private int offSet = 10;

  /**
   * Passed to mainSpeciesAdapter.filterList when the species search text is cleared, so clearing
   * the text restores this option rather than a fixed one; it starts at 0.
   */
  public int selectedSpeciesSortOption = 0;

  /**
   * The three list adapters are not assigned in onCreateView; the sort, clear and scroll listeners
   * read them only at the moment of a tap or scroll.
   */
  private ExploreAreaSpeciesListAdapterRecycler mainSpeciesAdapter;
  private ExploreAreaSpeciesLocationsAdapterRecycler mainSpeciesLocsAdapter;
  private ExploreNearbyLocationsAdapterRecycler mainHotspotAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // The activity is stored first because the input manager, the window metrics and several
    // listeners all go through it.
    activity = getActivity();
    // Overwrites the static instance, so after a re-creation it points at the newest fragment.
    instance = this;
    sheetNumber = 0;

    // Asks for the latest map renderer; the outcome is delivered to this fragment through the
    // OnMapsSdkInitializedCallback it implements.
    MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, this);

    setHasOptionsMenu(true);
    // Kept in a field because many listeners below hide the soft keyboard through it.
    imm = (InputMethodManager) activity
      .getSystemService(Context.INPUT_METHOD_SERVICE);

    tz = TimeZone.getDefault();
    dateWithTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    db = EBirdDatabase.getDatabase();
    // attachToRoot is false because the fragment returns the view and the framework adds it to the
    // container; attaching here too would add it twice.
    View rootView = inflater.inflate(R.layout.fragment_explore_main,
      container, false);

    // Assigns bottomSheet and captures its CoordinatorLayout params in one expression; lp is final
    // so the toggle listener can later change its top margin and set it back on the sheet.
    final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) (bottomSheet = (LinearLayout) rootView
      .findViewById(R.id.mainBottomSheet)).getLayoutParams();

    // Giving the sheet a click listener makes it clickable, so taps on its empty areas are
    // consumed by the sheet and do not reach the views behind it.
    bottomSheet.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d();
      }
    });

    sheetBehavior = BottomSheetBehavior.from(bottomSheet);
    final DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay()
      .getMetrics(displaymetrics);
    // Worked example: a screen 2000 px tall gives (int)(2000 * 0.35) - 10 = 700 - 10 = 690 px of
    // peek height.
    displayMetricValueHeight = (int) (displaymetrics.heightPixels * 0.35)
      - offSet;
    // Worked example: a screen 1080 px wide gives (int)(1080 * 0.9) = 972 px.
    displayMetricValueWidth = (int) (displaymetrics.widthPixels * 0.9);
    sheetBehavior.setPeekHeight(displayMetricValueHeight);

    bottomSheetToggle = (ImageView) rootView
      .findViewById(R.id.bottomSheetToggle);
    hotspotRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchHotspots);
    speciesRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchSpecies);
    speciesLocsRecyclerSearchView = (CustomEditText) rootView
      .findViewById(R.id.exploreSearchSpeciesLocs);
    deleteFromHotspotEditText = (ImageButton) rootView
      .findViewById(R.id.clear_search_exit_text);
    deleteFromSpeciesEditText = (ImageButton) rootView
      .findViewById(R.id.clear_species_search_exit_text);
    deleteFromSpeciesLocsEditText = (ImageButton) rootView
      .findViewById(R.id.clear_species_locs_search_exit_text);

    noHotspotResultsFound = (TextView) rootView
      .findViewById(R.id.noResultsFound);
    noSpeciesResultsFound = (TextView) rootView
      .findViewById(R.id.noSpeciesResultsFound);
    noSpeciesLocsResultsFound_A = (TextView) rootView
      .findViewById(R.id.noSpeciesLocsResultsFound_A);
    noSpeciesLocsResultsFound_B = (TextView) rootView
      .findViewById(R.id.noSpeciesLocsResultsFound_B);

    exploreHotspotsSortButton = (TextView) rootView
      .findViewById(R.id.exploreHotspotSortButton);
    exploreHotspotCancelButton = (TextView) rootView
      .findViewById(R.id.exploreHotspotCancelButton);
    exploreSpeciesSortButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesSortButton);
    exploreSpeciesCancelButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesCancelButton);
    exploreSpeciesLocsSortButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesLocsSortButton);
    exploreSpeciesLocsCancelButton = (TextView) rootView
      .findViewById(R.id.exploreSpeciesLocsCancelButton);

    bottomSheetToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The top margin is set to space_lg_75 on every tap, before the state change, so the
        // expanded sheet stops that far below the top of the parent.
        lp.setMargins(
          0,
          (int) getResources().getDimension(
            R.dimen.space_lg_75), 0, 0);
        bottomSheet.setLayoutParams(lp);

        // Any state other than expanded (collapsed, dragging, settling or hidden) leads to
        // expanded; only an already expanded sheet is collapsed.
        int nextState = sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_EXPANDED
          : BottomSheetBehavior.STATE_COLLAPSED;

        if (nextState == BottomSheetBehavior.STATE_EXPANDED) {
          sheetBehavior
            .setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (nextState == BottomSheetBehavior.STATE_COLLAPSED) {
          sheetBehavior
            .setState(BottomSheetBehavior.STATE_COLLAPSED);
          // Only the collapse path hides the keyboard, since the search fields that raise it live
          // inside the sheet.
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
      }
    });

    // Both callbacks are empty, so sheet state changes and slides cause no further action here.
    sheetBehavior
      .addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet,
                                   int newState) {

        }

        @Override
        public void onSlide(@NonNull View bottomSheet,
                            float slideOffset) {

        }
      });

    statsView = (NestedScrollView) rootView
      .findViewById(R.id.explore_landing_sheet_stats_view);
    spotsView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_hotspot_view);
    speciesView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_species_view);
    speciesLocsView = (LinearLayout) rootView
      .findViewById(R.id.explore_landing_sheet_species_locs_view);
    hotspotRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.hotspot_list_recyclerview);
    horizontalHotspotRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.hRecyclerView);
    hRecyclerContainer = (LinearLayout) rootView
      .findViewById(R.id.hRecyclerViewContainer);
    closeHorizontalRecycler = (ImageButton) rootView
      .findViewById(R.id.closeHorizontalRecycler);

    speciesRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.species_list_recyclerview);
    speciesLocsRecyclerView = (RecyclerView) rootView
      .findViewById(R.id.species_locs_list_recyclerview);

    // Each RecyclerView gets its own LinearLayoutManager, since one manager cannot be attached to
    // two lists.
    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    hotspotRecyclerView.setLayoutManager(layoutManager);
    hotspotRecyclerView.setItemAnimator(new DefaultItemAnimator());

    LinearLayoutManager sppLayoutManager = new LinearLayoutManager(
      activity);
    speciesRecyclerView.setLayoutManager(sppLayoutManager);
    speciesRecyclerView.setItemAnimator(new DefaultItemAnimator());

    LinearLayoutManager sppLocsLayoutManager = new LinearLayoutManager(
      activity);
    speciesLocsRecyclerView.setLayoutManager(sppLocsLayoutManager);
    speciesLocsRecyclerView.setItemAnimator(new DefaultItemAnimator());

    speciesLocsSearchContainer = (LinearLayout) rootView
      .findViewById(R.id.speciesLocsSearchContainer);

    // Horizontal and not reversed, so position 0 is the leftmost hotspot card.
    hLayoutManager = new LinearLayoutManager(activity,
      LinearLayoutManager.HORIZONTAL, false);
    horizontalHotspotRecyclerView
      .setLayoutManager(hLayoutManager);
    horizontalHotspotRecyclerView
      .addOnScrollListener(new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(
          @NonNull RecyclerView recyclerView,
          int newState) {
          super.onScrollStateChanged(recyclerView,
            newState);

          // Only when scrolling stops is a card chosen, so the map marker changes once per fling
          // rather than on every frame.
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Worked example: if cards 2 and 3 are on screen and card 3 is fully visible, position
            // 3 is used. If no card is fully visible, the first partly visible position plus one
            // is used, e.g. position 2 gives the card at 3.
            int childPos = hLayoutManager
              .findFirstCompletelyVisibleItemPosition();
            if (childPos != RecyclerView.NO_POSITION) {
              addLargerMarkerOnSelect(horizontalHotspotAdapter
                .getItemAtPosition(hLayoutManager
                  .findFirstCompletelyVisibleItemPosition()));
            } else {
              addLargerMarkerOnSelect(horizontalHotspotAdapter
                .getItemAtPosition(hLayoutManager
                  .findFirstVisibleItemPosition()
                  + 1));
            }
          }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView,
                               int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

      });

    // The sort popup receives mainHotspotAdapter as it stands at tap time and applies the chosen
    // order to it.
    exploreHotspotsSortButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.exploreHotspotSortPopup(activity, v,
          mainHotspotAdapter);
      }
    });

    exploreHotspotCancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The keyboard is hidden with the search field's window token before the search is closed,
        // so it does not stay open over the list.
        imm.hideSoftInputFromWindow(
          hotspotRecyclerSearchView.getWindowToken(), 0);
        closeHotspotRecyclerSearch();
      }
    });

    exploreSpeciesSortButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.exploreSpeciesSortPopup(activity, v,
          mainSpeciesAdapter);
      }
    });

    exploreSpeciesCancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        imm.hideSoftInputFromWindow(
          speciesRecyclerSearchView.getWindowToken(), 0);
        closeSpeciesRecyclerSearch();
      }
    });

    exploreSpeciesLocsSortButton
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ExploreUtils.exploreSpeciesLocsSortPopup(activity, v,
            mainSpeciesLocsAdapter);
        }
      });

    exploreSpeciesLocsCancelButton
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          imm.hideSoftInputFromWindow(
            speciesLocsRecyclerSearchView.getWindowToken(),
            0);
          closeSpeciesLocsRecyclerSearch();
        }
      });

    // Listener to call the search method
    hotspotRecyclerSearchView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicking and touching the three search fields both call handleRecyclerSearchListener
        // with that field's own sort and cancel buttons.
        handleRecyclerSearchListener(hotspotRecyclerSearchView,
          exploreHotspotsSortButton,
          exploreHotspotCancelButton);
      }
    });

    speciesRecyclerSearchView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleRecyclerSearchListener(speciesRecyclerSearchView,
          exploreSpeciesSortButton,
          exploreSpeciesCancelButton);
      }

    });

    speciesLocsRecyclerSearchView
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          handleRecyclerSearchListener(
            speciesLocsRecyclerSearchView,
            exploreSpeciesLocsSortButton,
            exploreSpeciesLocsCancelButton);
        }

      });

    hotspotRecyclerSearchView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch continue to the edit text, so it still takes focus,
        // places the cursor and shows the keyboard.
        handleRecyclerSearchListener(hotspotRecyclerSearchView,
          exploreHotspotsSortButton,
          exploreHotspotCancelButton);
        return false;
      }
    });

    speciesRecyclerSearchView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        handleRecyclerSearchListener(speciesRecyclerSearchView,
          exploreSpeciesSortButton,
          exploreSpeciesCancelButton);
        return false;
      }

    });

    speciesLocsRecyclerSearchView
      .setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          handleRecyclerSearchListener(
            speciesLocsRecyclerSearchView,
            exploreSpeciesLocsSortButton,
            exploreSpeciesLocsCancelButton);
          return false;
        }

      });

    speciesLocsRecyclerView
      .addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(
          @NonNull RecyclerView recyclerView,
          int newState) {
          super.onScrollStateChanged(recyclerView,
            newState);
          // Worked example: with a peek height of 690, 690 < 790 holds, so any scroll state change
          // in the species-locations list, including reaching idle, expands the sheet.
          if (sheetBehavior.getPeekHeight() < (displayMetricValueHeight + 100))
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView,
                               int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

      });

    hotspotRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          // Only ACTION_DOWN of the back key is handled, so the matching ACTION_UP does not close
          // the search a second time.
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeHotspotRecyclerSearch();
            // Returning true marks the back press as handled, so it does not also go on to other
            // back handling.
            return true;
          }

          return false;
        }
      });

    speciesRecyclerSearchView
      .setOnKeyListener(new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter only hides the keyboard; returning false lets the key continue through normal
          // handling.
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
            imm.hideSoftInputFromWindow(
              speciesRecyclerSearchView.getWindowToken(), 0);
          }
          return false;
        }

      });

    speciesRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeSpeciesRecyclerSearch();
            return true;
          }

          return false;
        }
      });

    speciesLocsRecyclerSearchView
      .setOnKeyPreImeListener(new OnKeyPreImeListener() {
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_BACK) {
            closeSpeciesLocsRecyclerSearch();
            return true;
          }

          return false;
        }
      });

    speciesLocsRecyclerSearchView
      .setOnKeyListener(new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
            imm.hideSoftInputFromWindow(
              speciesLocsRecyclerSearchView.getWindowToken(),
              0);
          }
          return false;
        }

      });

    deleteFromHotspotEditText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The text is cleared before filtering so the adapter rebuilds from an empty query,
        // keeping the current visitStatus and the adapter's own sortFlag.
        hotspotRecyclerSearchView.setText("");
        mainHotspotAdapter.filterByVisitStatus(visitStatus, mainHotspotAdapter.sortFlag);
      }
    });

    deleteFromSpeciesEditText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        speciesRecyclerSearchView.setText("");
        mainSpeciesAdapter
          .filterList(selectedSpeciesSortOption);
      }
    });

    deleteFromSpeciesLocsEditText
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          speciesLocsRecyclerSearchView.setText("");
          // The species-locations list always returns to option 0, unlike the species list, which
          // returns to selectedSpeciesSortOption.
          mainSpeciesLocsAdapter.filterList(0);
        }
      });

    allHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_all_hotspot_button);
    visitedHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_visited_hotspot_button);
    unvisitedHotspotsChip = (LinearLayout) rootView
      .findViewById(R.id.explore_unvisited_hotspot_button);

    allHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_all_count);
    visitedHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_visited_count);
    unvisitedHotspotsCount = (TextView) rootView
      .findViewById(R.id.explore_hotspots_unvisited_count);

    allSpeciesChip = (LinearLayout) rootView
      .findViewById(R.id.explore_all_species_button);
    targetSpeciesChip = (LinearLayout) rootView
      .findViewById(R.id.explore_targets_button);

    allSpeciesCount = (TextView) rootView
      .findViewById(R.id.explore_species_all_count);
    targetSpeciesCount = (TextView) rootView
      .findViewById(R.id.explore_targets_count);

    landingPageAllSpeciesButton = (TextView) rootView
      .findViewById(R.id.explore_1_species);
    landingPageTargetSpeciesButton = (TextView) rootView
      .findViewById(R.id.explore_1_targets);
    landingPageTargetText = (TextView) rootView
      .findViewById(R.id.targetText);

    landingPageAllHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_hotspots);
    landingPageVisitedHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_visited);
    landingPageNotVisitedHotspotsButton = (TextView) rootView
      .findViewById(R.id.explore_1_not_visited);
    // Species search is the default, matching the species icon and hint that the toggle restores
    // when it sets this back to true.
    isSpeciesSearch = true;
    speciesSubHeader = (TextView) rootView
      .findViewById(R.id.speciesSubHeader);
    hotspotSubHeader = (TextView) rootView
      .findViewById(R.id.hotspotSubHeader);

    explorePrimarySearchButton = (LinearLayout) rootView
      .findViewById(R.id.exploreSearchContainer);
    explorePrimarySearchField = (TextView) rootView
      .findViewById(R.id.explore_search_field);
    explorePrimarySearchToggleContainer = (LinearLayout) rootView
      .findViewById(R.id.explore_search_toggle_container);
    speciesSearchIcon = (ImageView) rootView
      .findViewById(R.id.toggle_explore_search_species);
    hotspotSearchIcon = (ImageView) rootView
      .findViewById(R.id.toggle_explore_hotspot_species);

    hotspotSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_hotspots_pBar);
    visitedSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_visited_pBar);
    unvisitedSppPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_unvisited_pBar);

    exploreMapPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_map_PBar);

    // MULTIPLY tints the indeterminate spinner drawable with the neutral grey; the map's bar uses
    // a different grey.
    hotspotSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    visitedSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    unvisitedSppPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    exploreMapPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(
          R.color.grey_neutral_3),
        PorterDuff.Mode.MULTIPLY);

    speciesSeenPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_species_pBar);
    targetsPBar = (ProgressBar) rootView
      .findViewById(R.id.explore_1_targets_pBar);

    speciesSeenPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);
    targetsPBar
      .getIndeterminateDrawable()
      .setColorFilter(
        getResources().getColor(R.color.grey_neutral_2),
        PorterDuff.Mode.MULTIPLY);

    // Initialize the Map View
    Bundle mapViewBundle = null;
    // On first creation there is no saved state and MapView.onCreate receives null; otherwise the
    // map state saved under "MapViewBundleKey" is restored.
    if (savedInstanceState != null)
      mapViewBundle = savedInstanceState
        .getBundle("MapViewBundleKey");
    mapView = (MapView) rootView.findViewById(R.id.exploreMapView);
    // MapView needs its onCreate forwarded before getMapAsync, which later delivers the map to
    // this fragment's onMapReady.
    mapView.onCreate(mapViewBundle);
    mapView.getMapAsync(this);

    targetsText = (TextView) rootView.findViewById(R.id.targetsText);

    newTargetsInfoButton = (ImageView) rootView
      .findViewById(R.id.newTargetsInfoButton);

    newTargetsInfoButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ExploreUtils.showTargetsInfo(activity);
      }
    });

    exploreWebLifeTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebLifeTargetsText);
    exploreWebYearTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebYearTargetsText);
    exploreWebMonthTargetsText = (TextView) rootView
      .findViewById(R.id.exploreWebMonthTargetsText);

    // Called only after the target text views above are found.
    setupEmptyContainers();

    explorePrimarySearchToggleContainer
      .setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The toggle swaps which icon is visible and the hint text, keeping both in step with
          // isSpeciesSearch.
          if (isSpeciesSearch) {
            isSpeciesSearch = false;
            hotspotSearchIcon.setVisibility(View.VISIBLE);
            speciesSearchIcon.setVisibility(View.GONE);
            explorePrimarySearchField
              .setText(activity
                .getString(R.string.search_hotspots_in_this_area));
          } else {
            isSpeciesSearch = true;
            hotspotSearchIcon.setVisibility(View.GONE);
            speciesSearchIcon.setVisibility(View.VISIBLE);
            explorePrimarySearchField
              .setText(activity
                .getString(R.string.search_species_in_this_area));
          }
        }

      });

    landingPageAllHotspotsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The three landing-page hotspot buttons share this sequence and differ only in the logged
        // event name and the index (0, 1 or 2) passed to setHotspotButtons; the chips below reuse
        // the same indices.
        keepBottomSheetActiveAndHamburgerInactive();
        setBottomSheetView(1);
        Utils.logEvent("Explore_Nearby_Hotspots_All", new Bundle());
        setHotspotButtons(0);
      }
    });

    landingPageVisitedHotspotsButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(1);
          Utils.logEvent("Explore_Nearby_Hotspots_Visited", new Bundle());
          setHotspotButtons(1);

        }
      });

    landingPageNotVisitedHotspotsButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(1);
          Utils.logEvent("Explore_Nearby_Hotspots_Unvisited", new Bundle());
          setHotspotButtons(2);

        }
      });

    allHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // The chips call only setHotspotButtons, without switching the sheet page or logging an
        // event.
        setHotspotButtons(0);

      }
    });

    visitedHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        setHotspotButtons(1);

      }
    });

    unvisitedHotspotsChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        setHotspotButtons(2);

      }
    });

    landingPageAllSpeciesButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // The species buttons switch to page 2 with index 0 or 1 and, unlike the hotspot
          // buttons, log no event.
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(2);

          setSpeciesButtons(0);
        }
      });

    landingPageTargetSpeciesButton
      .setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          keepBottomSheetActiveAndHamburgerInactive();
          setBottomSheetView(2);

          setSpeciesButtons(1);
        }
      });


    allSpeciesChip.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        setSpeciesButtons(0);
      }
    });

    targetSpeciesChip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setSpeciesButtons(1);
      }
    });

    recenterFab = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_recenter);

    exploreMainMapLegendContainer = (ImageView) rootView.findViewById(R.id.exploreMainMapLegendFAB);
    exploreMainMapLegendContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showLegend();
      }
    });

    expandFab = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_expand);
    // Starts with the expand icon, matching the initial showDetails value of true.
    expandFab.setImageResource(R.drawable.lichen_ic_expand);
    expandFab.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap swaps the icon, flips showDetails and resizes the map, so the icon always shows
        // the action the next tap will take.
        if (showDetails) {
          expandFab
            .setImageResource(R.drawable.lichen_ic_expand_exit);
          showDetails = false;
          changeMapDimension(true);
        } else {
          expandFab
            .setImageResource(R.drawable.lichen_ic_expand);
          showDetails = true;
          changeMapDimension(false);
        }
      }
    });

    mapLayerToggle = (ImageView) rootView
      .findViewById(R.id.hotspot_list_map_toggle);
    mapLayerToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Terrain switches to hybrid; any other type, including the default normal map, switches
        // to terrain. This reads gmap, which is only set once the map is ready.
        if (gmap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
          gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else
          gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      }
    });

    closeHorizontalRecycler.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeCards();
      }
    });

    noSpeciesLocsResultsFound_B.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        ((ExploreActivityV2) getActivity()).openRightDrawer();

      }
    });

    exploreWebLifeTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebLifeTargetsContainer);
    exploreWebYearTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebYearTargetsContainer);
    exploreWebMonthTargetsContainer = (LinearLayout) rootView.findViewById(R.id.exploreWebMonthTargetsContainer);

    exploreWebLifeTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The three target containers pass "life", "year" or "month" to openTargetsUrl.
        openTargetsUrl("life");
      }
    });

    exploreWebYearTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openTargetsUrl("year");
      }
    });

    exploreWebMonthTargetsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openTargetsUrl("month");
      }
    });

    needsAlertContainer = (LinearLayout) rootView.findViewById(R.id.needsContent);
    rareBirdsAlertsContainer = (LinearLayout) rootView.findViewById(R.id.rbaContent);
    top100Container = (LinearLayout) rootView.findViewById(R.id.top100Content);

    // Called last, after every container it could need has been found.
    handleBlueBubbles();

    // The framework attaches the returned view to the container, since inflate was called with
    // attachToRoot false.
    return rootView;
  }
}
