/*
 * Lists selectable projects as RecyclerView rows, each with a name, an image from the app's
 * private imageDir and a checkbox, and works out which rows can still be ticked. Each project's
 * protocol list is kept by id. Ticking a row adds its id to checkedBoxes and calls
 * controlRowsFromCheckboxSelection. That method enables only the unticked projects that share a
 * protocol with the ticked ones, schedules a list refresh and passes the resulting protocols and
 * ticked ids to whichever dialog fragment built the adapter. The active and location constructors
 * also pre-tick ids parsed from their fragment's projectList string, which runs the same logic
 * before any row is bound.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.ProjectsActiveDialogFragment;
import edu.nornedor.birds.ebird.fragments.ProjectsDialogFragment;
import edu.nornedor.birds.ebird.fragments.ProjectsLocationDialogFragment;
import edu.nornedor.birds.ebird.util.DebugUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import needle.Needle;
import needle.UiRelatedTask;

public class ProjectsAdapterRecycler extends RecyclerView.Adapter<ProjectsAdapterRecycler.MyViewHolder> {

    /**
     * Backing list that row positions index into; each project in it gets an entry in both id maps
     * at construction.
     */
    private ArrayList<Project> projectArrayList;
    private Context context;
    private ContextWrapper cw;
    /**
     * Private app directory named imageDir, where project images are looked up by file name.
     */
    private File directory;
    /**
     * Only one of these three is set, by whichever constructor is used; that fragment receives the
     * recordEvent callbacks, and pdf alone controls the debug title format.
     */
    private ProjectsDialogFragment pdf;
    private ProjectsActiveDialogFragment padf;
    private ProjectsLocationDialogFragment pldf;
    /**
     * Ids of ticked projects in tick order. After presetProjectsFromMemory this is the very set
     * passed in, so later toggles also change the caller's set and cBoxes2.
     */
    private LinkedHashSet<Integer> checkedBoxes;
    /**
     * Ids preset from memory. It changes only through presetProjectsFromMemory; rows bind as
     * ticked from checkedBoxes.
     */
    private LinkedHashSet<Integer> cBoxes2;
    /**
     * Project id to that project's protocol list, filled once per constructor;
     * controlRowsFromCheckboxSelection iterates its keys, so ids not in projectArrayList are never
     * considered.
     */
    private HashMap<Integer, ArrayList<String>> restrictedProtocolMapping;
    /**
     * Project id to whether its row may be tapped; all start true, and onBindViewHolder unboxes
     * the value, so each bound project needs an entry.
     */
    private HashMap<Integer, Boolean> enabledList;
    /**
     * Set after the first row tap so that the change event is logged once per adapter instance.
     */
    private boolean projectsTouched = false;

    public ProjectsAdapterRecycler(ArrayList<Project> list, Context context, ProjectsDialogFragment pdf) {
        projectArrayList = list;
        this.context = context;
        this.pdf = pdf; // which dialogFragment is handling interface to Projects scanning
        cw = new ContextWrapper(context);
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        checkedBoxes = new LinkedHashSet<>();
        cBoxes2 = new LinkedHashSet<>();
        restrictedProtocolMapping = new HashMap<>();
        enabledList = new HashMap<>();
        // Each project starts enabled with its protocols recorded by id; a later project with the
        // same projId overwrites the earlier entry.
        for (Project project : projectArrayList) {
            restrictedProtocolMapping.put(project.projId, project.getProtocolsAsList());
            enabledList.put(project.projId, true);
        }
    }

    public ProjectsAdapterRecycler(ArrayList<Project> list, Context context, ProjectsActiveDialogFragment padf) {
        projectArrayList = list;
        this.context = context;
        this.padf = padf; // which dialogFragment is handling interface to Projects scanning
        cw = new ContextWrapper(context);
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        checkedBoxes = new LinkedHashSet<>();
        cBoxes2 = new LinkedHashSet<>();
        restrictedProtocolMapping = new HashMap<>();
        enabledList = new HashMap<>();

        for (Project project : projectArrayList) {
            restrictedProtocolMapping.put(project.projId, project.getProtocolsAsList());
            enabledList.put(project.projId, true);
        }

        // update from memory list
        if (padf.projectList != null) {
            // A string of two characters or fewer, such as "[]", holds no ids and is skipped;
            // otherwise each parsed entry is trimmed and parsed as an Integer, so a non-numeric
            // entry throws NumberFormatException out of the constructor.
            if (padf.projectList.length() > 2) {
                String[] projectsStringArray = ProjectUtils.getArrayFromProjectsString(padf.projectList);
                LinkedHashSet<Integer> selectedProjects = new LinkedHashSet<>();
                for (int k = 0; k < projectsStringArray.length; k++) {
                    selectedProjects.add(Integer.valueOf(projectsStringArray[k].trim()));
                }
                // Runs the selection logic at once, so the fragment gets recordEvent during
                // construction and enabledList already reflects the preset before the first bind.
                presetProjectsFromMemory(selectedProjects);
            }
        }
    }


    public ProjectsAdapterRecycler(ArrayList<Project> list, Context context, ProjectsLocationDialogFragment pldf) {
        projectArrayList = list;
        this.context = context;
        this.pldf = pldf; // which dialogFragment is handling interface to Projects scanning
        cw = new ContextWrapper(context);
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        checkedBoxes = new LinkedHashSet<>();
        cBoxes2 = new LinkedHashSet<>();
        restrictedProtocolMapping = new HashMap<>();
        enabledList = new HashMap<>();
        for (Project project : projectArrayList) {
            restrictedProtocolMapping.put(project.projId, project.getProtocolsAsList());
            enabledList.put(project.projId, true);
        }
        // update from memory list
        if (pldf.projectList != null) {
            // Same preset path as the active-dialog constructor, reading the location fragment's
            // projectList instead.
            if (pldf.projectList.length() > 2) {
                String[] projectsStringArray = ProjectUtils.getArrayFromProjectsString(pldf.projectList);
                LinkedHashSet<Integer> selectedProjects = new LinkedHashSet<>();
                for (int k = 0; k < projectsStringArray.length; k++) {
                    selectedProjects.add(Integer.valueOf(projectsStringArray[k].trim()));
                }
                presetProjectsFromMemory(selectedProjects);
            }
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Uses the holder's current adapter position rather than the position argument; either one
        // indexes projectArrayList.
        int holderPosition = holder.getAdapterPosition();
        Project project = projectArrayList.get(holderPosition);
        int projectID = project.projId;
        // Unboxing relies on the constructor having put an entry for every listed projId.
        boolean enabled = enabledList.get(projectID);
        if (pdf != null) {
            // Only the plain projects dialog can show protocols after the name, and only while the
            // debug preference is on.
            if (DebugUtils.getCombinedDebugPrefs(R.string.preference_debug_options, pdf.getActivity())) {
                holder.projectItemTitle.setText(project.name + " " + project.protocolsToString);
            } else {
                holder.projectItemTitle.setText(project.name);
            }
        } else {
            holder.projectItemTitle.setText(project.name);
        }

        // set project image, or default
        String myString = "project" + project.projId + "_" + project.userId + ".jpg";
        loadImage(holder.imageVew, myString);

        // styling for disabled project
        if (!enabled || project.protocolsToString.length() == 0) {
            holder.projectItemContainer.setAlpha(0.4f);
            holder.projectItemContainer.setEnabled(false);
            holder.projectItemCheckbox.setEnabled(false);
        } else {
            holder.projectItemContainer.setAlpha(1);
            holder.projectItemContainer.setEnabled(true);
            holder.projectItemCheckbox.setEnabled(true);
        }

        // checked box?
        if (checkedBoxes.contains(projectID)) { // set persistent
            holder.projectItemCheckbox.setChecked(true);
        } else {
            holder.projectItemCheckbox.setChecked(false);
        }

        // The checkbox ignores its own taps, which leaves the container listener below as the one
        // place that toggles it and checkedBoxes together.
        holder.projectItemCheckbox.setClickable(false);

        // The listener captures projectID and holder from this bind and is replaced on each
        // rebind.
        holder.projectItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (projectsTouched == false) {
                    Bundle params = new Bundle();
                    Utils.logEvent("Choose_Projects_Change", params);
                    projectsTouched = true;
                }

                // The visible tick decides which way to toggle; the set is kept in step so that
                // the next bind shows the same state.
                if (holder.projectItemCheckbox.isChecked()) {
                    holder.projectItemCheckbox.setChecked(false);
                    if (checkedBoxes.contains(projectID)) {
                        checkedBoxes.remove(projectID);
                    }
                } else {
                    holder.projectItemCheckbox.setChecked(true);
                    checkedBoxes.add(projectID);
                }
                // recall all checked boxes
                controlRowsFromCheckboxSelection();
            }
        });
    }

    @Override
    public int getItemCount() {
        return projectArrayList.size();
    }

    /**
     * Tags the view with the file name first, so that a late result for a view that has since been
     * recycled can be recognised and dropped.
     */
    private void loadImage(ImageView imageview, String filename) {
        imageview.setTag(R.id.image, filename);
        Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {
            // To run on background thread
            @Override
            protected String doWork() {
                // Only the path is built off the UI thread; the image is decoded in the UI
                // callback below.
                return new File(directory, filename).toString();
            }

            // Runs on the UI thread:
            @Override
            protected void thenDoUiRelatedWork(String fullname) {
                // The view was rebound to another project while this ran, and that project's own
                // load will set the image.
                if (!filename.equals(imageview.getTag(R.id.image))) {
                    return;
                }
                Drawable drawable = null;
                try {
                    // createFromPath gives null for a missing or undecodable file, which selects
                    // the placeholder below; an exception instead leaves the view's current
                    // drawable.
                    drawable = Drawable.createFromPath(fullname);
                } catch (Exception ex) {
                    return;
                }
                try {
                    if (drawable != null) {
                        imageview.setImageDrawable(drawable);
                    } else {
                        imageview.setImageResource(R.drawable.logo_missing_content);
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
        });
    }

    /**
     * Recomputes which projects can still be ticked alongside the current selection. With A [1, 2]
     * and B [2, 3] ticked, the common protocols are [2], so unticked C [3, 4] is disabled and D
     * [2, 5] stays enabled. Ticked projects are always re-enabled.
     */
    public void controlRowsFromCheckboxSelection() {
        if (checkedBoxes.isEmpty()) {
            setAllProjectsToUnchecked();
        } else {
            // see intersection of all lists among checkboxes
            HashSet uncheckedProjectIds = new HashSet<>();
            HashSet<String> uncheckedProjectProtocols = new HashSet<>();
            Iterator it = restrictedProtocolMapping.keySet().iterator();
            while (it.hasNext()) {
                int projectId = (int) it.next();
                ArrayList allowedProtocols = restrictedProtocolMapping.get(projectId);
                // A ticked id that is missing from the mapping adds nothing; if no ticked id is
                // present, the set stays empty and every unticked project ends up disabled below.
                if (!checkedBoxes.contains(projectId)) {
                    uncheckedProjectIds.add(projectId);
                    continue;
                }
                enabledList.put(projectId, true);
                // Stored as the list's toString, e.g. "[1, 2]". This is why it is parsed back with
                // getArrayFromProjectsString.
                uncheckedProjectProtocols.add(allowedProtocols.toString());
            }

            ArrayList<String> commonProtocols = new ArrayList<>(); // start with a sample of the first list
            // The seed is taken only when there are at least two distinct lists. HashSet order
            // makes the seed arbitrary, but the intersection does not depend on it. With one list,
            // commonProtocols stays empty through the loop below.
            if (uncheckedProjectProtocols.size() > 1) { // we need at least 2 items for intersections
                String[] protocols = ProjectUtils.getArrayFromProjectsString((String) uncheckedProjectProtocols.toArray()[0]);
                for (int j = 0; j < protocols.length; j++) {
                    commonProtocols.add(protocols[j].trim());
                }
            }

            // Intersects with every list, including the seed itself; for example, seed [1, 2]
            // intersected with [2, 3] leaves [2].
            Iterator<String> itip = uncheckedProjectProtocols.iterator();
            while (itip.hasNext()) { // iterate through each arraylist and intersect
                String currentProjecProtocols = itip.next();
                ArrayList<String> nextProjectProtocols = new ArrayList<>();
                String[] protocols = ProjectUtils.getArrayFromProjectsString(currentProjecProtocols);
                for (int j = 0; j < protocols.length; j++) {
                    nextProjectProtocols.add(protocols[j].trim());
                }
                commonProtocols.retainAll(nextProjectProtocols);
            }
            // An unticked project is enabled when at least one of its protocols matches; trimming
            // both sides makes " 2" and "2" equal.
            Iterator it2 = uncheckedProjectIds.iterator();
            while (it2.hasNext()) {
                int projectId = (int) it2.next();
                ArrayList<String> projectProtocols = restrictedProtocolMapping.get(projectId);
                boolean enabled = false;
                for (int i = 0; i < projectProtocols.size(); i++) {
                    String protocol = projectProtocols.get(i);
                    // With a single distinct list, enablement is an exact match against the
                    // entries of that list.
                    if (uncheckedProjectProtocols.size() > 1) {
                        if (commonProtocols.contains(protocol.trim())) {
                            enabled = true;
                        }
                    } else {
                        for (String checkedList : uncheckedProjectProtocols) {
                            for (String p : ProjectUtils.getArrayFromProjectsString(checkedList)) {
                                if (p.trim().equals(protocol.trim())) {
                                    enabled = true;
                                }
                            }
                        }
                    }
                }
                enabledList.put(projectId, enabled);
            }
            // The refresh is scheduled before the fragment is told, but it runs 50 ms later, after
            // recordEvent has returned.
            myNotifyDataSetChanged();

            if (commonProtocols.isEmpty()) { // no common protocols: fall back to all protocols of the checked projects
                // With the single ticked list [1, 2], or ticked [1] and [2] that share nothing,
                // commonProtocols becomes every entry of those lists. Lists that overlap only
                // pairwise can add the same protocol more than once.
                Iterator<String> i0 = uncheckedProjectProtocols.iterator();
                while (i0.hasNext()) {
                    String nextProjectProtocols = i0.next();
                    String[] protocols = ProjectUtils.getArrayFromProjectsString(nextProjectProtocols);
                    for (int j = 0; j < protocols.length; j++) {
                        commonProtocols.add(protocols[j]);
                    }
                }
            }

            // Only the fragment that built the adapter is non-null, and it receives the live
            // checkedBoxes set, not a copy.
            if (pdf != null) {
                pdf.recordEvent(commonProtocols, checkedBoxes);
            }
            if (padf != null) {
                padf.recordEvent(commonProtocols, checkedBoxes);
            }

            if (pldf != null) {
                pldf.recordEvent(commonProtocols, checkedBoxes);
            }
        }
    }

    /**
     * Called only when checkedBoxes is empty, so no row needs unticking; it re-enables every
     * project and reports an empty protocol list.
     */
    private void setAllProjectsToUnchecked() {
        for (Project project : projectArrayList) {
            enabledList.put(project.projId, true); // set all projects to enabled
        }

        myNotifyDataSetChanged();
        if (pdf != null) {
            pdf.recordEvent(new ArrayList<>(), checkedBoxes);
        }
        if (padf != null) {
            padf.recordEvent(new ArrayList<>(), checkedBoxes);
        }

        if (pldf != null) {
            pldf.recordEvent(new ArrayList<>(), checkedBoxes);
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, normally the UI thread. The 50 ms delay moves notifyDataSetChanged out of the current
     * call.
     */
    private void myNotifyDataSetChanged() {
        // refresh the list after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 50);
    }

    /**
     * Stores the given set itself as both cBoxes2 and checkedBoxes, so later ticks change the
     * caller's set; an empty set re-enables all rows.
     */
    public void presetProjectsFromMemory(LinkedHashSet<Integer> projectIds) {
        // prepopulate checked boxes!
        cBoxes2 = projectIds;
        checkedBoxes = projectIds;
        controlRowsFromCheckboxSelection();
    }

    /**
     * Caches the row's views once at inflation, each looked up by id in project_item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView projectItemTitle;
        public ShapeableImageView imageVew;
        private LinearLayout projectItemContainer;
        public CheckBox projectItemCheckbox;

        public MyViewHolder(View view) {
            super(view);
            projectItemTitle = view.findViewById(R.id.projectItemTitle);
            imageVew = view.findViewById(R.id.image);
            projectItemContainer = view.findViewById(R.id.projectItemContainer);
            projectItemCheckbox = view.findViewById(R.id.projectItemCheckbox);
        }

    }
}
