/*
 * Shows a full-screen dialog for choosing projects before a checklist starts, then hands the
 * chosen protocol and project list back to the HomeFragment. onCreateDialog reads the tracking
 * flag and start time from the arguments and loads the current user's active projects. It caches
 * each project's image on a background thread and attaches the list adapter only after every image
 * task has reported back. recordEvent receives the selected protocol ids and project ids and
 * relabels the start button. Closing or starting saves the remembered list to preferences, then
 * either finishes the start on the HomeFragment or opens ProtocolsDialogFragment when a protocol
 * still has to be picked.
 */
package edu.nornedor.birds.ebird.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.ProjectsAdapterRecycler;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import needle.Needle;
import needle.UiRelatedTask;

public class ProjectsDialogFragment extends DialogFragment {

    public static String TAG = "ProjectsDialogFragment";

    private MaterialButton projectStartButton;

    /**
     * Receives the results: its projectSelectedProtocolId and projectsList fields are written, and
     * setProjectContainer and finishRapidStart are called on it.
     */
    private HomeFragment hf;
    private RecyclerView projectsRecycler;
    private boolean trackBoolean;
    private Date startTime;
    /**
     * Holds this fragment so the background task, where this means the task, can pass it to the
     * adapter.
     */
    private ProjectsDialogFragment fragment;
    /**
     * Starts empty in onCreateDialog and is replaced by each recordEvent call.
     */
    private ArrayList<String> allowedProtocols;
    private ArrayList<Project> theProjects;
    /**
     * Its toString form, for example "[3, 7]", is what gets stored in preferences and handed to
     * the HomeFragment.
     */
    private ArrayList<Integer> projectsToRemember;

    private MaterialSwitch rememberProjectsSwitch;
    /**
     * Mirrors the switch and decides whether rememberToPreferences stores the selected ids or an
     * empty string.
     */
    private boolean rememberProjectsToggle;

    private ContextWrapper cw;
    private File directory;

    /**
     * Raised by one on the UI thread as each image task finishes. When it equals totalImages, the
     * adapter is built. With no active projects, no task runs, so no adapter is set.
     */
    private int imageDoneCounter = 0;
    private int totalImages = 0;

    /**
     * The saved list read in onCreateDialog. It is parsed only once the adapter exists.
     */
    public String projectsFromMemory = "";

    private Dialog alertDialog;

