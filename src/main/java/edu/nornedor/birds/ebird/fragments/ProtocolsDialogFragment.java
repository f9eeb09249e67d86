/*
 * Shows a full-screen dialog whose title is the start date and time, whose subtitle is the track
 * state, and which lists the chosen projects in a two-column grid above the protocols sorted by
 * display order. The constructor loads the Protocol rows once. recordEvent enables Start when a
 * protocol is chosen. Start writes the chosen protocol and project list into the HomeFragment and
 * calls finishRapidStart. The arguments must hold "tracks_on", "start_time" in milliseconds, and
 * "projects".
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.ProjectProtocolAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.ProjectsHorizontalAdapterRecycler;
import edu.nornedor.birds.ebirdcore.comparators.ProtocolDisplayOrderComparator;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ProtocolsDialogFragment extends DialogFragment {
    private Dialog alertDialog;
    private ProjectsDialogFragment pdf;
    private RecyclerView protocolsRecycler;
    private MaterialButton projectProtocolStartButton;
    private String selectedProtocol = "";
    private ArrayList<String> protocols;
    private HomeFragment hf;
    private Date startTime;
    private ArrayList<Integer> projectIds;
    private List<Protocol> protocolList;
    private boolean trackBoolean;
    public static String TAG = "ProtocolsDialogFragment";

    /**
     * Each id is trimmed and stripped of double quotes before its Protocol lookup; the list is
     * sorted once here and not again when the dialog is built. pdf may be null, in which case
     * Start skips dismissing it.
     */
    public ProtocolsDialogFragment(ProjectsDialogFragment pdf, ArrayList<String> protocols, HomeFragment hf) {
        if (pdf != null) {
            this.pdf = pdf;
        }

        this.protocols = protocols;
        this.hf = hf;

        protocolList = new ArrayList<Protocol>();
        for (String protocolId : this.protocols) {
            Protocol protocol = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(protocolId.trim().replace("\"", ""))).querySingle();
            protocolList.add(protocol);
        }
        Collections.sort(protocolList, new ProtocolDisplayOrderComparator());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        trackBoolean = data.getBoolean("tracks_on");
        startTime = new Date(data.getLong("start_time"));
        projectIds = data.getIntegerArrayList("projects");

        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        };
        alertDialog.create();
        View view = getLayoutInflater().inflate(R.layout.protocols_dialog_fragment, null);

        final RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
        final LinearLayout projectsSectionBase = (LinearLayout) view.findViewById(R.id.projectsSectionBase);

        // The top edge is inset here while the bottom spacing comes from padding the projects
        // section, unlike the other project dialogs, which pass true twice.
        EdgeToEdgeUtil.insetEdges(rootLayout,true, false);
        EdgeToEdgeUtil.padBottomBar(projectsSectionBase);

        TextView projectsDialogTitle = (TextView) view.findViewById(R.id.projectsDialogTitle);

        // Date and time both come from the same zone-independent string built with the device's
        // default time zone, joined as "date • time".
        projectsDialogTitle.setText(String.format("%s \u2022 %s",
                EBirdUtils.submissionDateOnlyToFullString(EBirdUtils.getTimeZoneIndependentDateString(startTime, TimeZone.getDefault().getID())),
                EBirdUtils.submissionTimeOnlyToReducedString(EBirdUtils.getTimeZoneIndependentDateString(startTime, TimeZone.getDefault().getID()))));

        TextView projectsDialogSubTitle = (TextView) view.findViewById(R.id.projectsDialogSubTitle);

        if (trackBoolean) {
            projectsDialogSubTitle.setText(String.format("%s %s", getString(R.string.track), getString(R.string.on)));
        } else {
            projectsDialogSubTitle.setText(String.format("%s %s", getString(R.string.track), getString(R.string.off)));
        }

        RecyclerView staggeredProjectsView = (RecyclerView) view.findViewById(R.id.staggeredProjectsView);
        // Two columns stacked vertically.
        StaggeredGridLayoutManager staggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        staggeredProjectsView.setLayoutManager(staggeredLayoutManager);

        ProjectsHorizontalAdapterRecycler staggeredProjectAdapter = new ProjectsHorizontalAdapterRecycler(projectIds, getContext(), hf, true);
        staggeredProjectsView.setAdapter(staggeredProjectAdapter);

        protocolsRecycler = (RecyclerView) view.findViewById(R.id.protocolsRecycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        protocolsRecycler.setLayoutManager(llm);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        protocolsRecycler.setItemAnimator(itemAnimator);

        ProjectProtocolAdapterRecycler ad = new ProjectProtocolAdapterRecycler(protocolList, this);
        protocolsRecycler.setAdapter(ad);

        projectProtocolStartButton = (MaterialButton) view.findViewById(R.id.projectProtocolStartButton);
        // Start stays disabled at half opacity until recordEvent receives a non-empty list.
        projectProtocolStartButton.setEnabled(false);
        projectProtocolStartButton.setAlpha(0.5f);
        projectProtocolStartButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (pdf != null) {
                    pdf.dismissThisDialog();
                }

                // The HomeFragment fields are set before this dialog closes and before
                // finishRapidStart runs. projectsList receives the bracketed form, e.g. [3, 7].
                hf.setProjectContainer();
                hf.projectSelectedProtocolId = selectedProtocol;
                hf.projectsList = projectIds.toString();
                alertDialog.dismiss();
                hf.finishRapidStart();
            }
        });

        ImageView closeButton = (ImageView) view.findViewById(R.id.icon_legend_closer);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


        alertDialog.setContentView(view);
        alertDialog.show();

        return alertDialog;
    }

    public void recordEvent(ArrayList<String> allowedProtocols) {
        // Only the first id counts: ["x","y"] selects "x" and enables Start, while an empty list
        // selects "" and disables it. The button must exist, so onCreateDialog must have run.
        selectedProtocol = allowedProtocols.size() > 0 ? allowedProtocols.get(0) : "";
        if (allowedProtocols.size() > 0) {
            projectProtocolStartButton.setEnabled(true);
            projectProtocolStartButton.setAlpha(1.0f);
        } else {
            projectProtocolStartButton.setEnabled(false);
            projectProtocolStartButton.setAlpha(0.5f);
        }
    }
}
