/*
 * Shows a horizontal strip of projects from a list of project ids, reading each project's name
 * from the local database at bind time and its image from the app's private imageDir. A lone
 * project in variable-display mode is drawn larger than the usual small chips. Tapping any chip
 * either asks the home fragment to show its projects dialog or, on the submission review screen,
 * logs an analytics event and opens an active-projects dialog given the whole id list.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.HomeFragment;
import edu.nornedor.birds.ebird.fragments.ProjectsActiveDialogFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragment;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;

import java.io.File;
import java.util.ArrayList;

import needle.Needle;
import needle.UiRelatedTask;

public class ProjectsHorizontalAdapterRecycler extends RecyclerView.Adapter<ProjectsHorizontalAdapterRecycler.MyViewHolder> {

    /**
     * Project ids in display order; rows hold only ids, and every bind queries the Project by its
     * id.
     */
    private ArrayList<Integer> projectsListOfIds;
    private Context context;
    /**
     * Set by loadImage on its background thread rather than in a constructor, and reassigned on
     * each call.
     */
    private ContextWrapper cw;
    private File directory;
    private HomeFragment hf;
    private SubmissionReviewFragment subFrag;
    /**
     * When true and the list holds exactly one id, that single chip uses the large size.
     */
    private boolean variableDisplay = false;
    /**
     * System display metrics, not those of the given context, used for every dp-to-pixel size.
     */
    private DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

    /**
     * Taps from this constructor open the home fragment's dialog; a null hf leaves the field null.
     */
    public ProjectsHorizontalAdapterRecycler(ArrayList<Integer> list, Context context, HomeFragment hf, boolean variableDisplay) {
        projectsListOfIds = list;
        this.context = context;
        if (hf != null) {
            this.hf = hf;
        }
        this.variableDisplay = variableDisplay;
    }


    /**
     * Taps from this constructor open the active-projects dialog over the review screen.
     */
    public ProjectsHorizontalAdapterRecycler(ArrayList<Integer> list, Context context, SubmissionReviewFragment sf, boolean variableDisplay) {
        projectsListOfIds = list;
        this.context = context;
        if (sf != null) {
           this.subFrag = sf;
        }
        this.variableDisplay = variableDisplay;
    }


    /**
     * Neither fragment is set, so chip taps do nothing.
     */
    public ProjectsHorizontalAdapterRecycler(ArrayList<Integer> list, Context context, boolean variableDisplay) {
        projectsListOfIds = list;
        this.context = context;
        this.variableDisplay = variableDisplay;
    }

    @Override
    public ProjectsHorizontalAdapterRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_horizontal_item, parent, false);
        return new ProjectsHorizontalAdapterRecycler.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        int holderPosition = holder.getAdapterPosition();
        int projId = projectsListOfIds.get(holderPosition);
        // One DBFlow single-row query per bind, run on the binding thread, normally the UI thread.
        Project project = SQLite.select().
                from(Project.class).
                where(Project$Table.projId.eq(projId)).
                querySingle();
        holder.projectItemTitle.setText(project.name);
        // set project image, or default
        String myString = "project" + projId + "_" + project.userId + ".jpg";
        // Edits the existing params in place and reapplies them, because a recycled holder may
        // carry the other size. With one id and variableDisplay on, the image is 64 by 70 dp;
        // otherwise it is 32 by 40 dp, each converted with dm.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageVew.getLayoutParams();
        if (projectsListOfIds.size() == 1  && variableDisplay) {
            layoutParams.width = Utils.convertDpToPx(64,dm);
            layoutParams.height = Utils.convertDpToPx(70,dm);
            holder.projectItemTitle.setTextAppearance(R.style.TextAppearance_Lichen_BodyMedium);
        } else {
            layoutParams.width = Utils.convertDpToPx(32,dm);
            layoutParams.height = Utils.convertDpToPx(40,dm);
            holder.projectItemTitle.setTextAppearance(R.style.TextAppearance_Lichen_BodySmall);
        }
        holder.imageVew.setLayoutParams(layoutParams);
        loadImage(holder.imageVew, myString);
    }

    @Override
    public int getItemCount() {
        return projectsListOfIds.size();
    }


    /**
     * The tag is set first so that a late result for a view that has been rebound to another
     * project can be dropped.
     */
    private void loadImage(ImageView imageview, String filename) {
        imageview.setTag(R.id.image, filename);
        Needle.onBackgroundThread().execute(new UiRelatedTask<String>() {
            // To run on background thread
            @Override
            protected String doWork() {
                // Resolving the directory here keeps getDir, which creates imageDir when it is
                // missing, off the UI thread.
                cw = new ContextWrapper(context);
                directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                return new File(directory, filename).toString();
            }

            // Runs on the UI thread:
            @Override
            protected void thenDoUiRelatedWork(String fullname) {
                if (!filename.equals(imageview.getTag(R.id.image))) {
                    return;
                }
                Drawable drawable = null;
                try {
                    // A null result from a missing or unreadable file falls through to the
                    // placeholder; an exception keeps the current drawable.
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

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView projectItemTitle;
        public ShapeableImageView imageVew;
        public RelativeLayout projectItemContainer;

        public MyViewHolder(View view) {
            super(view);
            projectItemTitle = view.findViewById(R.id.projectItemTitle);
            imageVew = view.findViewById(R.id.image);
            projectItemContainer = view.findViewById(R.id.projectItemContainer);
            // Set once per holder, the listener reads hf and subFrag at tap time, so every chip
            // behaves the same whichever project it shows.
            projectItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home fragment takes precedence; a holder from an adapter built with
                    // neither fragment ignores the tap.
                    if (hf != null) {
                        hf.showProjectsDialog();
                    } else if (subFrag != null) {
                        // v analytics tracking
                        Bundle params = new Bundle();
                        params.putString("screen", "review_checklist");
                        Utils.logEvent("Choose_Projects_Tapped", params);
                        // ^ analytics tracking
                        ProjectsActiveDialogFragment projectsActiveDialogFragment = new ProjectsActiveDialogFragment();
                        Bundle args = new Bundle();
                        // The whole id list is passed as ArrayList.toString, for example "[3, 8]",
                        // or "[]" for an empty list.
                        args.putString("projectList", projectsListOfIds.toString());
                        projectsActiveDialogFragment.setArguments(args);
                        // Shown through the review fragment's parent FragmentManager under the
                        // dialog's TAG.
                        projectsActiveDialogFragment.show(subFrag.getParentFragmentManager(), ProjectsActiveDialogFragment.TAG);
                    }
                }
            });
        }

    }
}
