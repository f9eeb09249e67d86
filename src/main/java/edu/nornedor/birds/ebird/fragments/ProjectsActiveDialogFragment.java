/*
 * Lets the user choose which active projects a checklist belongs to and, when those projects leave
 * the protocol open, which protocol to use. The adapter reports each change through recordEvent,
 * which stores the selected project IDs and the protocols they allow and relabels the Done button.
 * Done then either writes the selection to the hosting SubmissionActivity or opens a second dialog
 * that lists the allowed protocols ahead of project-agnostic ones. The host must be a
 * SubmissionActivity, and showProtocolSelector must run before clearViewHolder because it sets the
 * list that method reads.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.adapters.ProjectsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.ProtocolAdapterRecycler;
import edu.nornedor.birds.ebird.models.ProtocolSpinnerModel;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebirdcore.comparators.ProtocolDisplayOrderComparator;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class ProjectsActiveDialogFragment extends DialogFragment {
    public static String TAG = "ProjectsActiveDialogFragment";
    private Dialog alertDialog;

    private RecyclerView projectsRecycler;
    private MaterialButton projectDoneButton;

    private ArrayList<Project> theProjects;

    /**
     * The protocol list inside the selector dialog; it is null until showProtocolSelector runs.
     */
    private RecyclerView rv;

    /**
     * Selected project IDs from the arguments, in list-string form, read once in onCreateDialog.
     */
    public String projectList = "";
    /**
     * Shared by recordEvent and the Done handlers: the protocols the selected projects allow, and
     * the selected IDs in selection order. Both start empty, so pressing Done before any
     * recordEvent writes "[]" with no protocol.
     */
    private ArrayList<String> allowedProtocols;
    private ArrayList<Integer> selectedProjects;
    private ProjectsActiveDialogFragment fragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fragment = this;
        projectList = getArguments().getString("projectList");

        allowedProtocols = new ArrayList<>();
        selectedProjects = new ArrayList<>();

        (alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            // System back closes the dialog without writing anything to the activity.
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        }).create();

        View dialogView = getLayoutInflater().inflate(R.layout.projects_active_dialog_fragment, null);
        RelativeLayout inset = dialogView.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(inset, true, true);

        projectsRecycler = dialogView.findViewById(R.id.projectsRecycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        projectsRecycler.setLayoutManager(llm);

        DefaultItemAnimator dia = new DefaultItemAnimator();
        projectsRecycler.setItemAnimator(dia);

        theProjects = new ArrayList<>();

        List<Project> projects = ProjectUtils.getAllProjects("active",
                User.getCurrentUser(getActivity())._ID);
        for (Project p : projects) {
            theProjects.add(p);
        }

        ImageView iv = dialogView.findViewById(R.id.icon_legend_closer);
        // The close icon and the Cancel button share one listener that dismisses without saving.
        iv.setOnClickListener(new CloseDialogListener());

        MaterialButton cv = dialogView.findViewById(R.id.projectCancelButton);
        cv.setOnClickListener(new CloseDialogListener());

        projectDoneButton = dialogView.findViewById(R.id.projectDoneButton);
        projectDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no allowed protocols, the projects are saved with an empty protocol. With
                // exactly one, that protocol is saved. With several, an empty protocol is saved if
                // testAgnosticProtocols accepts them; otherwise the selector opens and this dialog
                // stays up. Example: projects [5, 9] allowing two protocols that the test rejects
                // open the selector, and the choice is saved later by setProtocol.
                if (allowedProtocols.size() > 0) {
                    if (allowedProtocols.size() == 1) {
                        ((SubmissionActivity) getActivity()).setInChecklistProjectsAndProtocols(selectedProjects.toString(), allowedProtocols.get(0));
                        alertDialog.dismiss();
                    } else {
                        boolean proceedFurther = ProjectUtils.testAgnosticProtocols(allowedProtocols);
                        if (proceedFurther) {
                            ((SubmissionActivity) getActivity()).setInChecklistProjectsAndProtocols(selectedProjects.toString(), "");
                            alertDialog.dismiss();
                        } else {
                            showProtocolSelector(selectedProjects.toString());
                        }
                    }
                } else {
                    ((SubmissionActivity) getActivity()).setInChecklistProjectsAndProtocols(selectedProjects.toString(), "");
                    alertDialog.dismiss();
                }

                // Runs after every branch, including the one that only opens the selector, so the
                // review screen is refreshed with whatever the activity holds at that point.
                if (null != ((SubmissionActivity) getActivity()).getSubmissionReviewFragment()) {
                    ((SubmissionActivity) getActivity()).getSubmissionReviewFragment().updateAfterProjectChange();
                }
            }
        });

        ProjectsAdapterRecycler pa = new ProjectsAdapterRecycler(theProjects, getActivity(), ProjectsActiveDialogFragment.this);
        projectsRecycler.setAdapter(pa);

        // A string of two characters or fewer, such as the "[]" from an empty list's toString,
        // means nothing was selected. Otherwise each element is trimmed and parsed with
        // Integer.valueOf, so a non-numeric element throws NumberFormatException. The
        // LinkedHashSet keeps the listed order and drops repeats.
        if (null == projectList || projectList.length() <= 2) {
            pa.presetProjectsFromMemory(new LinkedHashSet<Integer>());
        } else {
            String[] projects1 = ProjectUtils.getArrayFromProjectsString(projectList);
            LinkedHashSet<Integer> theIntProjects = new LinkedHashSet<>();
            for (int x = 0; x < projects1.length; x++) {
                theIntProjects.add(Integer.valueOf(projects1[x].trim()));
            }
            pa.presetProjectsFromMemory(theIntProjects);
        }

        alertDialog.setContentView(dialogView);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Called with the protocols the current selection allows and the selected IDs. The allowed
     * list is kept as the same object passed in, while the IDs are copied into a new list in the
     * set's order. onCreateDialog must have run first, because this relabels projectDoneButton.
     */
    public void recordEvent(ArrayList<String> allowed, LinkedHashSet<Integer> current) {

        allowedProtocols = allowed;
        selectedProjects = new ArrayList<>();
        selectedProjects.addAll(current);

        // The label predicts the Done branch. It reads Continue only when several protocols are
        // allowed and testAgnosticProtocols rejects them, which is the case that opens the
        // selector.
        if (allowedProtocols.size() > 1) {
            boolean proceedFurther = ProjectUtils.testAgnosticProtocols(allowedProtocols);
            if (proceedFurther) {
                projectDoneButton.setText(getString(R.string.done));
            } else {
                projectDoneButton.setText(getString(R.string.continue_string));
            }
        } else {
            projectDoneButton.setText(getString(R.string.done));
        }
    }

    /**
     * Builds a second full-screen dialog over this one. It is not cancelable, so system back does
     * not close it. Cancel and the close icon dismiss only the selector and leave the project
     * dialog open.
     */
    public void showProtocolSelector(String projectsList) {
        final Dialog protocolDialog = new Dialog(getActivity(), R.style.FullScreenDialogStyle);
        protocolDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        protocolDialog.setCancelable(false);
        protocolDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        protocolDialog.setContentView(R.layout.dialog_protocol_selection);

        NestedScrollView nestedScrollView = protocolDialog.findViewById(R.id.protocolsNestedScrollView);
        MaterialButton done = protocolDialog.findViewById(R.id.done_button);
        MaterialButton cancel = protocolDialog.findViewById(R.id.cancel_button);
        ImageView close = protocolDialog.findViewById(R.id.close_button);
        TextView checklistProtocolProjectsText = protocolDialog.findViewById(R.id.checklistProtocolProjectsText);
        LinearLayout protocolItemContainer = protocolDialog.findViewById(R.id.protocolItemContainer);

        checklistProtocolProjectsText.setVisibility(View.VISIBLE);
        protocolItemContainer.setVisibility(View.GONE);

        // The activity's current protocol is passed to the adapter as the preselected entry.
        String selProtocolCode = ((SubmissionActivity) getActivity()).protocolId;

        rv = protocolDialog.findViewById(R.id.protocolList);

        ArrayList<ProtocolSpinnerModel> protocolSpinnerModelArrayList = new ArrayList<>();

        ArrayList<String> protocolsNeededForDisplay = new ArrayList<>();
        // Uses the same two-character rule as onCreateDialog: a shorter string yields no project
        // protocols.
        if (null != projectsList && projectsList.length() > 2) {
            protocolsNeededForDisplay = ProjectUtils.getUniqueProtocolsFromMultipleProjects(
                    ProjectUtils.getArrayFromProjectsString(projectsList));
        }

        ArrayList<Protocol> primaryProtocols = new ArrayList<>();
        for (String s : protocolsNeededForDisplay) {
            // IDs are trimmed and stripped of double quotes before the lookup; an ID with no
            // matching row is skipped.
            Protocol primary = SQLite.select()
                    .from(Protocol.class)
                    .where(Protocol$Table.protocolID.eq(s.trim().replace("\"", "")))
                    .querySingle();
            if (null != primary) {
                primaryProtocols.add(primary);
            }
        }

        Collections.sort(primaryProtocols, new ProtocolDisplayOrderComparator());
        ArrayList<String> agnosticProtocols = EBirdConstants.projectAgnosticProtocols();
        ArrayList<Protocol> agnosticProjects = new ArrayList<>();
        for (String s : agnosticProtocols) {
            Protocol protocol = SQLite.select()
                    .from(Protocol.class)
                    .where(Protocol$Table.protocolID.eq(s.trim().replace("\"", "")))
                    .querySingle();
            // Agnostic protocols already offered by a project are left out here, so none is listed
            // twice.
            if (!protocolsNeededForDisplay.contains(s)) {
                agnosticProjects.add(protocol);
            }
        }

        Collections.sort(agnosticProjects, new ProtocolDisplayOrderComparator());

        // Inserting the sorted primaries at index 0 from last to first keeps them in order ahead
        // of the agnostic ones. Example: primaries [A, B] and agnostic [C, D]; B goes in first,
        // giving [B, C, D], then A, giving [A, B, C, D].
        if (primaryProtocols.size() > 0) {
            for (int x = primaryProtocols.size() - 1; x >= 0; x--) {
                agnosticProjects.add(0, primaryProtocols.get(x));
            }
        }

        for (int x = 0; x < agnosticProjects.size(); x++) {
            Protocol p = agnosticProjects.get(x);
            // Each protocol becomes a row model, with the principal flag stored as 1 or 0.
            protocolSpinnerModelArrayList.add(new ProtocolSpinnerModel(p.getName(),
                    (p.isPrincipal()) ? 1 : 0,
                    p.getProtocolID(),
                    p.getDesc(),
                    p.getDisplayOrder()));
        }

        // The adapter gets the checklist fragment, and the Done handler below reads the chosen
        // code from that fragment's radio-button state.
        ProtocolAdapterRecycler protocolAdapterRecycler = new ProtocolAdapterRecycler(getActivity(),
                protocolSpinnerModelArrayList,
                selProtocolCode,
                ((SubmissionActivity) getActivity()).getSubmissionChecklistFragment(),
                protocolsNeededForDisplay,
                true,
                this);

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(protocolAdapterRecycler);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolDialog.dismiss();
                // The selector is dismissed, the chosen code is applied through setProtocol, and
                // then the project dialog closes too.
                String protocolCode = ((SubmissionActivity) getActivity()).getSubmissionChecklistFragment().getRadioButtonProtocolCode();
                setProtocol(protocolCode);
                alertDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolDialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolDialog.dismiss();
            }
        });

        protocolDialog.show();
        // Sets the window to full width and content height once the dialog is showing.
        protocolDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the code on the activity and saves the selected projects with it. When a review
     * fragment exists, it is refreshed and given the same code.
     */
    public void setProtocol(String protocolCode) {
        ((SubmissionActivity) getActivity()).protocolId = protocolCode;
        ((SubmissionActivity) getActivity()).setInChecklistProjectsAndProtocols(selectedProjects.toString(), protocolCode);
        if (null != ((SubmissionActivity) getActivity()).getSubmissionReviewFragment()) {
            ((SubmissionActivity) getActivity()).getSubmissionReviewFragment().updateAfterProjectChange();
            ((SubmissionActivity) getActivity()).getSubmissionReviewFragment().setProtocol(protocolCode);
        }
    }

    /**
     * Resets one protocol row to unchecked: the tick goes back to the unchecked radio drawable and
     * the background to white. It works on rv, so it must come after showProtocolSelector.
     */
    public void clearViewHolder(int viewHolderPosition) {
        View view = null;
        // A negative position is a no-op. A row that is not currently bound returns a null holder
        // and is skipped.
        if (viewHolderPosition >= 0) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(viewHolderPosition);
            if (null == holder) return;
            view = holder.itemView;
            ImageView ticker = view.findViewById(R.id.protocolGreenTick);
            ticker.setImageDrawable(getActivity().getDrawable(R.drawable.lichen_ic_radio_unchecked));
            LinearLayout itemContainer = view.findViewById(R.id.protocolItemContainer);
            itemContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.white, null));
        }
    }

    private class CloseDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    }
}
