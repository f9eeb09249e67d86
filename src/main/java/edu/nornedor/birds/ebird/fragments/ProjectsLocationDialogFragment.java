/*
 * Shows a full-screen list of the current user's active projects and pre-checks those whose ids
 * are in the "projectList" argument. recordEvent stores the allowed protocol ids and selected
 * project ids, and relabels the Done button to match. Done then picks one of two outcomes. If
 * there are zero protocols, exactly one, or a set that ProjectUtils judges agnostic, the selection
 * goes straight to the hosting TabbedSelectLocationActivity and the dialog closes. Otherwise
 * showProtocolSelector opens a second dialog to pick a protocol. Every path casts getActivity() to
 * TabbedSelectLocationActivity, so the host must be that activity.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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
import edu.nornedor.birds.ebird.activities.TabbedSelectLocationActivity;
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

/**
 * Dialog to display projects
 */
public class ProjectsLocationDialogFragment extends DialogFragment {
    /**
     * Kept as a field so that the close listeners and the protocol selector's Done handler can
     * dismiss it. Closing the selector through Done therefore closes both dialogs.
     */
    private Dialog alertDialog;
    /**
     * Holds this fragment so it can be handed to ProjectsAdapterRecycler from inside
     * onCreateDialog.
     */
    private ProjectsLocationDialogFragment fragment;
    private MaterialButton projectDoneButton;
    private RecyclerView projectsRecycler;
    private ArrayList<Project> theProjects;
    /**
     * Raw project-id string from the arguments; it is parsed only when it is longer than 2
     * characters.
     */
    public String projectList = "";
    /**
     * Written by setProtocol; the protocol selector's Done handler copies this field into the
     * activity.
     */
    public String protocolId;
    /**
     * Both lists start empty in onCreateDialog and are replaced on each recordEvent call, so Done
     * with no recorded event passes an empty selection and an empty protocol.
     */
    private ArrayList<String> allowedProtocols;
    private ArrayList<Integer> selectedProjects;
    /**
     * Protocol list of the selector dialog; it stays null until showProtocolSelector runs, and
     * clearViewHolder depends on it.
     */
    private RecyclerView rv;
    public static String TAG = "ProjectsLocationDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fragment = this;
        // getArguments() must be non-null here; a missing "projectList" key yields null, which the
        // preset step below handles.
        projectList = getArguments().getString("projectList");

