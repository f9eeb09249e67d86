/*
 * Lists observing protocols as rows with a radio-style tick, an info button and an optional
 * divider, and reports a tapped protocol back to the screen that created the adapter. Each
 * constructor fixes one host: a checklist fragment with an optional projects dialog, a review
 * fragment, or a location dialog. actionUserClick then routes to that host through the
 * inReviewFragment, selectingLocation and inProjects flags. When projectProtocolOptions is
 * non-empty, protocols outside it are dimmed and ignore taps. protocolId and greenTickPosition are
 * shared between binding and click handling, so the host can clear the previously ticked row.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.divider.MaterialDivider;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.ProjectsActiveDialogFragment;
import edu.nornedor.birds.ebird.fragments.ProjectsLocationDialogFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragment;
import edu.nornedor.birds.ebird.models.ProtocolSpinnerModel;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;

import java.util.ArrayList;

public class ProtocolAdapterRecycler extends RecyclerView.Adapter<ProtocolAdapterRecycler.MyViewHolder> {

    private Activity activity;
    /**
     * Bound directly, so positions in this list are the adapter positions that greyLinePosition
     * and greenTickPosition refer to.
     */
    private ArrayList<ProtocolSpinnerModel> protocolModels;
    /**
     * Protocol codes allowed by a project, where an empty list means no restriction. Every
     * constructor replaces this default and reads it at once, so the list passed in must not be
     * null.
     */
    public ArrayList<String> projectProtocolOptions = new ArrayList<>();
    private String previousSelection;
    /**
     * Row whose divider is shown. It is computed once at construction, so later changes to either
     * list do not move it. A value of -1 matches no row.
     */
    private int greyLinePosition;
    /**
     * Currently selected protocol code, where null leaves every tick unchecked. A tap updates it,
     * so rebinding keeps the new tick.
     */
    private String protocolId;
    private boolean inReviewFragment;
    private SubmissionReviewFragment frag;
    private SubmissionChecklistFragment frag2;
    private boolean inProjects;
    private boolean selectingLocation;
    private ProjectsActiveDialogFragment padf;
    private ProjectsLocationDialogFragment pldf;
    /**
     * Position of the ticked row, -1 until a row with the selected code is bound or tapped. It is
     * handed to the host's clearViewHolder before being replaced.
     */
    public int greenTickPosition = -1;

    /**
     * Checklist host. The selected code always goes to frag. The previous tick is cleared through
     * padf when inProjects is true, and through frag otherwise.
     */
    public ProtocolAdapterRecycler(Activity activity, ArrayList<ProtocolSpinnerModel> transientProtocolOptionsList, String protocolId, SubmissionChecklistFragment frag, ArrayList<String> projectProtocolOptions, boolean inProjects, ProjectsActiveDialogFragment padf) {
        greyLinePosition = 0;
        this.activity = activity;
        this.protocolId = protocolId;
        this.protocolModels = transientProtocolOptionsList;
        this.frag2 = frag;
        this.inReviewFragment = false;
        this.projectProtocolOptions = projectProtocolOptions;
        this.inProjects = inProjects;
        this.padf = padf;
        defineGreyLinePosition();
    }

    public ProtocolAdapterRecycler(Activity activity, ArrayList<ProtocolSpinnerModel> transientProtocolOptionsList, String protocolId, SubmissionReviewFragment frag, ArrayList<String> projectProtocolOptions) {
        greyLinePosition = 0;
        this.activity = activity;
        this.protocolId = protocolId;
        this.protocolModels = transientProtocolOptionsList;
        this.frag = frag;
        this.inReviewFragment = true;
        this.projectProtocolOptions = projectProtocolOptions;
        defineGreyLinePosition();
    }

    /**
     * Location-dialog host. frag and frag2 stay null, so selectingLocation sends taps only to
     * pldf. greyLinePosition starts at the field default 0, the same value the other constructors
     * set explicitly.
     */
    public ProtocolAdapterRecycler(Activity activity, ArrayList<ProtocolSpinnerModel> transientProtocolOptionsList, String protocolId, ArrayList<String> projectProtocolOptions, boolean inProjects, ProjectsLocationDialogFragment pldf) {
        this.activity = activity;
        this.protocolId = protocolId;
        this.protocolModels = transientProtocolOptionsList;
        this.inReviewFragment = false;
        this.selectingLocation = true;
        this.projectProtocolOptions = projectProtocolOptions;
        this.inProjects = inProjects;
        this.pldf = pldf;
        defineGreyLinePosition();
    }

    /**
     * With a project restriction, the divider goes just above the first protocol whose code is not
     * allowed. For example, allowed codes [A, B] against models [A, B, C] give index 2, so
     * greyLinePosition is 1. The inner loop rescans from 0 and stops at that same first index. If
     * every protocol is allowed, or there is no restriction, the first model with principal 0 is
     * used instead; if no model has it, the value stays 0.
     */
    private void defineGreyLinePosition() {
        if (!projectProtocolOptions.isEmpty()) {
            for (int i = 0; i < protocolModels.size(); i++) {
                if (!doesProjectProtocolsContainsAgnostics(protocolModels.get(i).pCode)) {
                    for (int r = 0; r < protocolModels.size(); r++) {
                        String pcode = protocolModels.get(r).pCode;
                        if (!doesProjectProtocolsContainsAgnostics(pcode)) {
                            greyLinePosition = r - 1;
                            break;
                        }
                    }
                    return;
                }
            }
        }
        // No project restriction applies: place the line after the principal protocols
        for (int i = 0; i < protocolModels.size(); i++) {
            int principal = protocolModels.get(i).principal;
            if (principal == 0) {
                greyLinePosition = i -1;
                break;
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView protocolName;
        public ImageView protocolInfo;
        public ImageView protocolGreenTick;
        private LinearLayout protocolItemContainer;
        private MaterialDivider protocolItemSpacer;

        public MyViewHolder(View view) {
            super(view);
            protocolName = (TextView) view.findViewById(R.id.protocol_name);
            protocolInfo = (ImageView) view.findViewById(R.id.protocol_info_button);
            protocolGreenTick = (ImageView) view.findViewById(R.id.protocolGreenTick);
            protocolItemContainer = (LinearLayout) view.findViewById(R.id.protocolItemContainer);
            protocolItemSpacer = (MaterialDivider) view.findViewById(R.id.protocolItemSpacer);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.protocol_recycler_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Reads the holder's current adapter position rather than the position argument, and the
        // click listeners capture this value.
        int pos = holder.getAdapterPosition();
        final ProtocolSpinnerModel protocol = protocolModels.get(pos);

        // A principal of -1 marks a separator entry: only the divider is shown and the row content
        // is hidden.
        if (protocol.principal == -1) {
            holder.protocolItemSpacer.setVisibility(View.VISIBLE);
            holder.protocolItemContainer.setVisibility(View.GONE);
            holder.protocolName.setText("");
            return;
        }

        boolean tempBoolean = true;
        // Without a project restriction every protocol is enabled.
        if (!projectProtocolOptions.isEmpty()) {
            if (!doesProjectProtocolsContainsAgnostics(protocol.pCode)) {
                tempBoolean = false;
            }
        }

        final boolean newEnabled = tempBoolean;
        final boolean enabled =  tempBoolean;
        String tempProtoId = protocolId;
        // The tick is checked only on an exact code match. A match also records greenTickPosition,
        // so binding can move it even without a tap.
        if (tempProtoId != null) {
            if (protocolId.equals(protocol.pCode)) {
                holder.protocolGreenTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
                greenTickPosition = pos;
            } else {
                holder.protocolGreenTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
            }
        } else {
            holder.protocolGreenTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_unchecked));
        }

        holder.protocolItemContainer.setVisibility(View.VISIBLE);
        holder.protocolItemSpacer.setVisibility(View.GONE);

        holder.protocolName.setText(protocol.protocolName);

        // Disabled rows are dimmed to 40% opacity. The listeners below are still attached, but the
        // captured newEnabled flag makes taps on them do nothing.
        if (enabled) {
            holder.protocolItemContainer.setAlpha(1.0f);
        } else {
            holder.protocolItemContainer.setAlpha(0.4f);
        }
        holder.protocolItemContainer.setEnabled(enabled);
        holder.protocolItemContainer.setClickable(enabled);
        holder.protocolGreenTick.setClickable(enabled);

        holder.protocolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newEnabled) actionUserClick(holder, protocol, pos);
            }
        });

        holder.protocolGreenTick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newEnabled) actionUserClick(holder, protocol, pos);
            }
        });

        // Visibility is set on every bind because holders are recycled between rows.
        if (greyLinePosition == pos) {
            holder.protocolItemSpacer.setVisibility(View.VISIBLE);
        } else {
            holder.protocolItemSpacer.setVisibility(View.GONE);
        }

        // The info button opens an HTML dialog with the protocol's name and description, whether
        // or not the row is enabled.
        holder.protocolInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HtmlDialogUtils.htmlInfoMaterialDialog(activity, protocol.getProtocolName(), protocol.getpDesc());
            }
        });


    }

    /**
     * Returns true when any allowed code equals pCode after both are trimmed, so " A" matches "A".
     * The loop scans the whole list even after a match, and pCode must not be null.
     */
    private boolean doesProjectProtocolsContainsAgnostics(String pCode) {
        boolean returnBool = false;
        for (String testSubject : projectProtocolOptions) {
            if (testSubject.trim().equals(pCode.trim())) returnBool = true;
        }
        return returnBool;
    }

    /**
     * Stores the tapped code as the selection and tells the host. The host then clears the old
     * tick using greenTickPosition before that value is overwritten. The new tick is drawn
     * straight onto the tapped holder rather than through a rebind. inReviewFragment picks the
     * host first, then selectingLocation, then inProjects, and only the review host also refreshes
     * its submit button.
     */
    private void actionUserClick(MyViewHolder holder, ProtocolSpinnerModel protocol, int pos) {
        protocolId = protocol.pCode;
        if (inReviewFragment) {
            frag.setRadioButtonProtocolCode(protocol.pCode);
            frag.updateSubmitButton();
            frag.clearViewHolder(greenTickPosition);
        } else {
            if (selectingLocation) {
                pldf.clearViewHolder(greenTickPosition);
                pldf.setProtocol(protocol.pCode);
            } else {
                frag2.setRadioButtonProtocolCode(protocol.pCode);
                if (inProjects) {
                    padf.clearViewHolder(greenTickPosition);
                } else {
                    frag2.clearViewHolder(greenTickPosition);
                }
            }
        }
        holder.protocolGreenTick.setImageDrawable(activity.getDrawable(R.drawable.lichen_ic_radio_checked));
        greenTickPosition = pos;
    }

    @Override
    public int getItemCount() {
        return protocolModels.size();
    }

    public void assignPreviousPosition(String previousSelection) {
        this.previousSelection = previousSelection;
    }

}