    /**
     * Arguments holding "tracks_on" and "start_time" must be set before the dialog is shown,
     * because onCreateDialog reads them through getArguments() without a null check.
     */
    public ProjectsDialogFragment(HomeFragment homeFragment)
    {
        this.hf = homeFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        trackBoolean = getArguments().getBoolean("tracks_on");
        long sT = getArguments().getLong("start_time");
        // The start time arrives as epoch milliseconds and is rebuilt into a Date for the title
        // and for passing on to the protocols dialog.
        startTime = new Date(sT);

        fragment = this;
        allowedProtocols = new ArrayList<String>();
        projectsToRemember = new ArrayList<Integer>();

        cw = new ContextWrapper(getContext());
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // Back press only dismisses the dialog. No preferences are saved and the HomeFragment is
        // not updated, unlike the close icon.
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                alertDialog.dismiss();
            }
        };
        alertDialog.create();

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.projects_dialog_fragment, null);

        RelativeLayout rootLayout = layout.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(rootLayout, true, true);

        projectStartButton = layout.findViewById(R.id.projectStartButton);
        rememberProjectsSwitch = layout.findViewById(R.id.remember_projects_switch);

        // The switch is set here before its listener is attached further down, so restoring the
        // saved state neither rewrites the preference nor logs an event.
        boolean isProjectsInMemory = Utilities.getPrefs(getActivity()).getBoolean("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean", false);
        if(isProjectsInMemory) {
            rememberProjectsSwitch.setChecked(true);
            rememberProjectsToggle = true;
        }
        else
        {
            rememberProjectsSwitch.setChecked(false);
            rememberProjectsToggle = false;
        }
        projectsFromMemory = Utilities.getPrefs(getActivity()).getString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "");

        TextView title = layout.findViewById(R.id.projectsDialogTitle);

        // Formats the start time in the device's default time zone as a full date and a reduced
        // time, which the title joins with a bullet.
        Object[] data = { EBirdUtils.submissionDateOnlyToFullString(EBirdUtils.getTimeZoneIndependentDateString(startTime, TimeZone.getDefault().getID())),
                EBirdUtils.submissionTimeOnlyToReducedString(EBirdUtils.getTimeZoneIndependentDateString(startTime, TimeZone.getDefault().getID())) };
        title.setText(String.format("%s \u2022 %s", data));

        TextView sub_title = layout.findViewById(R.id.projectsDialogSubTitle);
        String text;
        if(trackBoolean)
        {
            text = String.format("%s %s", getString(R.string.track), getString(R.string.on));
            sub_title.setText(text);
        }
        else
        {
            text = String.format("%s %s", getString(R.string.track), getString(R.string.off));
            sub_title.setText(text);
        }

        projectsRecycler = layout.findViewById(R.id.projectsRecycler);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getContext());
        projectsRecycler.setLayoutManager(recyclerViewLayoutManager);
        projectsRecycler.setItemAnimator(new DefaultItemAnimator());

        theProjects = new ArrayList<Project>();

        // totalImages is fixed to the project count before any image task starts, so the
        // completion check compares against the final number.
        List<Project> projectList = ProjectUtils.getAllProjects("active", User.getCurrentUser(getActivity())._ID);

        this.totalImages = projectList.size();

        for(Project project : projectList)
        {
            theProjects.add(project);
            // For example, projId 12 and userId 5 give the cached file name "project12_5.jpg".
            checkForAndSaveImage(project.projectImage, "project" + project.projId + "_" + project.userId + ".jpg");
        }

        ImageView iconLegendCloser = layout.findViewById(R.id.icon_legend_closer);

        // The close icon saves preferences and updates the HomeFragment but never calls
        // finishRapidStart. With one protocol, the protocol and list are kept only when
        // remembering is on.
        iconLegendCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rememberToPreferences();

                hf.setProjectContainer();

                if (allowedProtocols.size() > 0) {
                    if (allowedProtocols.size() == 1) {

                        if (rememberProjectsToggle) {
                            hf.projectSelectedProtocolId = allowedProtocols.get(0);
                            hf.projectsList = projectsToRemember.toString();
                        } else {
                            hf.projectSelectedProtocolId = "";
                            hf.projectsList = "";
                        }

                    } else {

                        // With several protocols, the HomeFragment fields change only if the
                        // protocols pass testAgnosticProtocols and at least one project is
                        // selected. Otherwise they keep their previous values.
                        if (ProjectUtils.testAgnosticProtocols(allowedProtocols)) {
                            if (projectsToRemember.size() > 0) {

                                hf.projectSelectedProtocolId = "";

                                if (rememberProjectsToggle) {
                                    hf.projectsList = projectsToRemember.toString();
                                } else {
                                    hf.projectsList = "";
                                }
                            }
                        }
                    }
                }
                else
                {

                    // No protocol was reported, so both HomeFragment fields are cleared.
                    hf.projectSelectedProtocolId = "";
                    hf.projectsList = "";

                }

                alertDialog.dismiss();

            }
        });

        // Same branching as the close icon, except the start is finished here regardless of the
        // remember switch. When a protocol choice remains, the protocols dialog opens and this
        // dialog stays open.
        projectStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rememberToPreferences();

                if (allowedProtocols.size() > 0) {
                    if (allowedProtocols.size() == 1) {

                        // The container is set and this dialog dismissed before the protocol and
                        // list are written and the start is finished.
                        hf.setProjectContainer();
                        alertDialog.dismiss();

                        hf.projectSelectedProtocolId = allowedProtocols.get(0);

                        hf.projectsList = projectsToRemember.toString();

                        hf.finishRapidStart();
                    }
                    else
                    {

                        if(ProjectUtils.testAgnosticProtocols(allowedProtocols))
                        {
                            if(projectsToRemember.size() > 0)
                            {

                                hf.setProjectContainer();
                                alertDialog.dismiss();

                                hf.projectSelectedProtocolId = "";

                                hf.projectsList = projectsToRemember.toString();

                                hf.finishRapidStart();
                            }
                            else
                            {

                                // Agnostic protocols but no project selected, so the user must
                                // still pick a protocol.
                                showProtocolsDialog(allowedProtocols);

                            }
                        }
                        else
                        {

                            showProtocolsDialog(allowedProtocols);

                        }
                    }
                }
                else
                {

                    hf.setProjectContainer();
                    alertDialog.dismiss();

                    hf.projectSelectedProtocolId = "";
                    hf.projectsList = "";

                    hf.finishRapidStart();

                }
            }
        });

        // The flag is saved at once and an analytics event is logged. The project list itself is
        // saved only when the dialog is closed or started.
        rememberProjectsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                rememberProjectsToggle = b;

                SharedPreferences.Editor editor = Utilities.getPrefs(getActivity()).edit();
                editor.putBoolean("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean", b);
                editor.apply();

                if(b) {

                    Bundle bndl = new Bundle();

                    Utils.logEvent("Remember_Projects_On", bndl);

                }
                else
                {

                    Bundle bndl = new Bundle();

                    Utils.logEvent("Remember_Projects_Off", bndl);

                }
            }
        });

        alertDialog.setContentView(layout);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Writes the selected ids as a List.toString() string when remembering is on, and an empty
     * string otherwise, so a later onCreateDialog restores nothing.
     */
    private void rememberToPreferences()
    {

        SharedPreferences.Editor editor = Utilities.getPrefs(getActivity()).edit();
        if(rememberProjectsToggle)
        {
            editor.putString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", projectsToRemember.toString());
        }
        else
        {
            editor.putString("edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list", "");
        }
        editor.apply();

    }

    /**
     * Downloads a project image and saves it under the app-private "imageDir" directory, skipping
     * files that already exist.
     */
    private void checkForAndSaveImage(String mWebPath, String filename)
    {

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                // download and cache the project image unless it is already saved
                Bitmap theMap = null;

                File tempFile = new File(directory, filename);

                // Only missing files are fetched, so images cached earlier are reused without a
                // download.
                if (!tempFile.exists()) {
                    theMap = ProjectUtils.mLoad(mWebPath);

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempFile);
                        // Writes a JPEG at quality 100.
                        theMap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                        fos.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes a partially written file so the exists check does not treat it
                        // as cached next time.
                        tempFile.delete();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                }
                // Returns 1 on every path, so each task counts once toward the completion total
                // whether or not an image was written.
                return 1;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer integrate) {

                imageDoneCounter += integrate;

                if(totalImages == imageDoneCounter) {

                    ProjectsAdapterRecycler aRecycler = new ProjectsAdapterRecycler(theProjects, getActivity(), fragment);
                    projectsRecycler.setAdapter(aRecycler);

                    // The length check skips both "" and "[]". For example, "[3, 7]" is split into
                    // parts that are trimmed and parsed into the ordered, duplicate-free set {3,
                    // 7}.
                    if(projectsFromMemory.length() > 2)
                    {

                        String[] projectArray = ProjectUtils.getArrayFromProjectsString(projectsFromMemory);

                        LinkedHashSet<Integer> theProjectIds = new LinkedHashSet<Integer>();

                        for(int x = 0; x < projectArray.length; x++)
                        {

                            int currentId = Integer.valueOf(projectArray[x].trim()).intValue();
                            theProjectIds.add(currentId);

                        }

                        aRecycler.presetProjectsFromMemory(theProjectIds);

                    }
                    else
                    {

                        // An empty set is still passed, so the adapter receives a preset call in
                        // both branches.
                        LinkedHashSet<Integer> empty = new LinkedHashSet<Integer>();

                        aRecycler.presetProjectsFromMemory(empty);

                    }

                }
            }
        });

    }

    /**
     * Copies the selected ids into a fresh list and labels the start button to match what it will
     * do. With at most one protocol, or agnostic protocols with projects selected, it says start
     * checklist. Otherwise it says continue, because a protocol choice follows.
     */
    public void recordEvent(ArrayList<String> protocolIds, LinkedHashSet<Integer> projectIds) {

        allowedProtocols = protocolIds;

        projectsToRemember = new ArrayList<Integer>();
        projectsToRemember.addAll(projectIds);

        if(allowedProtocols.size() <= 1)
        {
            projectStartButton.setText(getString(R.string.start_checklist));
        }
        else
        {
            if(ProjectUtils.testAgnosticProtocols(allowedProtocols))
            {
                if(projectsToRemember.size() > 0) {
                    projectStartButton.setText(getString(R.string.start_checklist));
                }
                else {
                    projectStartButton.setText(getString(R.string.continue_string));
                }
            }
            else
            {
                projectStartButton.setText(getString(R.string.continue_string));
            }
        }
    }

    /**
     * Passes on the same tracking flag and start time, plus a copy of the selected project ids
     * under "projects".
     */
    public void showProtocolsDialog(ArrayList<String> allowedProtocols) {

        ProtocolsDialogFragment theDialog = new ProtocolsDialogFragment(this, allowedProtocols, hf);

        Bundle b = new Bundle();
        b.putBoolean("tracks_on", trackBoolean);
        b.putLong("start_time", startTime.getTime());

        ArrayList<Integer> a = new ArrayList<Integer>();
        a.addAll(projectsToRemember);

        b.putIntegerArrayList("projects", a);
        theDialog.setArguments(b);

// SHOW THE DIALOG FRAGMENT
        theDialog.show(getActivity().getSupportFragmentManager(), ProtocolsDialogFragment.TAG);

    }

    /**
     * Public so code holding this fragment can close the dialog.
     */
    public void dismissThisDialog()
    {
        alertDialog.dismiss();
    }

}