        allowedProtocols = new ArrayList<>();
        selectedProjects = new ArrayList<>();
        // Back press dismisses the dialog directly, without notifying the activity.
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        };
        alertDialog.create();
        View view = getLayoutInflater().inflate(R.layout.projects_active_dialog_fragment, null);

        final RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(rootLayout,true, true);

        projectsRecycler = (RecyclerView) view.findViewById(R.id.projectsRecycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        projectsRecycler.setLayoutManager(llm);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        projectsRecycler.setItemAnimator(itemAnimator);

        theProjects = new ArrayList<>();
        // Projects are limited to the "active" set for the current user's _ID and copied into the
        // list that backs the adapter.
        long userId = User.getCurrentUser(getActivity())._ID;

        List<Project> projects = ProjectUtils.getAllProjects("active", userId);
        for (Project project : projects) {
            theProjects.add(project);
        }

        ImageView closeButton = (ImageView) view.findViewById(R.id.icon_legend_closer);
        closeButton.setOnClickListener(new CloseDialogListener());

        MaterialButton cancelButton = (MaterialButton) view.findViewById(R.id.projectCancelButton);
        cancelButton.setOnClickListener(new CloseDialogListener());

        projectDoneButton = (MaterialButton) view.findViewById(R.id.projectDoneButton);
        projectDoneButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Decision on Done. For example, ["P1"] sets protocol "P1" and closes; two
                // non-agnostic ids such as ["P1","P2"] open the selector and leave this dialog
                // open; an empty list sets protocol "".
                if (allowedProtocols.size() > 0) {
                    if (allowedProtocols.size() == 1) {
                        setProtocol(allowedProtocols.get(0));
                        ((TabbedSelectLocationActivity) getActivity()).setProjectAndProtocol(selectedProjects.toString());
                        alertDialog.dismiss();
                    } else {
                        boolean isAgnostic = ProjectUtils.testAgnosticProtocols(allowedProtocols);
                        if (isAgnostic) {
                            setProtocol("");
                            ((TabbedSelectLocationActivity) getActivity()).setProjectAndProtocol(selectedProjects.toString());
                            alertDialog.dismiss();
                        } else {
                            // This dialog stays open behind the selector; the selector's Done
                            // handler dismisses it, while its Cancel returns here.
                            showProtocolSelector(selectedProjects.toString());
                        }
                    }
                } else {
                    setProtocol("");
                    ((TabbedSelectLocationActivity) getActivity()).setProjectAndProtocol(selectedProjects.toString());
                    alertDialog.dismiss();
                }
            }
        });

        ProjectsAdapterRecycler ad = new ProjectsAdapterRecycler(theProjects, getActivity(), fragment);
        projectsRecycler.setAdapter(ad);

        // preset projects selected
        if (projectList != null && projectList.length() > 2) {
            String[] projectsArray = ProjectUtils.getArrayFromProjectsString(projectList);

            LinkedHashSet<Integer> projectIds = new LinkedHashSet<>();
            for (int i = 0; i < projectsArray.length; i++) {
                projectIds.add(Integer.valueOf(projectsArray[i].trim()));
            }

            ad.presetProjectsFromMemory(projectIds);
        } else {
            // An empty set still goes through presetProjectsFromMemory, so the adapter gets a
            // preset call on every path.
            ad.presetProjectsFromMemory(new LinkedHashSet<Integer>());
        }

        alertDialog.setContentView(view);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Copies the set into a fresh list, keeping its order. The label reads "continue" only when
     * there is more than one protocol and they are not agnostic, which is exactly the case where
     * Done opens the selector. projectDoneButton must already exist, so this needs onCreateDialog
     * to have run.
     */
    public void recordEvent(ArrayList<String> allowedProtocols, LinkedHashSet<Integer> selectedProjects) {
        this.allowedProtocols = allowedProtocols;
        this.selectedProjects = new ArrayList<>();
        this.selectedProjects.addAll(selectedProjects);
        if (allowedProtocols.size() > 1) {
            boolean isAgnostic = ProjectUtils.testAgnosticProtocols(allowedProtocols);
            if (isAgnostic) {
                projectDoneButton.setText(getString(R.string.done));
            } else {
                projectDoneButton.setText(getString(R.string.continue_string));
            }
        } else {
            projectDoneButton.setText(getString(R.string.done));
        }
    }

    /**
     * Orders the options as the selected projects' protocols sorted by display order, then the
     * agnostic protocols not already among them, also sorted. For example, project protocols {P2,
     * P1} and agnostic {P1, P5} give P1, P2, P5.
     */
    public void showProtocolSelector(String projectIds) {
        // Set the currently selected protocol when opening the dialog
        // This represents the currently selected item in the list
        String currentProtocol = ((TabbedSelectLocationActivity) getActivity()).protocolId;
        final ArrayList<ProtocolSpinnerModel> protocolArray = new ArrayList<>();

        ArrayList<String> projectProtocols;

        if ((projectIds != null) && (projectIds.length() > 2)) {
            projectProtocols = ProjectUtils.getUniqueProtocolsFromMultipleProjects(ProjectUtils.getArrayFromProjectsString(projectIds));
        } else {
            projectProtocols = new ArrayList<String>();
        }

        ArrayList<Protocol> protocolsInProjects = new ArrayList<Protocol>();

        for (String protocolId : projectProtocols) {
            // Ids are trimmed and stripped of double quotes before the lookup; ids with no
            // Protocol row are skipped.
            Protocol protocol = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocolId.trim().replace("\"", ""))).querySingle();
            if (protocol != null) {
                protocolsInProjects.add(protocol);
            }
        }
        Collections.sort(protocolsInProjects, new ProtocolDisplayOrderComparator());

        List<String> projectAgnosticProtocols = EBirdConstants.projectAgnosticProtocols();

        ArrayList<Protocol> projectAgnosticProtocolsNotInSelectedProjects = new ArrayList<Protocol>();
        for (String protocolId : projectAgnosticProtocols) {
            Protocol protocol = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocolId.trim().replace("\"", ""))).querySingle();
            // The membership test compares the untrimmed agnostic id with the project protocol
            // ids, so a protocol in both groups is listed once, at the front.
            if (!projectProtocols.contains(protocolId)) {
                projectAgnosticProtocolsNotInSelectedProjects.add(protocol);
            }
        }
        Collections.sort(projectAgnosticProtocolsNotInSelectedProjects, new ProtocolDisplayOrderComparator());

        // Project protocols go in front of the remaining agnostic protocols
        if (protocolsInProjects.size() > 0) {
            // Inserting from the last to the first at index 0 keeps the project protocols in
            // sorted order. For example, [A, B] inserts B, then A, giving A, B, followed by the
            // agnostic ones.
            for (int i = protocolsInProjects.size()-1; i >= 0; i--) {
                projectAgnosticProtocolsNotInSelectedProjects.add(0, protocolsInProjects.get(i));
            }
        }

        // Same list object, not a copy.
        ArrayList<Protocol> allProtocols = projectAgnosticProtocolsNotInSelectedProjects;

        // Build the spinner options from the ordered protocols
        for (int i = 0; i < allProtocols.size(); i++) {
            Protocol protocol = allProtocols.get(i);
            // The principal flag is passed as 1 or 0.
            protocolArray.add(new ProtocolSpinnerModel(protocol.getName(),
                    protocol.isPrincipal() ? 1 : 0, protocol.getProtocolID(),
                    protocol.getDesc(), protocol.getDisplayOrder()));
        }

        // Create and set up the protocol dialog
        final Dialog protocolDialog = new Dialog(getActivity(), R.style.FullScreenDialogStyle);
        // Untitled and full-screen; setCancelable(false) stops the back key from closing it, so
        // only the three buttons do.
        protocolDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        protocolDialog.setCancelable(false);
        protocolDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        protocolDialog.setContentView(R.layout.dialog_protocol_selection);

        NestedScrollView nsv = (NestedScrollView) protocolDialog.findViewById(R.id.protocolsNestedScrollView);

        MaterialButton doneButton = (MaterialButton) protocolDialog.findViewById(R.id.done_button);
        MaterialButton cancelButton = (MaterialButton) protocolDialog.findViewById(R.id.cancel_button);

        ImageView closeButton = (ImageView) protocolDialog.findViewById(R.id.close_button);

        TextView checklistProtocolProjectsText = (TextView) protocolDialog.findViewById(R.id.checklistProtocolProjectsText);
        LinearLayout protocolItemContainer = (LinearLayout) protocolDialog.findViewById(R.id.protocolItemContainer);

        // In this dialog the project explanation text is shown and the item container is hidden.
        checklistProtocolProjectsText.setVisibility(View.VISIBLE);
        protocolItemContainer.setVisibility(View.GONE);

        // Set up the protocol list
        rv = (RecyclerView) protocolDialog.findViewById(R.id.protocolList);
        ProtocolAdapterRecycler protocolAdapter = new ProtocolAdapterRecycler(getActivity(),
                protocolArray, currentProtocol, projectProtocols, true, this);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        rv.setItemAnimator(itemAnimator);

        rv.setAdapter(protocolAdapter);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the selector, copies the protocolId field into the activity, passes the
                // project ids unchanged (toString on a String returns itself), then closes the
                // projects dialog too.
                protocolDialog.dismiss();

                ((TabbedSelectLocationActivity)getActivity()).protocolId = protocolId;
                ((TabbedSelectLocationActivity) getActivity()).setProjectAndProtocol(projectIds.toString());
                alertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                protocolDialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                protocolDialog.dismiss();
            }
        });


        protocolDialog.show();
        // setLayout comes after show(): full width, height wrapping the content.
        protocolDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    public void setProtocol(String protocolId) {
        this.protocolId = protocolId;
    }

    /**
     * Shared by the close icon and the Cancel button; both dismiss without passing anything to the
     * activity.
     */
    private class CloseDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    }

    /**
     * Clears the current selected item in the protocol list
     */
    public void clearViewHolder(int position){
        // Negative positions are ignored. findViewHolderForAdapterPosition returns null for an
        // item that is not currently laid out, and nothing is reset then. This resets the radio
        // icon to unchecked and the background to white, and requires rv to be set, so the
        // selector must be open.
        if(position >= 0){
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (null == holder) return;
            View itemView = holder.itemView;
            ImageView protocolGreenTick = (ImageView) itemView.findViewById(R.id.protocolGreenTick);
            protocolGreenTick.setImageDrawable(getActivity().getDrawable(R.drawable.lichen_ic_radio_unchecked));

            LinearLayout protocolItemContainer = (LinearLayout) itemView.findViewById(R.id.protocolItemContainer);
            protocolItemContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.white, null));
        }
    }
}
