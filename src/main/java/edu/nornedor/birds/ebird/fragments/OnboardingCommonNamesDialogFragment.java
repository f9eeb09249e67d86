/*
 * Shows a full-screen onboarding dialog where the user picks a language for bird common names from
 * a list loaded from the database. The dialog has two modes: a landing view in the default order,
 * and a more-languages view with a search box and alphabetical order. The more-languages button
 * switches forward, and the back icon or system back switches back. Search text is passed to the
 * adapter for filtering. Continue hands the checked choice to the hosting PackWelcomeActivity,
 * closes this dialog and asks the activity to show its next dialog.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.button.MaterialButton;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.adapters.OnboardingCommonNamesRecycler;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.List;

public class OnboardingCommonNamesDialogFragment extends DialogFragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public static String TAG = "OnboardingCommonNamesDialogFragment";
    public OnboardingCommonNamesRecycler adapter;
    public SearchView onboardingCommonNameSearchView;
    public String code = "en_US";
    private Dialog alertDialog;
    private NestedScrollView onboardingCommonNamesNestedScrollView;
    private MaterialButton continueButton;
    private MaterialButton moreLanguagesButton;
    private LinearLayout landingHeader;
    private LinearLayout reducedHeader;
    /**
     * Locale string read from the arguments and handed to the adapter when it is built.
     */
    private String originalLocale;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an arguments bundle; if getArguments() returns null this throws before the dialog
        // exists.
        originalLocale = getArguments().getString("originalLocale");
        (alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                // System back only undoes the more-languages mode. When the landing header is
                // already visible nothing happens, so back never dismisses this dialog. This path
                // also empties the query and drops focus before restoring the default order.
                if (landingHeader.getVisibility() == View.GONE) {
                    reducedHeader.setVisibility(View.INVISIBLE);
                    landingHeader.setVisibility(View.VISIBLE);
                    moreLanguagesButton.setVisibility(View.VISIBLE);

                    onboardingCommonNameSearchView.setVisibility(View.GONE);
                    onboardingCommonNameSearchView.setQuery("", false);
                    onboardingCommonNameSearchView.clearFocus();
                    adapter.sortDefault();
                }
            }
        }).create();

        View dialogView = getLayoutInflater().inflate(R.layout.onboarding_common_names_dialog_frag, null);
        LinearLayout inset = dialogView.findViewById(R.id.setting_common_name_dialog);
        EdgeToEdgeUtil.insetEdges(inset, true, true);

        landingHeader = dialogView.findViewById(R.id.setting_common_name_landing_header);
        reducedHeader = dialogView.findViewById(R.id.setting_common_name_reduced_header);
        moreLanguagesButton = dialogView.findViewById(R.id.commonNamesMoreLanguagesButton);
        continueButton = dialogView.findViewById(R.id.commonNamesContinueButton);

        onboardingCommonNamesNestedScrollView = dialogView.findViewById(R.id.onboardingCommonNamesNestedScrollView);

        onboardingCommonNameSearchView = dialogView.findViewById(R.id.onboardingCommonNameSearchView);
        onboardingCommonNameSearchView.setOnQueryTextListener(this);
        Utils.applySearchViewHardStyle(onboardingCommonNameSearchView, getActivity());
        ImageView magnifyingGlassIcon = onboardingCommonNameSearchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        magnifyingGlassIcon.setImageResource(R.drawable.lichen_ic_search);

        // Starts in landing mode. The reduced header is INVISIBLE rather than GONE, so it keeps
        // its space, and the search box is hidden.
        reducedHeader.setVisibility(View.INVISIBLE);
        onboardingCommonNameSearchView.setVisibility(View.GONE);

        RecyclerView rv = dialogView.findViewById(R.id.common_names_recyclerview);

        List<CommonNames> commonNames = DatabaseUtilities.correctedCommonNamesCollection();

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new OnboardingCommonNamesRecycler(getActivity(), commonNames, originalLocale, this);
        rv.setAdapter(adapter);

        // Turning off change animations stops bound rows from cross-fading when the adapter
        // reports item changes, for example when the checked language moves. The cast relies on
        // the RecyclerView's default animator being a SimpleItemAnimator.
        SimpleItemAnimator animator = (SimpleItemAnimator) rv.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        // The host must be a PackWelcomeActivity or these casts throw. The order is: record the
        // checked code, dismiss this dialog, then let the activity show its next dialog.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PackWelcomeActivity) getActivity()).trackRadioButtonSelection(adapter.getCheckedPositionCode());
                closeDialogFragment();
                ((PackWelcomeActivity) getActivity()).showDialog();
            }
        });

        moreLanguagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                landingHeader.setVisibility(View.GONE);
                reducedHeader.setVisibility(View.VISIBLE);
                onboardingCommonNameSearchView.setVisibility(View.VISIBLE);

                // Switches to the full list sorted by name and scrolls to the top, so the first
                // entries show under the new header.
                adapter.sortAllAphabetically();
                onboardingCommonNamesNestedScrollView.smoothScrollTo(0, 0);

                moreLanguagesButton.setVisibility(View.GONE);
            }
        });

        ImageView back = dialogView.findViewById(R.id.backCommonNameDialog);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reducedHeader.setVisibility(View.INVISIBLE);
                landingHeader.setVisibility(View.VISIBLE);

                onboardingCommonNameSearchView.setVisibility(View.GONE);
                adapter.sortDefault();

                moreLanguagesButton.setVisibility(View.VISIBLE);
            }
        });

        ImageView info = dialogView.findViewById(R.id.infoCommonNameDialog);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help page in whatever app handles ACTION_VIEW for it. If no app can
                // handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://support.ebird.org/en/support/solutions/articles/48000804865-bird-names-in-ebird"));
                startActivity(intent);
            }
        });

        alertDialog.setContentView(dialogView);
        // The dialog is shown here as well as returned to the DialogFragment.
        alertDialog.show();
        return alertDialog;
    }

    public void closeDialogFragment() {
        alertDialog.dismiss();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke refilters the adapter. Returning false leaves SearchView's default
        // handling in place.
        adapter.filterData(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus hides the soft keyboard after submit. The list is already filtered by the
        // change callback.
        onboardingCommonNameSearchView.clearFocus();
        return false;
    }

    /**
     * Toggles the search box and the more-languages button in opposite directions. Headers and
     * ordering are left untouched.
     */
    public void showSearch(boolean showSearch) {
        if (showSearch) {
            onboardingCommonNameSearchView.setVisibility(View.VISIBLE);
            moreLanguagesButton.setVisibility(View.GONE);
        } else {
            onboardingCommonNameSearchView.setVisibility(View.GONE);
            moreLanguagesButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }
}
